/*
 * Tests of Recorder's release without a recording and of a user stop during speech. The audio
 * source is replaced with a synthetic tone, and the listener's events are collected on the main
 * looper.
 */
package itri.org.recoder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import itri.icl.quiz.AppRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** The recorder that QuizActivity records the answers with. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

	@Test
	public void aRecorderThatNeverRecordedCanBeReleased() {
		// Releasing a recorder whose recording never started must not throw.
		new Recorder(16000).release();
	}

	@Test
	public void aUserStopWhileSpeakingEndsTheVoiceAndTheRecordingOnce() throws Exception {
		// Each read fills the buffer with a 200 Hz sine at amplitude 8000, sampled at 16000 Hz. It
		// sleeps sizeInShorts / 64 ms, so 1024 shorts take 16 ms against 64 ms of real audio.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			int position = 0;

			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				for (int i = 0; i < sizeInShorts; i++) {
					audioData[offsetInShorts + i] = (short) (8000 * Math.sin(2 * Math.PI * 200 * position++ / 16000));
				}
				try {
					Thread.sleep(sizeInShorts / 64);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return sizeInShorts;
			}
		});
		final List<String> events = new ArrayList<String>();
		Recorder recorder = new Recorder(16000);
		recorder.setOnRecorderListener(new Recorder.OnRecorderListener() {
			public void onRecordPart(short[] buffer, String otherParams) { }
			public void onStreaming(short[] buffer, int index, int vadState, String vadMsg) {
				events.add(vadMsg);
			}
			public void onStartRecord() { }
			public void onStopRecord() {
				events.add("stop");
			}
			public void onVolume(double vol) { }
			public void onErr(int code, String err) { }
		});
		// The stop comes only once voice has been detected. The 200 ms sleep and the idle let late
		// events arrive, so the voice-end message and the stop must each appear exactly once.
		recorder.startRecord("", false);
		AppRunner.idleUntil(() -> events.contains("VOICE"));
		recorder.stopRecord();
		AppRunner.idleUntil(() -> events.contains("stop"));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		// Chunks read before the stop may still come after it.
		events.removeAll(Collections.singleton("VOICE"));
		assertEquals("[VOICE END, stop]", events.toString());
	}
}
