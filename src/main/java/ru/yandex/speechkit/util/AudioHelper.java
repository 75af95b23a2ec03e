package ru.yandex.speechkit.util;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.yandex.speechkit.SoundBuffer;
import ru.yandex.speechkit.SoundInfo;
import ru.yandex.speechkit.SpeechKit;
import ru.yandex.speechkit.internal.SKLog;
import ru.yandex.speechkit.internal.SoundPlayerHelper;
import ru.yandex.speechkit.internal.SoundPlayerListener;

/**
 * Class that helps to play sounds
 *
 * Use {@link ru.yandex.speechkit.util.AudioHelper#getInstance()} to get instance
 */
final public class AudioHelper {
	/**
	 * Callback that calls when sound ended to play
	 */
	public interface AudioCompletionCallback {
		/**
		 * Called when the sound has finished playing or was replaced by another one
		 */
		void onCompletion();
	}

	/**
	 * Lazy holder: the singleton is built on first getInstance call, with class loading giving
	 * thread safety.
	 */
	private static class InstanceHolder {
		static final AudioHelper INSTANCE = new AudioHelper();
	}

	/**
	 * Pairs a player with its callback. cancelPlayer is idempotent, so releaseAll and a new
	 * playSound may both call it.
	 */
	private static class Completion {
		@NonNull
		private final SoundPlayerHelper player;

		@Nullable
		private final AudioCompletionCallback callback;

		private boolean isPlayerCanceled = false;

		public Completion(@NonNull SoundPlayerHelper player, @Nullable AudioCompletionCallback callback) {
			this.player = player;
			this.callback = callback;
		}

		public void cancelPlayer() {
			if (isPlayerCanceled) {
				return;
			}

			isPlayerCanceled = true;
			player.cancel();
		}

		public void fireCompletion() {
			if (callback != null) {
				callback.onCompletion();
			}
		}
	}

	@Nullable
	private SoundPlayerHelper player;

	@Nullable
	private Completion completion;

	/**
	 * Private constructor. Use {@link ru.yandex.speechkit.util.AudioHelper#getInstance()}
	 */
	private AudioHelper() {
	}

	/**
	 * Get instance
	 *
	 * @return Instance of audio helper
	 */
	public static AudioHelper getInstance() {
	    return InstanceHolder.INSTANCE;
	}

	/**
	 * Play audio
	 *
	 * @param audioBuffer sound to play
	 * @param callback    callback when sound ends to play
	 */
	public void playSound(@NonNull final SoundBuffer audioBuffer, @Nullable final AudioCompletionCallback callback) {
		// A buffer with no format or no data is dropped without calling the callback.
		if (audioBuffer.getSoundInfo() == null || audioBuffer.getData() == null) {
			SKLog.d("There is no sound to play");
			return;
		}
		final SoundInfo soundInfo = audioBuffer.getSoundInfo();
		playSound(new SoundPlayerHelper(
				        new SoundPlayerListener() {
					        @Override
					        public void onPlayingBegin() {
					        }

					        @Override
					        public void onPlayingDone() {
					        }

					        @Override
					        public void onPlayerError(int error) {
					        }
				        },
				        soundInfo.getSampleRate(), soundInfo.getChannelCount(),
				        soundInfo.getSampleSize()
		        ),
		        audioBuffer,
		        callback
		);
	}

	/**
	 * Play audio
	 *
	 * @param audioBuffer sound to play
	 */
	public void playSound(@NonNull final SoundBuffer audioBuffer) {
		playSound(audioBuffer, null);
	}

	/**
	 * Release all internal used audio resources
	 */
	public void releaseAll() {
		// All player and completion state is touched only on the main looper, so these fields need
		// no lock.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				// Cancels but does not fire the callback, unlike replacement in playSound.
				if (completion != null) {
					completion.cancelPlayer();
					completion = null;
				}
				if (player != null) {
					player.releaseAudioTrack();
					player = null;
				}
			}
		});
	}

	private void playSound(
			@NonNull final SoundPlayerHelper mediaPlayer,
			@NonNull final SoundBuffer audioBuffer,
			@Nullable final AudioCompletionCallback completionCallback
	) {
		SKLog.logMethod();
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				// A sound being replaced still gets its callback, as the interface promises.
				if (completion != null) {
					completion.cancelPlayer();
					completion.fireCompletion();
					completion = null;
				}

				if (player != null) {
					player.releaseAudioTrack();
					player = null;
				}

				player = mediaPlayer;
				completion = new Completion(mediaPlayer, completionCallback);
				// Completion is timed by the computed buffer length, not by a player event. A
				// later sound replaces completion, so the stale delayed task then does nothing.
				final long duration = SoundBuffer.calculateDurationMs(audioBuffer);
				player.play(audioBuffer);
				player.setAllSoundSent();
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (completion != null && completion.player == mediaPlayer) {
							completion.fireCompletion();
							completion = null;
						}
					}
				}, duration);
			}
		});
	}

	@NonNull
	private Handler getHandler() {
		// A new Handler per call, but all share the main looper, so posted tasks still run in
		// order.
		return new Handler(SpeechKit.getInstance().getContext().getMainLooper());
	}
}
