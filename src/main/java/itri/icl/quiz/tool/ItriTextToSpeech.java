package itri.icl.quiz.tool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import itri.icl.quiz.CONFIG;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Wraps the system TextToSpeech: onDone once the engine is ready, onFinish on the main thread when
 * an utterance ends. The speaker (1 male, 2 female) sets the voice's pitch.
 */
public class ItriTextToSpeech implements TextToSpeech.OnInitListener {

	/**
	 * The licence belongs to the TTS engine and the project holds none: the file the user supplied
	 * is only placed where the engine reads it, and removed again.
	 */
	static final File USER_LICENSE = new File(CONFIG.rootPath + "license/tts.lic");
	static final File ENGINE_LICENSE = new File(CONFIG.rootPath + "tts/tts.lic");

	public interface OnItriTextToSpeechListener {
		void onDone();
		void onFinish();
	}

	public TextToSpeech uTTS;
	OnItriTextToSpeechListener listener;
	final Handler mainHandler = new Handler(Looper.getMainLooper());

	public ItriTextToSpeech(Context context) {
		uTTS = new TextToSpeech(context, this);
		uTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
			}

			@Override
			public void onDone(String utteranceId) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onFinish();
						}
					}
				});
			}

			@Override
			public void onError(String utteranceId) {
			}
		});
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS && listener != null) {
			listener.onDone();
		}
	}

	public void setItriTextToSpeechListener(OnItriTextToSpeechListener listener) {
		this.listener = listener;
	}

	public void setSpeaker(int speaker) {
		uTTS.setPitch(speaker == 2 ? 1.3f : 0.8f);
	}

	public void stopTts() {
		uTTS.stop();
	}

	public void shutdownTts() {
		uTTS.shutdown();
	}

	public static void WriteLicenseFile() {
		if (USER_LICENSE.exists()) {
			try {
				ENGINE_LICENSE.getParentFile().mkdirs();
				Files.copy(USER_LICENSE.toPath(), ENGINE_LICENSE.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void DeleteLicenseFile() {
		ENGINE_LICENSE.delete();
	}
}
