/*
 * Tests of what Prop, Stage, Question and CONFIG store and read back. Most of them write through
 * one instance and then read through a new one to show that the values persist. The question test
 * also fetches ids from GameServer and checks how the saved history marks the questions chosen.
 */
package itri.icl.quiz.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import itri.icl.quiz.AppRunner;
import itri.icl.quiz.CONFIG;
import itri.icl.quiz.R;
import itri.icl.quiz.struct.OneStage;
import itri.icl.quiz.struct.Topic;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that Prop, Stage, Question and CONFIG keep in GameData. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void propWritesTheCardsAndKeepsTheSelection() {
		Prop prop = new Prop(app);
		// With fresh data, card 1 is the selected card.
		assertEquals(1, Prop.getSelectIndex());
		assertEquals("噴水大象", prop.getInfo(3).name);
		assertEquals(Prop.Ability_Attack, prop.getInfo(3).ability);
		assertEquals(3, prop.getInfo(3).frequency);
		assertEquals(R.drawable.pic_home_attack_2, prop.getInfo(3).img);
		assertEquals(R.drawable.ic_qa_attack_2, prop.getInfo(3).prop_img);
		// A new Prop reads back the saved selection, card 10, whose ability is Rescue.
		prop.select(10);
		new Prop(app);
		assertEquals(10, Prop.getSelectIndex());
		assertEquals(Prop.Ability_Rescue, Prop.getSelectInfo().ability);
	}

	@Test
	public void stageSettingsPerLevelAndSuccessPerStageLevelKey() {
		Stage stage = new Stage(app);
		// Stage 2 level 3 has its own count, required successes, scores and background. Stage 3
		// has no settings, so its QaCount reads 0.
		OneStage social3 = stage.getStageInfo(2, 3);
		assertEquals("社會科", social3.stage);
		assertEquals(6, social3.QaCount);
		assertEquals(6, social3.NeedSuccessCount);
		assertEquals(50, social3.scope_1);
		assertEquals(15, social3.scope_2);
		assertEquals(R.drawable.bg_qa_sociology_3, social3.BG);
		assertEquals(5, stage.getStageInfo(1, 2).QaCount);
		assertEquals("高階", stage.getStageInfo(1, 9).level);
		assertEquals(0, stage.getStageInfo(3, 1).QaCount);

		// Successes are kept under a stage-and-level key. Two adds to 2-3 give 2 and leave 2-1 and
		// 3-2 at 0.
		stage.addStageSuccess(2, 3);
		stage.addStageSuccess(2, 3);
		assertEquals(2, new Stage(app).getStageInfo(2, 3).SuccessCount);
		assertEquals(0, stage.getStageInfo(2, 1).SuccessCount);
		assertEquals(0, stage.getStageInfo(3, 2).SuccessCount);
	}

	@Test
	public void questionHistoryResetsAtOneFifthUnseenAndGrowsWithTheBank() {
		Question question = new Question(app);
		question.stage = 1;
		question.level = 2;
		// The history has one character per question, and 1 marks a question already seen.
		// 1111111000 has 3 of 10 unseen and is kept. 1111111100 has 2 of 10 unseen, exactly a
		// fifth, and resets to all zeros. A saved history of 4 read for a bank of 6 is padded with
		// zeros, and level 3 has a separate history.
		assertEquals("000000", new String(question.getQaHistory(6)));
		question.saveQaHistory("1111111000".toCharArray());
		assertEquals("1111111000", new String(question.getQaHistory(10)));
		question.saveQaHistory("1111111100".toCharArray());
		assertEquals("0000000000", new String(question.getQaHistory(10)));
		question.saveQaHistory("1100".toCharArray());
		assertEquals("110000", new String(question.getQaHistory(6)));
		question.level = 3;
		assertEquals("0000", new String(question.getQaHistory(4)));
	}

	@Test
	public void questionPicksOnlyUnseenIdsAndMarksThem() throws Exception {
		AppRunner.startServer();
		Question question = new Question(app);
		final ArrayList<Topic> got = new ArrayList<Topic>();
		question.setQuestionListener(new Question.OnQuestionListener() {
			public void onQuestionsProcess(int percent) { }
			public void onQuestions(ArrayList<Topic> topics) {
				got.addAll(topics);
			}
			public void onQuestionsErr(int stage, String msg) { }
		});
		// The stage 2 ids start at sn 7, so history index i stands for sn i + 7. In 110100 the
		// unseen ids are 9, 11 and 12. Two of them are chosen and marked, which leaves 5 ones.
		question.stage = 2;
		question.level = 1;
		question.saveQaHistory("110100".toCharArray());
		question.getQuestions(2, 1, 2);
		AppRunner.idleUntil(() -> got.size() == 2);
		String history = question.gamedata.getString("qa_history_2_1");
		assertEquals(history, 5, history.replace("0", "").length());
		for (Topic topic : got) {
			assertTrue(topic.sn == 9 || topic.sn == 11 || topic.sn == 12);
			assertEquals('1', history.charAt(topic.sn - 7));
		}

		// More than a fifth unseen, yet fewer than a round: the history starts afresh.
		got.clear();
		// 111100 has 2 of 6 unseen, more than a fifth but fewer than the 5 asked, so the history
		// starts over and exactly the 5 new picks are marked.
		question.saveQaHistory("111100".toCharArray());
		question.getQuestions(2, 1, 5);
		AppRunner.idleUntil(() -> got.size() == 5);
		assertEquals("11111", question.gamedata.getString("qa_history_2_1").replace("0", ""));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void configSettingsPersist() {
		// The defaults are hint 1 on and speaker 1. The setters save the values, the statics are
		// then overwritten, and a new CONFIG has to restore the saved values. initFolder is the
		// three resource folders joined by spaces.
		CONFIG config = new CONFIG(app);
		assertTrue(CONFIG.needhint_1);
		assertEquals(1, CONFIG.ttsspeaker);
		config.setNeedhint_1(false);
		config.setTTSSpeaker(2);
		config.setSound(true);
		CONFIG.needhint_1 = true;
		CONFIG.ttsspeaker = 1;
		CONFIG.sound_effect = false;
		new CONFIG(app);
		assertEquals(false, CONFIG.needhint_1);
		assertEquals(2, CONFIG.ttsspeaker);
		assertEquals(true, CONFIG.sound_effect);
		assertEquals(CONFIG.initFolderSpkAtt + " " + CONFIG.initFolderAdult + " " + CONFIG.initFolderChild, CONFIG.initFolder);
	}
}
