package itri.icl.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {

	@Before
	public void setUp() throws Exception {
		AppRunner.startServer();
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	QuizActivity openQuiz(int stage, int level) throws Exception {
		HomeActivity home = AppRunner.home();
		home.mNavigationDrawerFragment.selectItem(1);
		AppRunner.idleUntil(() -> home.findViewById(R.id.stage1level1) != null);
		home.findViewById(stage == 1 ? R.id.stage1level1 : R.id.stage2level1).performClick();
		QuizActivity quiz = AppRunner.next(home, QuizActivity.class).get();
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		AppRunner.idleUntil(() -> quiz.start_play.isEnabled());
		return quiz;
	}

	@Test
	public void playsARound() throws Exception {
		QuizActivity quiz = openQuiz(1, 1);
		quiz.start_play.performClick();
		quiz.findViewById(R.id.Hint1Blind).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("topic " + quiz.topic_tv.getText() + " spoken " + shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		AppRunner.speak(1, 8000);
		quiz.mic.performClick();
		AppRunner.idleUntil(() -> quiz.correct_iv.getVisibility() == View.VISIBLE || quiz.wrong_iv.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, quiz.correct_iv.getVisibility());
		assertEquals(15, quiz.exp);
	}
}
