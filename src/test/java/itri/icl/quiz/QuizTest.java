/*
 * Robolectric tests that play a quiz round from the Stage page's first level. They drive
 * QuizActivity's views and use AppRunner.speak to queue microphone input. The results are checked
 * on the screen, in the exp value and in the upload requests that GameServer logs. open and begin
 * bring a test to the first topic being read aloud, and answer, secondTry and secondsUntil move
 * the round forward. Time passes only when the main looper is idled, so every wait advances that
 * looper explicitly.
 */
package itri.icl.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import itri.icl.quiz.struct.Topic;
import itri.icl.quiz.tool.Prop;
import itri.icl.quiz.tool.Stage;
import itri.icl.quiz.tool.UserInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import server.GameServer;

/**
 * Quiz play, game over and the in-quiz report, from the Stage page's level button, with the server
 * and speech stand-ins; the microphone hears tone bursts (see AppRunner.speak).
 */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {

	/**
	 * The application context that Stage, Prop, UserInfo and CONFIG use here to read and write
	 * stored data.
	 */
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The QuizActivity under test. open sets it, and the helpers and tests that come after open
	 * read it.
	 */
	QuizActivity quiz;

	@Before
	public void setUp() throws Exception {
		AppRunner.startServer();
		// Every media file reports a duration of 1000 ms and no preparation delay, so the sound
		// effects finish within one idled second.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Navigation item 1 is the Stage page. Idling the main looper lets the fragment switch finish
	 * before the level buttons are looked up.
	 */
	HomeActivity stagePage() throws Exception {
		HomeActivity home = AppRunner.home();
		HomeActivity.mNavigationDrawerFragment.selectItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	/**
	 * The test calls onInit with SUCCESS itself and then waits for start_play, which is enabled
	 * once the questions have been prepared.
	 */
	void open() throws Exception {
		HomeActivity home = stagePage();
		home.findViewById(R.id.stage1level1).performClick();
		quiz = AppRunner.next(home, QuizActivity.class).get();
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		AppRunner.idleUntil(() -> quiz.start_play.isEnabled());
	}

	/** Starts the round: the first hint, then the first topic read aloud. */
	void begin() throws Exception {
		quiz.start_play.performClick();
		quiz.findViewById(R.id.Hint1Blind).performClick();
		readAloud();
	}

	/**
	 * The answer timer starts only after the topic has been read. The spoken text has to begin
	 * with the current topic's title followed by the prompt to answer.
	 */
	void readAloud() throws Exception {
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		AppRunner.idleUntil(() -> quiz.timer_1.isRunning());
		assertTrue(tts.getLastSpokenText().startsWith(topic().title + ",請回答"));
	}

	/**
	 * now_topic_sn counts from 1 while the topics list counts from 0, which is why 1 is
	 * subtracted.
	 */
	Topic topic() {
		return quiz.topics.get(quiz.now_topic_sn - 1);
	}

	/**
	 * The tone bursts are queued before the mic click so that the recording hears them. The wait
	 * ends when either the correct mark or the wrong mark is shown.
	 */
	void answer(int bursts, int amplitude) throws Exception {
		AppRunner.speak(bursts, amplitude);
		quiz.mic.performClick();
		AppRunner.idleUntil(() -> quiz.correct_iv.getVisibility() == View.VISIBLE || quiz.wrong_iv.getVisibility() == View.VISIBLE);
	}

	/** After a first wrong answer: the second hint, then the four choices. */
	void secondTry() {
		// One idled second passes before the second hint is tapped.
		idleFor(1);
		quiz.findViewById(R.id.Hint2Blind).performClick();
	}

	void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Lets the clock run a second at a time until the condition holds. */
	void secondsUntil(BooleanSupplier condition) throws InterruptedException {
		// Each check of the condition first advances the clock by one second, so the timer-driven
		// screen changes happen between checks.
		AppRunner.idleUntil(() -> {
			idleFor(1);
			return condition.getAsBoolean();
		});
	}

	@Test
	public void aPerfectRoundEndsInGameOverAndCountsTowardTheStage() throws Exception {
		open();
		// Question preparation reached 100% and its message box is hidden.
		assertEquals("準備題目中(100%)", quiz.start_loading_msg.getText().toString());
		assertEquals(View.GONE, quiz.start_loading_msg_ll.getVisibility());
		begin();
		// The round has five topics. From the second topic on, the end-of-topic panel is checked,
		// its countdown must read 18 to 20 seconds, and next_button moves to the next topic.
		for (int n = 1; n <= 5; n++) {
			if (n > 1) {
				idleFor(2);
				assertEquals(View.VISIBLE, quiz.EndTopicBlind.getVisibility());
				AppRunner.idleUntil(() -> quiz.next_timer.getText().toString().matches("倒數 (20|19|18) 秒"));
				quiz.next_button.performClick();
				readAloud();
			}
			assertEquals("第" + n + "題", quiz.topic_sn_tv.getText().toString());
			int before = GameServer.requests.size();
			// One loud burst is taken as correct. The upload reports correct=0 with 22400 bytes of
			// audio, and each topic adds 15 exp, so exp is 75 after the fifth.
			answer(1, 8000);
			assertEquals(View.VISIBLE, quiz.correct_iv.getVisibility());
			AppRunner.awaitRequest(before, "file=(22400 bytes) step=1 correct=0 q_sn=" + topic().sn + " adultchild=0 login_sn=");
			assertEquals(15 * n, quiz.exp);
		}
		idleFor(2);
		GameOverActivity over = AppRunner.next(quiz, GameOverActivity.class).get();
		assertEquals("完全正確", ((TextView) over.findViewById(R.id.gameover_msg)).getText().toString());
		assertEquals("經驗值 75", ((TextView) over.findViewById(R.id.gameover_exp)).getText().toString());
		// The perfect round added one success to stage 1 level 1 and five to UserInfo's QaSuccess.
		assertEquals(1, new Stage(app).getStageInfo(1, 1).SuccessCount);
		assertEquals(5, UserInfo.getQaSuccess());

		// Again restarts QuizActivity for the same stage and level. Home finishes GameOverActivity
		// with RESULT_OK.
		over.findViewById(R.id.gameover_again).performClick();
		Intent again = AppRunner.started(over, QuizActivity.class);
		assertEquals(1, again.getIntExtra("stage", 0));
		assertEquals(1, again.getIntExtra("level", 0));
		over.findViewById(R.id.gameover_home).performClick();
		assertTrue(over.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(over).getResultCode());
	}

	@Test
	public void anImperfectRoundShowsRightOfTotalAndDoesNotCount() throws Exception {
		// GameOverActivity is built straight from extras. With 3 right out of 5 it shows the fail
		// view, leaves stage 2 level 1's success count at 0 and still adds the 5 questions to
		// QaCount.
		AppRunner.home();
		Intent round = new Intent(app, GameOverActivity.class);
		round.putExtra("stage", 2);
		round.putExtra("level", 1);
		round.putExtra("QaCount", 5);
		round.putExtra("success", 3);
		round.putExtra("exp", 50);
		GameOverActivity over = Robolectric.buildActivity(GameOverActivity.class, round).setup().get();
		assertEquals("闖關題數5題，答對3題", ((TextView) over.findViewById(R.id.gameover_msg)).getText().toString());
		assertEquals("經驗值 50", ((TextView) over.findViewById(R.id.gameover_exp)).getText().toString());
		assertEquals(View.VISIBLE, over.findViewById(R.id.gameover_fail).getVisibility());
		assertEquals(0, new Stage(app).getStageInfo(2, 1).SuccessCount);
		assertEquals(5, UserInfo.getQaCount());
	}

	@Test
	public void aWrongWordShowsTheFourHintsForASecondTry() throws Exception {
		open();
		begin();
		int before = GameServer.requests.size();
		// One more burst than the topic has correct words gives a wrong answer, which the upload
		// reports as correct=2.
		answer(topic().correct.size() + 1, 8000);
		assertEquals(View.VISIBLE, quiz.wrong_iv.getVisibility());
		AppRunner.awaitRequest(before, "step=1 correct=2 q_sn=" + topic().sn);
		secondTry();
		assertEquals(View.VISIBLE, quiz.hint_ll.getVisibility());
		String hints = Arrays.asList(quiz.hint1.getText(), quiz.hint2.getText(), quiz.hint3.getText(), quiz.hint4.getText()).toString();
		// One of the four hints has to be the first correct word.
		assertTrue(hints, hints.contains(topic().correct.get(0)));
		// The hints hide halfway through the answer time, and the answer can still be given.
		secondsUntil(() -> quiz.hint_ll.getVisibility() == View.GONE);
		// Once the hints hide, the volume image is still shown and the wrong mark is cleared, so a
		// second answer is accepted. Right on the second try it earns 5 exp instead of 15.
		assertEquals(View.VISIBLE, quiz.volumeimg.getVisibility());
		assertEquals(View.GONE, quiz.wrong_iv.getVisibility());
		answer(1, 8000);
		assertEquals(View.VISIBLE, quiz.correct_iv.getVisibility());
		assertEquals(5, quiz.exp);
	}

	@Test
	public void aQuietAnswerAndSilenceAreWrong() throws Exception {
		open();
		begin();
		int before = GameServer.requests.size();
		// An amplitude of 600 is reported as correct=1. Silence on the second try sends 0 bytes
		// with step=2 and correct=5, and the exp stays 0.
		answer(1, 600);
		AppRunner.awaitRequest(before, "step=1 correct=1");
		secondTry();
		answer(0, 0);
		AppRunner.awaitRequest(before, "file=(0 bytes) step=2 correct=5");
		assertEquals(0, quiz.exp);
	}

	@Test
	public void theAnswerTimeRunsOut() throws Exception {
		open();
		begin();
		int before = GameServer.requests.size();
		// When no answer is given before the time runs out, the upload reports correct=6.
		secondsUntil(() -> quiz.wrong_iv.getVisibility() == View.VISIBLE);
		AppRunner.awaitRequest(before, "step=1 correct=6");
	}

	@Test
	public void theAttackCardMultipliesTheExp() throws Exception {
		open();
		begin();
		// With the default card selected (index 1 in StorageRulesTest), the card doubles the 15
		// exp of a right answer to 30.
		quiz.propbtn.performClick();
		assertEquals(View.VISIBLE, quiz.card_using.getVisibility());
		answer(1, 8000);
		assertEquals(30, quiz.exp);
	}

	@Test
	public void theTimeCardAddsFiveSeconds() throws Exception {
		// Card 2 is selected before the quiz opens, and the test then waits for the countdown to
		// read 14.
		new Prop(app).select(2);
		open();
		begin();
		quiz.propbtn.performClick();
		secondsUntil(() -> quiz.time_tv.getText().toString().equals("14"));
	}

	@Test
	public void theTimeCardLastsTheWholeSecondTry() throws Exception {
		new Prop(app).select(2);
		open();
		begin();
		answer(topic().correct.size() + 1, 8000);
		secondTry();
		quiz.propbtn.performClick();
		// The countdown is expected to reach the second-try time plus 5 minus 2. For example, with
		// second_answer_time at 10 it waits for "13".
		String second = String.valueOf(quiz.second_answer_time + 5 - 2);
		secondsUntil(() -> quiz.time_tv.getText().toString().equals(second));
	}

	@Test
	public void theRescueCardAnswersForThePlayer() throws Exception {
		// Card 8 answers the topic with its first correct word and earns the full 15 exp, and
		// after that the card button is hidden.
		new Prop(app).select(8);
		open();
		begin();
		quiz.propbtn.performClick();
		assertEquals(View.VISIBLE, quiz.correct_iv.getVisibility());
		assertEquals(topic().correct.get(0), quiz.correct_answer_tv.getText().toString());
		assertEquals(15, quiz.exp);
		assertEquals(View.GONE, quiz.propbtn.getVisibility());
	}

	@Test
	public void thePauseMenuContinuesRestartsAndGoesHome() throws Exception {
		open();
		begin();
		// Continue hides the pause panel. Restart starts QuizActivity at level 1. Home finishes
		// the quiz with RESULT_OK.
		quiz.qa_pause_rl.performClick();
		assertEquals(View.VISIBLE, quiz.PauseBlind.getVisibility());
		quiz.findViewById(R.id.btn_pause_continue).performClick();
		assertEquals(View.GONE, quiz.PauseBlind.getVisibility());
		// A quick continue lets the answer time go on.
		secondsUntil(() -> quiz.time_tv.getText().toString().equals("5"));
		quiz.qa_pause_rl.performClick();
		quiz.findViewById(R.id.btn_pause_restart).performClick();
		assertEquals(1, AppRunner.started(quiz, QuizActivity.class).getIntExtra("level", 0));
		quiz.findViewById(R.id.btn_pause_home).performClick();
		assertTrue(quiz.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(quiz).getResultCode());
	}

	@Test
	public void theQuizSettingsToggleSoundAndReportTheQuestion() throws Exception {
		open();
		begin();
		// The static flag is put back and CONFIG is reloaded, so the flipped value read afterwards
		// can only have come from storage.
		boolean sound = CONFIG.sound_effect;
		quiz.setting_btn.performClick();
		assertEquals(View.VISIBLE, quiz.settingBlind.getVisibility());
		quiz.setting_sound_item.performClick();
		assertEquals(sound ? "off" : "on", quiz.setting_sound_tv.getText().toString());
		CONFIG.sound_effect = sound;
		new CONFIG(app);
		assertEquals(!sound, CONFIG.sound_effect);

		quiz.setting_summary_item.performClick();
		assertEquals(View.VISIBLE, quiz.summaryBlind.getVisibility());
		quiz.summaryBlind.performClick();
		quiz.setting_btn.performClick();
		quiz.setting_report_item.performClick();
		// Reporting needs an email. With one set, submitting with no item chosen gives a toast.
		// Choosing the topic item sends topic_err=1 with the current question's sn.
		assertEquals("登入Google帳號後，即可使用舉報功能。", ShadowToast.getTextOfLatestToast());
		new UserInfo(app).setEmail("a@b");
		quiz.setting_report_item.performClick();
		assertEquals(View.VISIBLE, quiz.reportBlind.getVisibility());
		quiz.report_submit_btn.performClick();
		assertEquals("尚未填寫完成。", ShadowToast.getTextOfLatestToast());
		quiz.report_popup_topic_item.performClick();
		int before = GameServer.requests.size();
		quiz.report_submit_btn.performClick();
		AppRunner.awaitRequest(before, "POST /quiz/api/report topic_err=1 answer_err=0 content= question_sn=" + topic().sn + " user_sn=");
		AppRunner.idleUntil(() -> "您的問題已送出".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aServerThatIsDownIsReported() throws Exception {
		// The Stage page is opened while the server is still up, so the first request to fail is
		// the quiz's own question fetch for stage 2 level 1.
		HomeActivity home = stagePage();
		GameServer.stop();
		try {
			home.findViewById(R.id.stage2level1).performClick();
			QuizActivity quiz = AppRunner.next(home, QuizActivity.class).get();
			AppRunner.idleUntil(() -> quiz.start_loading_msg.getText().toString().equals("無法連線，請確認網路後重啟。"));
		} finally {
			AppRunner.startServer();
		}
	}
}
