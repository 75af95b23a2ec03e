/*
 * Shows an error message in the recognizer dialog and offers a retry that swaps in a new speech
 * fragment. The message is taken from the fragment arguments in this order: an Error mapped
 * through a code table, then an explicit string resource, then a default string. When the config
 * gives a retry model path, onCreateView builds a phrase spotter, onResume starts it and onPause
 * stops it. A spotted phrase causes the same replacement as tapping retry. The screen is kept on
 * while the spotter runs, and that flag is cleared if the spotter reports an error.
 */
package ru.yandex.speechkit.gui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.PhraseSpotter;
import ru.yandex.speechkit.PhraseSpotterListener;
import ru.yandex.speechkit.R;
import ru.yandex.speechkit.gui.util.ConfigUtils;
import ru.yandex.speechkit.internal.SKLog;
import ru.yandex.speechkit.util.AudioHelper;

public final class ErrorFragment extends Fragment {
    static final String TAG = ErrorFragment.class.getCanonicalName();

    /**
     * Each factory sets only one of these two keys, so the other one reads back as null or 0.
     */
    private static final String ERROR_BUNDLE_KEY = "ERROR_BUNDLE_KEY";
    private static final String MESSAGE_STRING_ID_BUNDLE_KEY = "MESSAGE_STRING_ID_BUNDLE_KEY";

    // error codes mapped to user-facing message resources
    private final SparseIntArray errorMessagesByCodes = new SparseIntArray() {
        {
            // Network and server failures share one connection message; codes not in the table
            // read back as 0 and fall through to the other message sources.
            put(Error.ERROR_NETWORK, R.string.ysk_gui_connection_error);
            put(Error.ERROR_SERVER, R.string.ysk_gui_connection_error);
            put(Error.ERROR_NO_SPEECH_DETECTED, R.string.ysk_gui_no_voice_detected);
            put(Error.ERROR_AUDIO_PERMISSIONS, R.string.ysk_gui_cant_use_microphone);
        }
    };

    /**
     * Null when no retry model is configured or after the view is destroyed; every use checks for
     * null first.
     */
    @Nullable
    PhraseSpotter phraseSpotter;

    /**
     * The framework recreates fragments through this no-argument constructor, so all state must
     * travel in the arguments bundle.
     */
    public ErrorFragment() {
    }

    /**
     * Carries a serializable Error; the message is looked up later by its code.
     */
    static ErrorFragment newInstance(@NonNull Error error) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(ERROR_BUNDLE_KEY, error);

        ErrorFragment fragment = new ErrorFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Carries a string resource id, shown when no mapped Error is present.
     */
    static ErrorFragment newInstance(int messageStringId) {
        Bundle arguments = new Bundle();
        arguments.putInt(MESSAGE_STRING_ID_BUNDLE_KEY, messageStringId);

        ErrorFragment fragment = new ErrorFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ysk_fragment_error, container, false);

        final TextView errorTextView = (TextView) view.findViewById(R.id.error_text);

        final Error error = getError();
        errorTextView.setText(getErrorMessage(error));

        final ConfigUtils configUtils = ConfigUtils.getInstance();
        final String spotterModelPath = configUtils.getRetryModel();
        // The spotter is built only when a retry model path is configured; otherwise the start and
        // stop calls do nothing.
        if (spotterModelPath != null) {
            final PhraseSpotterListener spotterListener = new PhraseSpotterListener() {
                @Override
                public void onPhraseSpotted(@NonNull PhraseSpotter spotter, @NonNull String phrase, int confidence) {
                    SKLog.logMethod(phrase, confidence);

                    // Replacing this fragment runs its onPause, which stops the spotter.
                    FragmentUtils.replace(getActivity(), SpeakFragment.newInstance(true), SpeakFragment.TAG);
                }

                @Override
                public void onPhraseSpotterStarted(@NonNull PhraseSpotter spotter) {
                }

                @Override
                public void onPhraseSpotterError(@NonNull PhraseSpotter spotter, @NonNull Error error) {
                    SKLog.logMethod(error.toString());
                    // On a spotter failure only the keep-screen-on flag is cleared; tapping retry
                    // still works.
                    safeKeepScreenOn(false);
                }
            };
            phraseSpotter = new PhraseSpotter.Builder(spotterModelPath, spotterListener).build();
        }
        if (error != null) {
            EventLoggerRegister.onErrorFragmentCreateView(error);
        }

        final View.OnClickListener retryListener = createOnRepeatClickListener();
        view.findViewById(R.id.retry_text).setOnClickListener(retryListener);
        // Taps anywhere on the activity's content container retry too, not only taps on the retry
        // text.
        getRecognizerDialogActivity().getContentContainer().setOnClickListener(retryListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared together with the view, so the next onCreateView builds a new spotter.
        phraseSpotter = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (ConfigUtils.getInstance().isAllowSoundsPlaying()) {
            // The wait earcon plays on every resume when sounds are allowed, not only on the first
            // one.
            AudioHelper.getInstance().playSound(getRecognizerDialogActivity().getEarcons().getWaitEarcon());
        }
        EventLoggerRegister.onResumeErrorFragment();

        // The spotter is prepared and started again on each resume, to balance the stop in
        // onPause.
        startPhraseSpotter();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPhraseSpotter();
    }

    @Nullable
    Error getError() {
        Bundle arguments = getArguments();
        // Null when there are no arguments or the fragment was created from a message id.
        return arguments != null ? (Error) arguments.getSerializable(ERROR_BUNDLE_KEY) : null;
    }

    private int getMessageId() {
        final Bundle arguments = getArguments();
        // 0 means no message id; getInt also returns 0 for a missing key.
        return arguments != null ? arguments.getInt(MESSAGE_STRING_ID_BUNDLE_KEY) : 0;
    }

    @NonNull
    private String getErrorMessage(@Nullable Error error) {
        if (error != null) {
            // SparseIntArray.get returns 0 for an unmapped code, and 0 is read as no entry.
            final int messageStringId = errorMessagesByCodes.get(error.getCode());
            if (messageStringId != 0) {
                return getString(messageStringId);
            }
        }
        final int messageId = getMessageId();
        // An Error whose code is not in the table, with no message id set, ends up showing the
        // default text.
        return messageId != 0 ? getString(messageId) : getString(R.string.ysk_gui_default_error);
    }

    private RecognizerActivity getRecognizerDialogActivity() {
        // The cast assumes the host activity is a RecognizerActivity.
        return (RecognizerActivity) getActivity();
    }

    private View.OnClickListener createOnRepeatClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLoggerRegister.onErrorFragmentRepeatClick();

                // Stopped before the swap so the spotter can't fire a second replacement during
                // it.
                stopPhraseSpotter();

                FragmentUtils.replace(getActivity(), SpeakFragment.newInstance(true), SpeakFragment.TAG);
            }
        };
    }

    private void startPhraseSpotter() {
        if (phraseSpotter == null) {
            return;
        }

        // The spotter is prepared before it is started.
        phraseSpotter.prepare();
        phraseSpotter.start();
        safeKeepScreenOn(true);
    }

    private void stopPhraseSpotter() {
        if (phraseSpotter != null) {
            phraseSpotter.stop();
        }
    }

    private void safeKeepScreenOn(boolean on) {
        // getView is null once the view is gone, for example when a spotter error arrives late.
        final View view = getView();

        if (view != null) {
            view.setKeepScreenOn(on);
        }
    }
}
