package itri.icl.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import itri.icl.quiz.tool.Prop;
import itri.icl.quiz.tool.Stage;
import itri.icl.quiz.tool.UserInfo;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.GameServer;

/** The pages of HomeActivity, the drawer, sign-in and the Setting page's report. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * The application context writes to the same preferences the app reads, so values set here
	 * show up in the pages.
	 */
	Application app = RuntimeEnvironment.getApplication();
	HomeActivity home;

	@Before
	public void setUp() throws Exception {
		// Runs before every test so each one has a server to talk to.
		AppRunner.startServer();
	}

	void open() throws Exception {
		home = AppRunner.home();
	}

	View drawerView(int id) {
		// Header views live in the drawer fragment's own layout, reached through HomeActivity's
		// static fragment field rather than through home.
		return HomeActivity.mNavigationDrawerFragment.mDrawerLinearLayout.findViewById(id);
	}

	void selectDrawerItem(int position) {
		ListView list = (ListView) drawerView(R.id.menu);
		// Fires the listener set in onCreateView, which calls selectItem; idling then runs what
		// the page switch posts.
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(int id) {
		home.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	int visibility(int id) {
		return home.findViewById(id).getVisibility();
	}

	void awaitToast(String text) throws InterruptedException {
		// Only the latest toast counts, so an earlier toast with the same text does not satisfy a
		// later wait.
		AppRunner.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void homePageShowsThePlayerAchievementsAndNews() throws Exception {
		// Four answers with three right give 3 * 100 / 4 = 75, the successRate checked below.
		new UserInfo(app).addQaCount(4);
		new UserInfo(app).addQaSuccess(3);
		// Five successes on stage 1 level 1 are what give home_stage_success_1 its non-colour
		// background below.
		for (int i = 0; i < 5; i++) {
			new Stage(app).addStageSuccess(1, 1);
		}
		open();
		assertEquals("挑戰者", text(R.id.name_home));
		assertEquals("快跑麋鹿", text(R.id.card_name_home));
		assertEquals("經驗值 0", text(R.id.exp_home));
		assertEquals(75, ((ProgressBar) home.findViewById(R.id.successRate)).getProgress());
		assertFalse(home.findViewById(R.id.home_stage_success_1).getBackground() instanceof ColorDrawable);
		assertTrue(home.findViewById(R.id.home_stage_success_2).getBackground() instanceof ColorDrawable);
		// News comes from the server off the main thread, so this polls rather than asserting at
		// once.
		AppRunner.idleUntil(() -> visibility(R.id.newsBlind) == View.VISIBLE);
		WebView news = (WebView) home.findViewById(R.id.news_web);
		assertTrue(shadowOf(news).getLastLoadDataWithBaseURL().data.contains("最新活動"));
		click(R.id.newsBlind);
		assertEquals(View.GONE, visibility(R.id.newsBlind));
	}

	@Test
	public void emptyNewsIsToasted() throws Exception {
		// GameServer.news is static and shared by every test, so finally restores the default even
		// when an assertion fails.
		GameServer.news = "";
		try {
			open();
			awaitToast("目前無最新活動。");
			assertEquals(View.GONE, visibility(R.id.newsBlind));
		} finally {
			GameServer.news = "<html><body>最新活動</body></html>";
		}
	}

	@Test
	public void theEditedNameIsSavedAndShownInTheDrawer() throws Exception {
		open();
		click(R.id.name_edit);
		EditText name = (EditText) home.findViewById(R.id.name_home);
		assertTrue(name.hasFocus());
		name.setText("小明");
		// The DONE action saves the name, makes the field unfocusable and refreshes the drawer
		// header.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(name.isFocusable());
		assertEquals("小明", ((TextView) drawerView(R.id.drawer_name)).getText().toString());
		// A new UserInfo reloads the saved values before the static getter is read.
		new UserInfo(app);
		assertEquals("小明", UserInfo.getName());
	}

	@Test
	public void theDrawerOpensAndEachItemShowsItsPage() throws Exception {
		open();
		click(R.id.menu_ll);
		DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
		// Each poll advances the clock 100 ms and lets the DrawerLayout scroll, so its open
		// animation can finish.
		AppRunner.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			drawer.computeScroll();
			return drawer.isDrawerOpen(Gravity.LEFT);
		});
		selectDrawerItem(1);
		assertNotNull(home.findViewById(R.id.stage1level1));
		selectDrawerItem(2);
		// Without a signed-in email the Build item only shows this toast and the stage page stays.
		awaitToast("登入Google帳號後，即可使用出題功能。");
		assertNotNull(home.findViewById(R.id.stage1level1));
		new UserInfo(app).setEmail("a@b");
		selectDrawerItem(2);
		assertNotNull(home.findViewById(R.id.topic_content));
		selectDrawerItem(3);
		assertNotNull(home.findViewById(R.id.sound_effect));
		// The card image in the drawer header opens the card page, the same path as
		// onCardimgClick.
		drawerView(R.id.img).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(home.findViewById(R.id.card1));
		selectDrawerItem(0);
		assertNotNull(home.findViewById(R.id.exp_home));
		selectDrawerItem(4);
		// Item 4 finishes the activity instead of showing a page.
		assertTrue(home.isFinishing());
	}

	@Test
	public void signInWithTheDeviceAccountAndSignOut() throws Exception {
		// Exp 40 is set so the logout at the end can be seen resetting it to 0.
		new UserInfo(app).setExp(40);
		open();
		int before = GameServer.requests.size();
		drawerView(R.id.google_login_btn).performClick();
		// The device has no Google account yet, so sign-in starts the add-account screen for a
		// result.
		Intent addAccount = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_ADD_ACCOUNT, addAccount.getAction());
		shadowOf(AccountManager.get(app)).addAccount(new Account("kid@example.com", "com.google"));
		// The RESULT_OK result reaches Google_plus.rcSignIn, which signs in with the device's
		// first account.
		shadowOf(home).receiveResult(addAccount, Activity.RESULT_OK, null);
		AppRunner.awaitRequest(before, "gmail=kid@example.com");
		AppRunner.idleUntil(() -> UserInfo.getEmail().equals("kid@example.com"));
		assertEquals(View.VISIBLE, drawerView(R.id.google_logout_btn).getVisibility());
		assertEquals(View.GONE, drawerView(R.id.google_login_btn).getVisibility());
		// The name shown is the e-mail's part before "@".
		assertEquals("kid", ((TextView) drawerView(R.id.google_user_name)).getText().toString());

		before = GameServer.requests.size();
		// A fresh launch reads the saved e-mail and logs in again with it, so the whole login
		// request line is matched.
		home = AppRunner.home();
		AppRunner.awaitRequest(before, "POST /quiz/api/login android_id=null device=robolectric|robolectric|robolectric gmail=kid@example.com");

		drawerView(R.id.google_logout_btn).performClick();
		assertEquals("經驗值 0", text(R.id.exp_home));
		assertEquals(View.VISIBLE, drawerView(R.id.google_login_btn).getVisibility());
		AppRunner.idleUntil(() -> UserInfo.getEmail().isEmpty());
	}

	@Test
	public void theStagePageCountsUnlocksAndOpensTheQuiz() throws Exception {
		open();
		selectDrawerItem(1);
		// The text is successes over the count needed; stage 2 level 3 needs six.
		assertEquals("0/5", text(R.id.stage1level1_info));
		assertEquals("0/6", text(R.id.stage2level3_info));
		assertEquals(View.VISIBLE, visibility(R.id.stage1level2_lock));
		assertEquals(View.VISIBLE, visibility(R.id.TipBlind));
		click(R.id.TipBlind);
		assertEquals(View.GONE, visibility(R.id.TipBlind));

		// Six successes still show as 5/5, so the shown count stops at the number needed.
		for (int i = 0; i < 6; i++) {
			new Stage(app).addStageSuccess(1, 1);
		}
		new UserInfo(app).setExp(20);
		selectDrawerItem(1);
		assertEquals("5/5", text(R.id.stage1level1_info));
		assertEquals(View.GONE, visibility(R.id.stage1level2_lock));
		assertEquals(View.VISIBLE, visibility(R.id.stage1level3_lock));
		assertEquals(View.GONE, visibility(R.id.TipBlind));
		click(R.id.stage1level2);
		// Clicking the unlocked level starts QuizActivity with its stage and level as extras.
		Intent quiz = AppRunner.started(home, QuizActivity.class);
		assertEquals(1, quiz.getIntExtra("stage", 0));
		assertEquals(2, quiz.getIntExtra("level", 0));
	}

	@Test
	public void theBuildPageSendsAFilledQuestionOnly() throws Exception {
		// The controller is kept so the activity can be paused and resumed below.
		ActivityController<HomeActivity> controller = AppRunner.next(AppRunner.launch(null), HomeActivity.class);
		home = controller.get();
		new UserInfo(app).setEmail("a@b");
		selectDrawerItem(2);
		click(R.id.stage_2_check);
		click(R.id.level_3_check);
		click(R.id.check_info_check);
		((EditText) home.findViewById(R.id.topic_content)).setText("半年+半年=幾個月");
		((EditText) home.findViewById(R.id.correct_answer)).setText("十二");
		((EditText) home.findViewById(R.id.wrong_answer_1)).setText("十");
		((EditText) home.findViewById(R.id.wrong_answer_2)).setText("七");
		((EditText) home.findViewById(R.id.wrong_answer_3)).setText("五");
		click(R.id.build_submit_btn);
		// The resource field is still empty, so the form is refused.
		awaitToast("尚未填寫完成。");
		// Leaving the app and coming back keeps the form.
		controller.pause().resume();
		assertEquals("十二", text(R.id.correct_answer));

		((EditText) home.findViewById(R.id.resource_content)).setText("月曆&課本");
		int before = GameServer.requests.size();
		click(R.id.build_submit_btn);
		// The fields are sent in this order; user_sn is empty in this run.
		AppRunner.awaitRequest(before, "POST /quiz/api/createTopic stage=2 topic=半年+半年=幾個月 correct=十二 wrong1=十 wrong2=七 wrong3=五 level=3 resource=月曆&課本 user_sn=");
		awaitToast("題目已送出");

		// Cancel clears the text fields and resets the stage checkbox's tag to "0".
		click(R.id.build_cancel_btn);
		assertEquals("", text(R.id.topic_content));
		assertEquals("", text(R.id.correct_answer));
		assertEquals("0", home.findViewById(R.id.stage_2_checkbox).getTag().toString());
	}

	@Test
	public void theSettingPageTogglesSoundAndSpeakerAndReports() throws Exception {
		open();
		selectDrawerItem(3);
		assertEquals("男", text(R.id.tts_speaker_tv));
		click(R.id.sound_effect);
		click(R.id.tts_speaker);
		assertEquals("女", text(R.id.tts_speaker_tv));
		boolean sound = CONFIG.sound_effect;
		assertEquals(sound ? "開" : "關", text(R.id.sound_effect_tv));
		// The statics are set to other values so that reloading through new CONFIG proves the
		// toggles were saved.
		CONFIG.sound_effect = !sound;
		CONFIG.ttsspeaker = 1;
		new CONFIG(app);
		assertEquals(sound, CONFIG.sound_effect);
		assertEquals(2, CONFIG.ttsspeaker);

		click(R.id.summary);
		assertEquals(View.VISIBLE, visibility(R.id.summaryBlind));
		click(R.id.summaryBlind);
		assertEquals(View.GONE, visibility(R.id.summaryBlind));
		click(R.id.setting_news);
		AppRunner.idleUntil(() -> visibility(R.id.newsBlind) == View.VISIBLE);

		click(R.id.report);
		// Reporting, like building, needs a signed-in e-mail.
		awaitToast("登入Google帳號後，即可使用舉報功能。");
		new UserInfo(app).setEmail("a@b");
		click(R.id.report);
		assertEquals(View.VISIBLE, visibility(R.id.reportBlind));
		click(R.id.report_submit_btn);
		// With neither an error item chosen nor content written, the report is refused.
		awaitToast("尚未填寫完成。");
		// Choosing the answer item gives answer_err=1 and topic_err=0 in the request.
		click(R.id.setting_popup_answer_item);
		((EditText) home.findViewById(R.id.setting_popup_report_content)).setText("答案錯字");
		int before = GameServer.requests.size();
		click(R.id.report_submit_btn);
		AppRunner.awaitRequest(before, "POST /quiz/api/report topic_err=0 answer_err=1 content=答案錯字 question_sn= user_sn=");
		awaitToast("您的問題已送出");
	}

	@Test
	public void theCardPageLocksByExpAndSelectsACard() throws Exception {
		// Exp 700 unlocks card 3 but not card 4, as the checks on the _off views show.
		new UserInfo(app).setExp(700);
		open();
		drawerView(R.id.img).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, visibility(R.id.card3_off));
		assertEquals(View.VISIBLE, visibility(R.id.card4_off));
		// Card 1 is the selection before any choice is made.
		assertEquals(View.VISIBLE, visibility(R.id.card1_choice));
		click(R.id.card3);
		assertEquals(View.VISIBLE, visibility(R.id.CardInfoBlind));
		assertEquals("噴水大象", text(R.id.card_info_name));
		// Confirming closes the info panel, moves the choice mark and updates the drawer header.
		click(R.id.card_accent_btn);
		assertEquals(View.GONE, visibility(R.id.CardInfoBlind));
		assertEquals(View.VISIBLE, visibility(R.id.card3_choice));
		assertEquals(View.GONE, visibility(R.id.card1_choice));
		assertEquals("噴水大象", ((TextView) drawerView(R.id.drawer_card_name)).getText().toString());
		// A new Prop reloads from storage, proving the selected index was saved.
		new Prop(app);
		assertEquals(3, Prop.getSelectIndex());
		click(R.id.menu_ll);
		assertEquals("噴水大象", text(R.id.card_name_home));
	}
}
