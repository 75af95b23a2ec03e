/*
 * Lists the hypotheses given to newInstance inside the dialog's panel and hands the one the user
 * taps to RecognizerActivity.onResult, which ends the dialog with that text. The retry link logs
 * the click and swaps this screen for a new speak screen through FragmentUtils. The fragment
 * depends on its host being a RecognizerActivity, which it casts getActivity() to in order to
 * reach the result method and the panel container, and to use as the context for sizes.
 */
package ru.yandex.speechkit.gui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ru.yandex.speechkit.R;

/**
 * Offers the hypotheses to choose from under a "specify your inquiry" title; a tap on one returns
 * it, and retry goes back to speaking.
 */
public final class HypothesesFragment extends Fragment {
    static final String TAG = HypothesesFragment.class.getCanonicalName();

    private static final String HYPOTHESES_BUNDLE_KEY = "HYPOTHESES_BUNDLE_KEY";

    /**
     * Kept empty and public because the platform re-instantiates fragments through this
     * constructor; all data arrives through the arguments.
     */
    public HypothesesFragment() {
    }

    /**
     * The hypotheses are passed through arguments so they survive fragment recreation.
     */
    static HypothesesFragment newInstance(@NonNull String[] hypotheses) {
        Bundle arguments = new Bundle();
        arguments.putStringArray(HYPOTHESES_BUNDLE_KEY, hypotheses);

        HypothesesFragment fragment = new HypothesesFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ysk_fragment_hypotheses, container, false);

        // Only newInstance sets the arguments this reads.
        final String[] hypotheses = getArguments().getStringArray(HYPOTHESES_BUNDLE_KEY);
        final RecognizerActivity activity = getRecognizerDialogActivity();

        final ListView listView = (ListView) view.findViewById(R.id.hypotheses_list);
        // Each row inflates ysk_item_hypothesis and fills its hypothesis_text view, and list
        // positions equal array indices, which the click handler relies on.
        listView.setAdapter(new ArrayAdapter<>(activity, R.layout.ysk_item_hypothesis, R.id.hypothesis_text, hypotheses));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The activity is looked up again at click time; onResult ignores the call once
                // the dialog has started closing.
                getRecognizerDialogActivity().onResult(hypotheses[position]);
            }
        });
        // Dragging the list moves the panel like the speak screen's, and also expands it up to
        // the full display.
        listView.setOnTouchListener(ExpandTouchListener.newListener(activity, listView, activity.getContentContainer(),
                UiUtils.getDisplayHeight(activity), UiUtils.getOpenContentContainerHeight(activity)));

        view.findViewById(R.id.retry_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLoggerRegister.onHypothesesFragmentRetryViewClick();
                // Replaces this screen under SpeakFragment's tag, so RecognizerActivity can find
                // the new speak screen to cancel its recognizer or re-lay it out after rotation.
                FragmentUtils.replace(getActivity(), SpeakFragment.newInstance(true), SpeakFragment.TAG);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, so coming back to this screen counts again.
        EventLoggerRegister.onHypothesesFragmentResume();
    }

    private RecognizerActivity getRecognizerDialogActivity() {
        // The cast throws ClassCastException if another activity hosts this fragment.
        return (RecognizerActivity) getActivity();
    }
}
