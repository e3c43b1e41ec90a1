/*
 * Runs one round of a spoken-answer quiz: it loads a stage's timings and scores, waits for speech
 * synthesis, the speech recognizer and the question list to report ready, then reads each question
 * aloud and records the player's spoken reply for recognition. For each question, setTopic starts
 * the speech and its timer, then the first answer timer runs. A miss or timeout moves to a second
 * attempt with four shown choices, and a second miss reveals the answer. Five Timer objects share
 * onTimer, told apart by their ids, while fields such as pause, answer_step, use_prop and
 * now_topic_sn carry state between the callbacks. Each judged answer is posted to a remote
 * endpoint, and after the last question a result screen is started.
 */
package itri.icl.quiz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import itri.icl.quiz.struct.OneStage;
import itri.icl.quiz.struct.Topic;
import itri.icl.quiz.tool.HighlineBtn;
import itri.icl.quiz.tool.ItriTextToSpeech;
import itri.icl.quiz.tool.Prop;
import itri.icl.quiz.tool.Question;
import itri.icl.quiz.tool.Remote;
import itri.icl.quiz.tool.Stage;
import itri.icl.quiz.tool.Timer;
import itri.icl.quiz.tool.UserInfo;
import itri.icle100.pilotCmd.PilotCmd;
import itri.org.recoder.File_encoder;
import itri.org.recoder.Recorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizActivity extends Activity implements
		View.OnClickListener, Recorder.OnRecorderListener, Timer.OnTimerListener,
		PilotCmd.OnPiliotCmdListener, Question.OnQuestionListener, Remote.OnRemoteListener {

	/**
	 * Timer ids. answer_step holds Timer_FIRST or Timer_SECOND, so answer_step - 1000 gives the
	 * attempt number 1 or 2 that upload_file sends as step.
	 */
	static final int Timer_FIRST = 1001;
	static final int Timer_SECOND = 1002;
	static final int Timer_TTS = 1003;
	static final int Timer_Hint = 1004;
	static final int Timer_Next = 1005;
	/**
	 * Pause types; gamePause has a case only for Pause_pause, and any type still sets the shared
	 * pause state, stops speech and pauses the timers.
	 */
	static final int Pause_pause = 2001;
	static final int Pause_setting = 2002;
	static final int Pause_info = 2003;
	static final int Pause_report = 2004;
	/**
	 * Request id for the answer upload made through upload_info_remote.
	 */
	static final int Send_data = 3001;
	
	String debugTag = "quiz";
	
	Context context;
	
	/**
	 * Both come from the launching intent; a zero in either makes onCreate call finish().
	 */
	int stage = 0;
	int level = 0;
	
	// 題目導讀時間長短
	int topic_tts_time = 5;
	// 看提示作答時，提示選項的顯示時間
	int hint_show_time = 5;
	// 第一次不看提示作答時間
	int answer_time = 10;
	// 第二次看提示作答時間
	int second_answer_time = 8;
	// 至下一題等待時間
	int next_topic_time = 20;
	// 每個答對題目道具增加秒數
	int prop_add_time = 5;
	// 第一次答對所獲得經驗值
	int scope1 = 15;
	// 第二次答對所獲得經驗值
	int scope2 = 5;
	// 答對題數
	int success_qa_number = 0;
	// 紀錄上傳用經驗值
	int exp = 0;
	
	
	
	/**
	 * Set once the first question has been shown; onResume clears pause while this is false, so
	 * the pause overlay never appears before play starts.
	 */
	boolean startGame = false;
	/**
	 * Readiness flags for speech synthesis, the recognizer and the question list. prepareGame does
	 * nothing until all three are true, so whichever callback arrives last is the one that loads
	 * the first recognizer task.
	 */
	boolean ttsinit = false;
	boolean srinit = false;
	boolean qainit = false;
	/**
	 * -1 means the remaining prop uses are not yet known; setPropBtn fills it in once from the
	 * selected prop, and useProp counts it down.
	 */
	int prop_times = -1; // 初始值沒使用過
	/**
	 * True while a prop is active for the current question; onTimer and answerCorrect read it, and
	 * it is cleared on every answer and in setTopic.
	 */
	boolean use_prop = false;
	/**
	 * True while the game is paused or the activity is in the background; the TTS onFinish
	 * callback and the settings overlay check it before restarting timers.
	 */
	boolean pause = false;
	/**
	 * Set by onResume when it shows the pause overlay, so the recognizer's init callback reloads
	 * the task for the current question rather than for index now_topic_sn.
	 */
	boolean SRResume = false;
	/**
	 * Two parts of the loading percentage summed in prepare_process: the question download reports
	 * up to 99 (process - 1) and the recognizer task load adds 1, so start is enabled at 99 + 1 =
	 * 100.
	 */
	int question_prepare_process_number = 0;
	int question_prepare_loadtask_number = 0;

	/**
	 * Stage data from Stage.getStageInfo; supplies answer times, scores, the background images and
	 * the question count.
	 */
	OneStage thisStage;

	// TTS使用
	private ItriTextToSpeech mTts;
	/**
	 * Created in onCreate and released in onPause; the sound effects each create their own player.
	 */
	MediaPlayer mp;
	// 音效播完即釋放
	final MediaPlayer.OnCompletionListener releaseWhenDone = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer player) {
			player.release();
		}
	};
	
	// TTS 語音發聲計時器：發聲結束後，開始1001計時器
	Timer timer_1, timer_2, timer_TTS, timer_Hint, timer_nextqa;
	
	Recorder recorder;
	
	TextView hint1, hint2, hint3, hint4, correct_answer_tv, final_show_answer, topic_tv, topic_sn_tv, time_tv, resource_tv;
	LinearLayout hint_ll;
	/**
	 * Which attempt the current answer belongs to: Timer_FIRST before any miss, Timer_SECOND after
	 * the first miss.
	 */
	int answer_step;
	ImageButton mic, setting_btn, endOfTopicSetting_btn;
	
	HighlineBtn micHighline;
	ImageView correct_iv, wrong_iv, volumeimg,quiz_card_image, startBG, game_process, card_using, bg;
	
	RelativeLayout StartGameBlind, EndTopicBlind, PauseBlind, next_button;
	ImageButton start_play;
	ImageButton qa_pause_btn;
	ImageButton propbtn;
	RelativeLayout qa_pause_rl;
	
	RelativeLayout setting_sound_item, setting_report_item, setting_summary_item;  
	RelativeLayout settingBlind, summaryBlind, reportBlind;
	RelativeLayout report_popup_topic_item, report_popup_answer_item;
	TextView setting_sound_tv, next_timer;
	TextView stage_msg;
	TextView exp_tv;
	TextView start_loading_msg;
	LinearLayout start_loading_msg_ll;
	View report_popup_topic_item_checkbox, report_popup_answer_item_checkbox;
	Button report_submit_btn, report_cancel_btn;
	/**
	 * Index of the next question to show. setTopic increments it after showing a question, so
	 * while a question is on screen its index is now_topic_sn - 1.
	 */
	int now_topic_sn = 0;
	
	CONFIG config;
	
	/**
	 * Screen density, used by setVolumeImg to turn the volume bar's unscaled sizes into pixels.
	 */
	double scale;
	PilotCmd sr;
	Remote upload_info_remote;
	Question question;
	
	/**
	 * Filled by onQuestions; every index lookup relies on it being set before play starts.
	 */
	ArrayList<Topic> topics;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quiz);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActionBar().hide();
		// On API 12 to 18 the decor view gets a fixed visibility value; from API 19 the navigation
		// bar is hidden in sticky immersive mode, so a swipe shows it only briefly.
		if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
			View v = getWindow().getDecorView();
			v.setSystemUiVisibility(View.GONE);
		} else if (Build.VERSION.SDK_INT >= 19) {
			// 隱藏底部導航欄以及應用程序顯示全螢幕
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(uiOptions);
		}
		
		stage = getIntent().getIntExtra("stage", 0);
		level = getIntent().getIntExtra("level", 0);
		if(stage == 0 || level == 0) {
			finish();
		}

		// 取得關卡資訊
		Stage stageObj = new Stage(this);
        thisStage = stageObj.getStageInfo(stage, level);
        
		// hint_show_time is half of the second answer time with integer division, e.g. time_2 = 9
		// gives 4 seconds of visible choices inside a 9 second second attempt.
		topic_tts_time = 15;
		hint_show_time = thisStage.time_2/2;
		answer_time = thisStage.time_1;
		second_answer_time = thisStage.time_2;
		next_topic_time = 20;
		
		scope1 = thisStage.scope_1;
		scope2 = thisStage.scope_2;
		
		startGame = false;
		
		scale = getResources().getDisplayMetrics().density;

		mic = (ImageButton) findViewById(R.id.mic);

		// micHighline is started whenever the mic becomes usable and stopped when recording begins
		// or the game pauses.
		micHighline = new HighlineBtn(mic, 1000);

		mic.setOnClickListener(this);
		volumeimg = (ImageView) findViewById(R.id.voiceImg);
		
		topic_tv = (TextView) findViewById(R.id.topic);
		topic_sn_tv = (TextView) findViewById(R.id.topic_sn);
		time_tv = (TextView) findViewById(R.id.time);
		hint_ll = (LinearLayout) findViewById(R.id.hint_ll);

		// 錄音
		recorder = new Recorder(16000); // sample rate
		recorder.setOnRecorderListener(this);

		correct_answer_tv = (TextView) findViewById(R.id.correct_answer);
		correct_iv = (ImageView) findViewById(R.id.correct);
		wrong_iv = (ImageView) findViewById(R.id.wrong);

		hint1 = (TextView) findViewById(R.id.hint1);
		hint2 = (TextView) findViewById(R.id.hint2);
		hint3 = (TextView) findViewById(R.id.hint3);
		hint4 = (TextView) findViewById(R.id.hint4);
		
		final_show_answer = (TextView) findViewById(R.id.final_show_answer);
		resource_tv = (TextView) findViewById(R.id.resource);
		
		card_using = (ImageView) findViewById(R.id.card_using);
		
		now_topic_sn = 0;
		context = this;
		
		// 語音合成(TTS)
		mTts = new ItriTextToSpeech(this);
		Log.e("shiaukai", CONFIG.ttsspeaker + " speaker");
		mTts.setSpeaker(CONFIG.ttsspeaker);
		// onDone marks speech as ready and tries prepareGame. onFinish ends the read-aloud phase
		// early and starts the first answer timer, unless a recording or a pause is active; then
		// it only pauses timer_TTS, which gameResume later turns into the first answer timer.
		mTts.setItriTextToSpeechListener(new ItriTextToSpeech.OnItriTextToSpeechListener() {

			@Override
			public void onFinish() {
				if (!recorder.isRecording() && !pause) {
					Log.e("shiaukai", "tts finish");
					timer_TTS.stop();
					if (!timer_1.isRunning()) {
						timer_1.start();
					}
				} else {
					timer_TTS.pause();
				}
			}

			@Override
			public void onDone() {
				ttsinit = true;
				prepareGame();
			}
		});
		
		// All five timers report to onTimer, which tells them apart by the id given here.
		timer_1 = new Timer(Timer_FIRST);
		timer_1.setOnTimerListener(this);
		timer_2 = new Timer(Timer_SECOND);
		timer_2.setOnTimerListener(this);
		timer_TTS = new Timer(Timer_TTS);
		timer_TTS.setOnTimerListener(this);
		timer_Hint = new Timer(Timer_Hint);
		timer_Hint.setOnTimerListener(this);
		timer_nextqa = new Timer(Timer_Next);
		timer_nextqa.setOnTimerListener(this);

		
		// 背景
		bg= (ImageView) findViewById(R.id.bg);
		bg.setImageResource(thisStage.BG);
		// 文字顏色
		if(stage == 1) {
			topic_sn_tv.setBackgroundColor(Color.parseColor("#ebc942"));
			topic_sn_tv.setTextColor(Color.parseColor("#06426e"));

			topic_tv.setTextColor(Color.parseColor("#ffffff"));
			
			hint1.setTextColor(Color.parseColor("#0020a5"));
			hint2.setTextColor(Color.parseColor("#0020a5"));
			hint3.setTextColor(Color.parseColor("#0020a5"));
			hint4.setTextColor(Color.parseColor("#0020a5"));
			
			correct_answer_tv.setTextColor(Color.parseColor("#0020a5"));
			final_show_answer.setTextColor(Color.parseColor("#0020a5"));
		} else {
			topic_sn_tv.setBackgroundColor(Color.parseColor("#6ea2cc"));
			topic_sn_tv.setTextColor(Color.parseColor("#ffffff"));

			topic_tv.setTextColor(Color.parseColor("#000000"));
			
			hint1.setTextColor(Color.parseColor("#b51e22"));
			hint2.setTextColor(Color.parseColor("#b51e22"));
			hint3.setTextColor(Color.parseColor("#b51e22"));
			hint4.setTextColor(Color.parseColor("#b51e22"));
			
			correct_answer_tv.setTextColor(Color.parseColor("#b51e22"));
			final_show_answer.setTextColor(Color.parseColor("#b51e22"));
		}
		
		StartGameBlind = (RelativeLayout) findViewById(R.id.StartGameBlind);
		
		startBG = (ImageView) findViewById(R.id.startBG);
		start_play = (ImageButton) findViewById(R.id.start_play);
		start_play.setOnClickListener(this);
		// Stays disabled until prepare_process sees the loading total reach 100.
		start_play.setEnabled(false);
		
		stage_msg = (TextView) findViewById(R.id.stage_msg);
        stage_msg.setText(thisStage.stage + " " + thisStage.level + " 閖關題數" + thisStage.QaCount + "題");
                        
		startBG.setImageResource(thisStage.startBG);
		
		EndTopicBlind = (RelativeLayout) findViewById(R.id.EndTopicBlind);
		
		next_button = (RelativeLayout) findViewById(R.id.next_button);
		next_button.setOnClickListener(this);

		next_timer = (TextView) findViewById(R.id.next_timer);
		
		propbtn = (ImageButton) findViewById(R.id.prop);
		propbtn.setOnClickListener(this);
		
		game_process = (ImageView) findViewById(R.id.game_process);
		
		quiz_card_image = (ImageView) findViewById(R.id.quiz_card_image);
		// The selected prop's image is shown on the quiz card for the whole round.
		quiz_card_image.setImageResource(Prop.getSelectInfo().img);
		
		exp_tv = (TextView) findViewById(R.id.qa_exp);
		exp_tv.setText("經驗值 " + UserInfo.getExp());
		
		qa_pause_rl = (RelativeLayout) findViewById(R.id.qa_pause_rl);
		qa_pause_rl.setOnClickListener(this);

		PauseBlind = (RelativeLayout) findViewById(R.id.PauseBlind);
		
		start_loading_msg = (TextView) findViewById(R.id.start_loading_msg);
		start_loading_msg_ll = (LinearLayout) findViewById(R.id.start_loading_msg_ll);
		
		question = new Question(QuizActivity.this);
		question.setQuestionListener(QuizActivity.this);
		// The list arrives in onQuestions, with progress in onQuestionsProcess and failures in
		// onQuestionsErr.
		question.getQuestions(stage, level, thisStage.QaCount);
		
		exp = 0;
		
		upload_info_remote = new Remote();
		upload_info_remote.setRemoteListener(QuizActivity.this);
		
		// 初始設定道具btn圖片
		setPropBtn();
		mp = new MediaPlayer();
		
		question_prepare_process_number = 0;
		question_prepare_loadtask_number = 0;
		
		// 設定按鈕
		settingBlind = (RelativeLayout) findViewById(R.id.settingBlind);
		
		setting_sound_item = (RelativeLayout) findViewById(R.id.setting_sound_item);
		setting_sound_tv = (TextView) findViewById(R.id.setting_sound_tv); 
		setting_report_item = (RelativeLayout) findViewById(R.id.setting_report_item);
		setting_summary_item = (RelativeLayout) findViewById(R.id.setting_summary_item);
		
		summaryBlind = (RelativeLayout) findViewById(R.id.summaryBlind);
		reportBlind = (RelativeLayout) findViewById(R.id.reportBlind);
		
		report_popup_topic_item = (RelativeLayout) findViewById(R.id.report_popup_topic_item);
		report_popup_answer_item = (RelativeLayout) findViewById(R.id.report_popup_answer_item);
		report_popup_topic_item_checkbox = findViewById(R.id.report_popup_topic_item_checkbox);
		report_popup_answer_item_checkbox = findViewById(R.id.report_popup_answer_item_checkbox);
		
		report_submit_btn = (Button) findViewById(R.id.report_submit_btn);
		report_cancel_btn = (Button) findViewById(R.id.report_cancel_btn);
		
		setting_btn = (ImageButton) findViewById(R.id.setting);
		endOfTopicSetting_btn = (ImageButton) findViewById(R.id.endOfTopicSetting);
		
		settingBlind.setOnClickListener(this);
		setting_sound_item.setOnClickListener(this);
		setting_report_item.setOnClickListener(this);
		setting_summary_item.setOnClickListener(this);
		
		summaryBlind.setOnClickListener(this);
		
		report_submit_btn.setOnClickListener(this);
		report_cancel_btn.setOnClickListener(this);
		
		report_popup_topic_item.setOnClickListener(this);
		report_popup_answer_item.setOnClickListener(this);
		
		setting_btn.setOnClickListener(this);
		endOfTopicSetting_btn.setOnClickListener(this);
		
		RelativeLayout setting_wrapper = (RelativeLayout) findViewById(R.id.setting_wrapper);
		RelativeLayout report_wrapper = (RelativeLayout) findViewById(R.id.report_wrapper);
		
		setting_wrapper.setOnClickListener(this);
		report_wrapper.setOnClickListener(this);

		// Used for the setters that store settings; the current values are read from static CONFIG
		// fields elsewhere.
		config = new CONFIG(context);
		
		
	}
	@Override
	protected void onPause() {
		super.onPause();
        mTts.stopTts();
		pauseAllTimer();
		sr.release();
		pause = true;
		mp.release();
        ItriTextToSpeech.DeleteLicenseFile();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mTts.shutdownTts();
		stopAllTimer();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ItriTextToSpeech.WriteLicenseFile();
		if(timer_nextqa.isRunning()) {
			timer_nextqa.resume();
			pause = false;
		}
		if(!startGame) {
			pause = false;
		}
		
		if(pause) {
			gamePause(Pause_pause);
			SRResume = true;
		}
		
		// A fresh recognizer is made on every resume because onPause releases the old one; its
		// init callback drives prepareGame.
		sr = new PilotCmd();
		sr.setPiliotCmdListener(QuizActivity.this);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.qa_pause_rl:
			gamePause(Pause_pause);
			break;
		case R.id.mic:
			// Speech and all timers stop before recording so no timeout fires while the player
			// speaks; the recorded audio arrives in onRecordPart.
			if (!recorder.isRecording()) {
				mTts.stopTts();
				stopAllTimer();
				recorder.startRecord("", true);
				recording_view();
				micHighline.stop();
			}
			break;
			
		case R.id.prop:
			// A prop can be used once per question, since use_prop is cleared on every answer and
			// in setTopic.
			if(!use_prop) {
				useProp();
				setPropBtn();
			}
			break;
			
		case R.id.setting:
			initSoundToggle();
			settingBlind.setVisibility(RelativeLayout.VISIBLE);
			gamePause(Pause_pause);
			break;
		case R.id.start_play:
			startGame();
			break;
		// 下一題
		case R.id.next_button:
			timer_nextqa.stop();
			startGame();
			break;
		// Pauses timers without setting pause, so closing the settings overlay (settingBlind case)
		// resumes the next-question countdown.
		case R.id.endOfTopicSetting:
			settingBlind.setVisibility(RelativeLayout.VISIBLE);
			pauseAllTimer();
			break;
		case R.id.btn_pause_continue:
        	gameResume();
        	break;
        // Launches a new round of the same stage and level; when it returns, onActivityResult
        // finishes this activity too.
        case R.id.btn_pause_restart:
        	stopAllTimer();
    		Intent i_restart = new Intent(QuizActivity.this, QuizActivity.class);
    		i_restart.putExtra("stage", stage);
    		i_restart.putExtra("level", level);
    		startActivityForResult(i_restart, 2);
        	break;
        case R.id.btn_pause_home:
        	setResult(RESULT_OK);
        	finish();
        	break;
		/* -----------------------------setting && Report--------------------------------- */
		case R.id.settingBlind:
			v.setVisibility(View.GONE);
			if(!pause) timer_nextqa.resume();
			break;
		case R.id.setting_sound_item:
			soundToggle();
			break;
		case R.id.setting_summary_item:
			settingBlind.setVisibility(RelativeLayout.GONE);
			summaryBlind.setVisibility(RelativeLayout.VISIBLE);
			break;
		case R.id.setting_report_item:
			// Reporting needs a non-empty account email; otherwise only a toast is shown.
			if(!UserInfo.getEmail().isEmpty()) {
				settingBlind.setVisibility(RelativeLayout.GONE);
				reportBlind.setVisibility(RelativeLayout.VISIBLE);
				initReport();
			}
			else {
				Toast.makeText(this,"登入Google帳號後，即可使用舉報功能。",Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.summaryBlind:
			v.setVisibility(RelativeLayout.GONE);
			break;
		case R.id.report_popup_topic_item:
			select_popup_checkbox(report_popup_topic_item_checkbox);
			break;
		case R.id.report_popup_answer_item:
			select_popup_checkbox(report_popup_answer_item_checkbox);
			break;
		case R.id.report_submit_btn:
			report_submit();
			reportBlind.setVisibility(View.GONE);
			break;
		case R.id.report_cancel_btn:
			reportBlind.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onStartRecord() { }
	@Override
	public void onStopRecord() {
		setVolumeImg(getResources().getDimension(R.dimen.quiz_voice_img_h) / 2.0f);
	}

	@Override
	public void onStreaming(short[] buffer, int buff_index,
			int vadState, String vadMsg) { }
	
	@Override
	public void onRecordPart(short[] buffer, String otherParams) {
		// An empty recording counts as a wrong answer with code 5 and no audio.
		if(buffer.length>0) {
			sr.recog(buffer);
		} else {
			answerWrong(null, 5, 2);
		}
	}
	
	@Override
	public void onErr(int err, String errInfo) { }

	/**********************************
	 * 設定音量變化
	 **********************************/

	@Override
	public void onVolume(double db) {
		setVolumeImg(db);	
	}

	@Override
	public void onTimer(int TimerID, int sec) {
		int time;
		switch (TimerID) {
		case Timer_FIRST:
			if(!recorder.isRecording() && timer_1.isRunning()) {
				time = answer_time;
				if(use_prop && Prop.getSelectInfo().ability == Prop.Ability_Time) {
					time += prop_add_time;
				}
				if (sec > time) {
					answer_step = Timer_FIRST;
					answerWrong(null, 6, 2);
				} else {
					time_tv.setText(String.valueOf(time - sec));
				}
			}
			break;
		case Timer_SECOND:
			if(!recorder.isRecording() && timer_2.isRunning()) {
				time = second_answer_time;
				if(use_prop && Prop.getSelectInfo().ability == Prop.Ability_Time) {
					time += prop_add_time;
				}
				if (sec > time) {
					answer_step = Timer_SECOND;
					answerWrong(null, 6, 2);
				} else {
					time_tv.setText(String.valueOf(time - sec));
				}
			}
			break;
		// Fallback for the read-aloud: if onFinish has not started the first answer timer, it
		// starts after topic_tts_time seconds. The isRunning check keeps it from being started
		// twice.
		case Timer_TTS:
			if(!recorder.isRecording() && timer_TTS.isRunning()) {
				if (sec >= topic_tts_time) {
					timer_TTS.stop();
					if(!timer_1.isRunning()) {
						timer_1.start();
					}
				}
			}
			break;
		// Hides the four choices after hint_show_time while timer_2 keeps running, so the player
		// answers from memory.
		case Timer_Hint:
			if(!recorder.isRecording() && timer_Hint.isRunning()) {
				if (sec >= hint_show_time) {
					hint_hide_view();
					timer_Hint.stop();
				} 
			}
			break;
		// Counts down from next_topic_time, e.g. 20 - 5 = 15 at sec 5, and moves to the next
		// question on its own once sec passes 20.
		case Timer_Next:
			if(!recorder.isRecording() && timer_nextqa.isRunning()) {
				if (sec <= next_topic_time) {
					int s = next_topic_time-sec;
					next_timer.setText("倒數 " + s + " 秒");
				} else {
					timer_nextqa.stop();
					startGame();
				} 
			}
			break;
		}
	}
	@Override
	public void onTimerErr() { }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("shiaukai", "quiz activity result");
		setResult(RESULT_OK);
		finish();
	}
	@Override
	public void onPiliotCmdRet(int state, String result, short[] buffer) {
		int now_topic_sn = this.now_topic_sn-1;
		int status = 0;
		try {
			JSONObject jsonRet = new JSONObject(result);
			status = jsonRet.getInt("status");
			
			if (status==0) {
				Log.e("shiaukai", "attribute:" + sr.getSpeakerAttribute());
				int SpeakerAttribute = sr.getSpeakerAttribute();
				JSONArray sentsAry = jsonRet.getJSONArray("sents");
				JSONObject sent1 = sentsAry.getJSONObject(0);
				JSONArray obj1Ary = sent1.getJSONArray("transword");
				JSONObject obj1 = obj1Ary.getJSONObject(0);

				double wsc = obj1.getDouble("wsc");
				String word = obj1.getString("word");

				
				if (topics.get(now_topic_sn).correct.contains(word)) {
					if (wsc > -2) {
						answerCorrect(word, buffer, 0, SpeakerAttribute);
					} else {
						answerWrong(buffer, 1, SpeakerAttribute);
					}
				} else {
					answerWrong(buffer, 2, SpeakerAttribute);
				}
			} else {
				answerWrong(buffer, 3, 2);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			answerWrong(buffer, 4, 2);
		}
	}
	
	/**
	 * Builds a form-encoded body. Audio samples become little-endian bytes, then Base64, then
	 * URL-encoded; with no audio (a timeout or a rescue) the file value is an empty string. exp
	 * sent is the stored user exp plus this round's exp.
	 */
	public void upload_file(short[] buffer, int step, int correct, int speakerAttribute) {
		String url = CONFIG.remoteAPIUrl + "receive/" + UserInfo.getRemoteID();
		int now_topic_sn = this.now_topic_sn-1; 
		int q_sn = topics.get(now_topic_sn).sn;
		String VoiceString = "";
		if(buffer != null && buffer.length>0) {
			byte[] voice_byte = new File_encoder().short2byte(buffer, File_encoder.LITTLE_ENDIAN);
			VoiceString = Base64.encodeToString(voice_byte, Base64.DEFAULT);
		}
		int now_exp = UserInfo.getExp() + exp;
		String params = 
				"file=" + Uri.encode(VoiceString) + 
				"&step=" + step +  
				"&correct=" + correct + 
				"&q_sn=" + q_sn +
				"&adultchild=" + speakerAttribute +
				"&login_sn=" + UserInfo.getLoginID() +
				"&exp=" + now_exp;
		Log.e("shiaukai", "exp" + now_exp);
		
		upload_info_remote.post(Send_data, url, params, false, false);
		
	}
	
	@Override
	public void onPiliotCmdInit(int state) {
		srinit = true;
		if(SRResume) {
			int index = now_topic_sn-1;
			prepareGame(index);
			SRResume = false;
		} else {
			prepareGame();
		}
	}

	@Override
	public void onPiliotCmdLoadTask(int state) {
		question_prepare_loadtask_number = 1;
		prepare_process();
	}
	
	@Override
	public void onQuestions(ArrayList<Topic> questions) {
		this.topics = questions;
		qainit = true;
		prepareGame();
	}
	
	@Override
	public void onQuestionsProcess(int process_number) {
		// Download progress is capped one below its value so the total reaches 100 only with the
		// task load.
		question_prepare_process_number = process_number-1;
		prepare_process();
	}
	@Override
	public void onQuestionsErr(int state, String msg) {
		// 網路錯誤
		start_loading_msg.setText("無法連線，請確認網路後重啟。");
	}

	@Override
	public void onRemoteDownloadProcess(int remoteid, int state,
			String result, int method, String filepath, int process) { }

	/* ----------------------------- System ---------------------------------*/
	
	public void setVolumeImg(double height) {
		ViewGroup.LayoutParams layoutParams = volumeimg.getLayoutParams();
		layoutParams.width = (int) (117 * scale);
		layoutParams.height = (int) (2 * height * scale);
		volumeimg.setLayoutParams(layoutParams);
	}
	
	/**
	 * Loads the recognizer task named after the sn of the question at now_topic_sn, the next one
	 * to be shown, so it is ready before setTopic displays it. Callers check that questions remain
	 * before calling it.
	 */
	public void prepareGame() {
		if(ttsinit && srinit && qainit) {
			sr.loadTask("quiz_" + topics.get(now_topic_sn).sn);
		}
	}
	
	/**
	 * Same as prepareGame() but for an explicit list index, used when the question on screen must
	 * be reloaded.
	 */
	public void prepareGame(int sn) {
		if(ttsinit && srinit && qainit) {
			sr.loadTask("quiz_" + topics.get(sn).sn);
		}
	}

	/**
	 * On first use a hint overlay is shown; tapping it clears the stored flag and calls startGame
	 * again, which then resets the views and timers and shows the next question.
	 */
	public void startGame() {
		Log.e("shiaukai", CONFIG.needhint_1 + "needhint1");
		if (CONFIG.needhint_1) {
				resetAnswerView();
				stopAllTimer();
				RelativeLayout Hint1Blind = (RelativeLayout) findViewById(R.id.Hint1Blind);
				Hint1Blind.setVisibility(RelativeLayout.VISIBLE);
				Hint1Blind.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						config.setNeedhint_1(false);
						v.setVisibility(View.GONE);
						startGame();
					}
				});
		} else {
			resetAnswerView();
			stopAllTimer();
			use_prop = false;
			setTopic();
			startGame = true;
		}
	}
	
	/**
	 * index is the 1-based number of the question about to be shown; only lists of 5 or 6
	 * questions have progress images, and any other size leaves the image unchanged.
	 */
	public void setgame_process() {
		int index = now_topic_sn+1;
		if(topics.size() == 6) {
			switch(index) {
				case 1: game_process.setImageResource(R.drawable.pic_qa_right6_1); break;
				case 2: game_process.setImageResource(R.drawable.pic_qa_right6_2); break;
				case 3: game_process.setImageResource(R.drawable.pic_qa_right6_3); break;
				case 4: game_process.setImageResource(R.drawable.pic_qa_right6_4); break;
				case 5: game_process.setImageResource(R.drawable.pic_qa_right6_5); break;
				default: game_process.setImageResource(R.drawable.pic_qa_right6_6); break;
			}
		}
		
		if(topics.size() == 5) {
			switch(index) {
			case 1: game_process.setImageResource(R.drawable.pic_qa_right5_1); break;
			case 2: game_process.setImageResource(R.drawable.pic_qa_right5_2); break;
			case 3: game_process.setImageResource(R.drawable.pic_qa_right5_3); break;
			case 4: game_process.setImageResource(R.drawable.pic_qa_right5_4); break;
			default: game_process.setImageResource(R.drawable.pic_qa_right5_5); break;
			}
		}
		
	}
	
	/**
	 * Attack props count as a single use. Other props pick an image by ability times remaining
	 * uses, e.g. a time prop with 2 uses matches 2 * Prop.Ability_Time. When no case matches, or
	 * no uses remain, the button is hidden.
	 */
	public void setPropBtn() {
		int img_id = 0;
		if(prop_times == -1) { 
			if(Prop.getSelectInfo().ability == Prop.Ability_Attack) 
				prop_times = 1;
			else
				prop_times = Prop.getSelectInfo().frequency;
		}
		
		if(Prop.getSelectInfo().ability == Prop.Ability_Attack) {
			switch(Prop.getSelectInfo().frequency) {
			case 2: img_id = R.drawable.ic_qa_attack_1; break;
			case 3: img_id = R.drawable.ic_qa_attack_2; break;
			case 4: img_id = R.drawable.ic_qa_attack_3; break;
			case 5: img_id = R.drawable.ic_qa_attack_4; break;
			default: img_id = R.drawable.ic_qa_attack_5; break;
			}
		} else {
			switch(Prop.getSelectInfo().ability*prop_times) {
			case Prop.Ability_Time: img_id = R.drawable.ic_qa_time_1; break;
			case Prop.Ability_Rescue: img_id = R.drawable.ic_qa_rescue_1; break;
			case 2 * Prop.Ability_Time: img_id = R.drawable.ic_qa_time_2; break;
			case 2 * Prop.Ability_Rescue: img_id = R.drawable.ic_qa_rescue_2; break;
			case 3 * Prop.Ability_Time: img_id = R.drawable.ic_qa_time_3; break;
			}
		}
		
		if(img_id == 0 || prop_times == 0) {
			propbtn.setVisibility(View.GONE);
		} else {
			propbtn.setImageResource(img_id);
		}
		
	}
	
	/**
	 * Rescue answers the question at once with its first correct answer (code 7) and stops speech
	 * and the answer timers. Time adds prop_add_time in onTimer, and attack multiplies the exp in
	 * answerCorrect; all three show a using-card image.
	 */
	public void useProp() {
		use_prop = true;
		prop_times--;
		if(Prop.getSelectInfo().ability == Prop.Ability_Rescue) {
			int index = now_topic_sn-1;
			answerCorrect(topics.get(index).correct.get(0), null, 7, 2);
			use_prop = false;
			mTts.stopTts();
			timer_1.stop();
			timer_2.stop();
			timer_Hint.stop();
			timer_TTS.stop();
		}
		if(Prop.getSelectInfo().ability == Prop.Ability_Attack) {
			card_using.setImageResource(R.drawable.pic_using_attack);
		}
		if(Prop.getSelectInfo().ability == Prop.Ability_Time) {
			card_using.setImageResource(R.drawable.pic_using_time);
		}
		card_using.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Does nothing once every question has been shown.
	 */
	public void setTopic() {
		setgame_process();
		use_prop = false;
		answer_step = Timer_FIRST; // 第一次沒看提示作答

		if(now_topic_sn < topics.size()) {
			String Topic_content = topics.get(now_topic_sn).title;
			topic_tv.setText(Topic_content);
			int topic_sn_number = now_topic_sn + 1;
			topic_sn_tv.setText("第" + topic_sn_number + "題");
			time_tv.setText(String.valueOf(answer_time));
			if(topics.get(now_topic_sn).provider > 1) {
				resource_tv.setText(topics.get(now_topic_sn).source);
			} else {
				resource_tv.setText("");
			}
			
			ArrayList<String> answers = new ArrayList<String>();
			ArrayList<String> answerCorrect = topics.get(now_topic_sn).correct;
			ArrayList<String> answerWrong = topics.get(now_topic_sn).wrong;
			
			// Pads the question's own wrong list with empty strings up to three entries, so the
			// four choices can always be filled.
			for(int i=answerWrong.size(); i<3; i++) {
				answerWrong.add("");
			}
			
			Collections.shuffle(answerWrong);
			answers.add(answerCorrect.get(0));
			answers.add(answerWrong.get(0));
			answers.add(answerWrong.get(1));
			answers.add(answerWrong.get(2));
			// 答案亂數排序
			Collections.shuffle(answers);
			
			hint1.setText(answers.get(0));
			hint2.setText(answers.get(1));
			hint3.setText(answers.get(2));
			hint4.setText(answers.get(3));
			final_show_answer.setText(answerCorrect.get(0));
	
			// The length hint spans the shortest to longest choice, e.g. lengths 2, 3, 3, 4 give a
			// 2~4 hint; an empty padded choice makes the minimum 0.
			ArrayList<Integer> answer_length = new ArrayList<Integer>();
			answer_length.add(answers.get(0).length());
			answer_length.add(answers.get(1).length());
			answer_length.add(answers.get(2).length());
			answer_length.add(answers.get(3).length());
	
			Collections.sort(answer_length);
			String hint_str = "";
			if (answer_length.get(0) != answer_length.get(3)) {
				hint_str = "請回答"+String.valueOf(answer_length.get(0))+"~"+String.valueOf(answer_length.get(3))+"個字";
			} else {
				hint_str = "請回答"+String.valueOf(answer_length.get(0))+"個字";
			}
			correct_answer_tv.setText(hint_str);
			// The spoken copy reads ~ and the digit 2 as words, while the screen keeps the digits.
			hint_str = hint_str.replaceAll("~", "到").replaceAll("2", "兩");
			tts(Topic_content+","+hint_str);
			// Advanced after use, so from here on the shown question is at now_topic_sn - 1.
			now_topic_sn++;
		}
	}
	
	/**
	 * View state for a fresh first attempt: mic enabled and pulsing, overlays and result marks
	 * hidden.
	 */
	public void resetAnswerView() {
		StartGameBlind.setVisibility(RelativeLayout.GONE);
		correct_answer_tv.setVisibility(View.VISIBLE);
		correct_iv.setVisibility(View.GONE);
		wrong_iv.setVisibility(View.GONE);
		hint_ll.setVisibility(View.GONE);
		volumeimg.setVisibility(View.VISIBLE);
		EndTopicBlind.setVisibility(RelativeLayout.GONE);
		PauseBlind.setVisibility(RelativeLayout.GONE);
		final_show_answer.setVisibility(View.GONE);
		mic.setEnabled(true);
		micHighline.start();
		card_using.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the correct mark briefly with an optional sound; each play makes its own player, which
	 * releaseWhenDone frees.
	 */
	public void correct_view_sec() {
		
		correct_answer_tv.setVisibility(View.VISIBLE);
		correct_iv.setVisibility(View.VISIBLE);
		wrong_iv.setVisibility(View.GONE);
		hint_ll.setVisibility(View.GONE);
		volumeimg.setVisibility(View.GONE);
		EndTopicBlind.setVisibility(RelativeLayout.GONE);
		PauseBlind.setVisibility(RelativeLayout.GONE);
		final_show_answer.setVisibility(View.GONE);
		mic.setEnabled(false);
		if(CONFIG.sound_effect) {
			MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.correct_answer);
			mp.setOnCompletionListener(releaseWhenDone);
			mp.start();
		}
	}
	
	/**
	 * Correct result with the end-of-question panel, which holds the next button and countdown.
	 */
	public void correct_view() {
		correct_answer_tv.setVisibility(View.VISIBLE);
		correct_iv.setVisibility(View.VISIBLE);
		wrong_iv.setVisibility(View.GONE);
		hint_ll.setVisibility(View.GONE);
		volumeimg.setVisibility(View.GONE);
		EndTopicBlind.setVisibility(RelativeLayout.VISIBLE);
		PauseBlind.setVisibility(RelativeLayout.GONE);
		final_show_answer.setVisibility(View.GONE);
		mic.setEnabled(false);
	}
	
	public void wrong_view_sec() {
		correct_answer_tv.setVisibility(View.GONE);
		correct_iv.setVisibility(View.GONE);
		wrong_iv.setVisibility(View.VISIBLE);
		hint_ll.setVisibility(View.GONE);
		volumeimg.setVisibility(View.GONE);
		EndTopicBlind.setVisibility(RelativeLayout.GONE);
		PauseBlind.setVisibility(RelativeLayout.GONE);
		final_show_answer.setVisibility(View.GONE);
		mic.setEnabled(false);
		if(CONFIG.sound_effect) {
			MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.wrong_answer);
			mp.setOnCompletionListener(releaseWhenDone);
			mp.start();
		}
	}

	/**
	 * After a second miss: the answer and the end-of-question panel are shown, and the mic is off.
	 */
	public void next_view() {
		correct_answer_tv.setVisibility(View.GONE);
		correct_iv.setVisibility(View.GONE);
		wrong_iv.setVisibility(View.GONE);
		hint_ll.setVisibility(View.GONE);
		volumeimg.setVisibility(View.GONE);
		EndTopicBlind.setVisibility(RelativeLayout.VISIBLE);
		PauseBlind.setVisibility(RelativeLayout.GONE);
		final_show_answer.setVisibility(View.VISIBLE);
		mic.setEnabled(false);
	}

	/**
	 * Second attempt: the four choices are visible and the mic is enabled again.
	 */
	public void hint_view() {
		correct_answer_tv.setVisibility(View.GONE);
		correct_iv.setVisibility(View.GONE);
		wrong_iv.setVisibility(View.GONE);
		hint_ll.setVisibility(View.VISIBLE);
		volumeimg.setVisibility(View.GONE);
		PauseBlind.setVisibility(RelativeLayout.GONE);
		final_show_answer.setVisibility(View.GONE);
		mic.setEnabled(true);
		micHighline.start();
		
	}

	public void show_answer_view() {
		correct_answer_tv.setVisibility(View.GONE);
		correct_iv.setVisibility(View.GONE);
		wrong_iv.setVisibility(View.GONE);
		hint_ll.setVisibility(View.GONE);
		volumeimg.setVisibility(View.GONE);
		EndTopicBlind.setVisibility(RelativeLayout.GONE);
		PauseBlind.setVisibility(RelativeLayout.GONE);
		final_show_answer.setVisibility(View.VISIBLE);
		mic.setEnabled(false);
	}
	
	public void recording_view() {
		StartGameBlind.setVisibility(RelativeLayout.GONE);
		correct_answer_tv.setVisibility(View.GONE);
		correct_iv.setVisibility(View.GONE);
		wrong_iv.setVisibility(View.GONE);
		hint_ll.setVisibility(View.GONE);
		volumeimg.setVisibility(View.VISIBLE);
		EndTopicBlind.setVisibility(RelativeLayout.GONE);
		PauseBlind.setVisibility(RelativeLayout.GONE);
		final_show_answer.setVisibility(View.GONE);
		mic.setEnabled(false);
	}

	/**
	 * Choices hidden after hint_show_time; the mic stays enabled for the rest of the second
	 * attempt.
	 */
	public void hint_hide_view() {
		StartGameBlind.setVisibility(RelativeLayout.GONE);
		correct_answer_tv.setVisibility(View.GONE);
		correct_iv.setVisibility(View.GONE);
		wrong_iv.setVisibility(View.GONE);
		hint_ll.setVisibility(View.GONE);
		volumeimg.setVisibility(View.VISIBLE);
		EndTopicBlind.setVisibility(RelativeLayout.GONE);
		PauseBlind.setVisibility(RelativeLayout.GONE);
		final_show_answer.setVisibility(View.GONE);
		mic.setEnabled(true);
	}
	
	/**
	 * First-attempt answers earn thisStage.scope_1 and second-attempt answers earn scope_2, each
	 * multiplied by the prop's frequency when an attack prop is active, e.g. 15 * 3 = 45. After
	 * one second it shows either the result screen or the next-question panel, loading the next
	 * recognizer task and starting the countdown.
	 */
	public void answerCorrect(String answer, short[] buffer, int state, int SpeakerAttribute) {
		stopAllTimer();
		success_qa_number++;
		if (answer_step == Timer_FIRST) {
			int this_exp = 0;
			if (use_prop && Prop.getSelectInfo().ability == Prop.Ability_Attack) {
				this_exp = thisStage.scope_1 * Prop.getSelectInfo().frequency;
			} else {
				this_exp = thisStage.scope_1;
			}
			exp+=this_exp;
		} else {
			int this_exp = 0;
			if (use_prop && Prop.getSelectInfo().ability == Prop.Ability_Attack) {
				this_exp = thisStage.scope_2 * Prop.getSelectInfo().frequency; 
			} else {
				this_exp = thisStage.scope_2;
			}
			exp+=this_exp;
		}
		// 答對
		upload_file(buffer, answer_step-1000, state, SpeakerAttribute);
		
		use_prop = false;
		correct_answer_tv.setText(answer);
		correct_view_sec();

		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (now_topic_sn >= topics.size()) {
					// 通過
					gameover();
				} else {
					correct_view();
					prepareGame();
					timer_nextqa.start();
				}
			}
		}, 1000);
	}

	/**
	 * Uploads before changing answer_step, so the step sent is the attempt that failed. A first
	 * miss switches to the second attempt and shows the choices after one second. A second miss
	 * shows the wrong mark, then the answer after one second, then either the result screen after
	 * one more second or the next-question panel after two.
	 */
	public void answerWrong(final short[] buffer, int state, int SpeakerAttribute) {
		upload_file(buffer, answer_step-1000, state, SpeakerAttribute);
		if (answer_step == Timer_FIRST) {
			stopAllTimer();
			use_prop = false;
			answer_step = Timer_SECOND;
			wrong_view_sec();
			// 跳轉看提示作答畫面
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					change_hint_view();
				}
			}, 1000);

		} else {
			use_prop = false;
			stopAllTimer();
			wrong_view_sec();
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (now_topic_sn >= topics.size()) {
						show_answer_view();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								gameover();
							}
						}, 1000);
					} else {
						show_answer_view();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								next_view();
								prepareGame();
								timer_nextqa.start();
							}
						}, 2000);
					}
				}
			}, 1000);
			
		}
	}
	
	/**
	 * On first use a hint overlay appears; tapping it clears the stored flag and calls this method
	 * again, which then starts the hint and second-answer timers together.
	 */
	public void change_hint_view() {
		// hint injection & timer
		if (CONFIG.needhint_2) {
			hint_view();
			RelativeLayout Hint2Blind = (RelativeLayout) findViewById(R.id.Hint2Blind);
			Hint2Blind.setVisibility(RelativeLayout.VISIBLE);
			Hint2Blind.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					config.setNeedhint_2(false);
					v.setVisibility(View.GONE);
					change_hint_view();
				}
			});
		} else {
			hint_view();
			timer_Hint.start();
			timer_2.start();
		}
	}
	
	
	/**
	 * Waits one more second before opening the result screen; its return is handled in
	 * onActivityResult.
	 */
	public void gameover() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(QuizActivity.this, GameOverActivity.class);
				i.putExtra("stage", stage);
				i.putExtra("level", level);
				i.putExtra("QaCount", topics.size());
				i.putExtra("success", success_qa_number);
				i.putExtra("exp", exp);
				startActivityForResult(i, 1);
			}
		}, 1000);
		
	}

	/**
	 * QUEUE_FLUSH drops any speech still playing. timer_TTS starts alongside as the fallback for a
	 * missing finish callback.
	 */
	public void tts(String text) {
		// 參數設定
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "TTS_Finished_Message_ID");

		mTts.uTTS.speak(text, TextToSpeech.QUEUE_FLUSH,
					params);
		timer_TTS.start();
	}

	/**
	 * Sets pause before stopping speech, so the TTS finish callback sees it and only pauses
	 * timer_TTS.
	 */
	public void gamePause(int type) {
		pause = true;
		mTts.stopTts();
		pauseAllTimer();
		micHighline.stop();
		switch(type) {
		case Pause_pause:
			PauseBlind.setVisibility(RelativeLayout.VISIBLE);
			PauseBlind.setOnClickListener(this);
        	
        	ImageButton btn_pause_continue = (ImageButton) findViewById(R.id.btn_pause_continue);
        	ImageButton btn_pause_restart = (ImageButton) findViewById(R.id.btn_pause_restart);
        	ImageButton btn_pause_home = (ImageButton) findViewById(R.id.btn_pause_home);
        	btn_pause_continue.setOnClickListener(this);
        	btn_pause_restart.setOnClickListener(this);
        	btn_pause_home.setOnClickListener(this);
			break;
		}
	}
	
	/**
	 * Speech was stopped when pausing, so a read-aloud that was still running is not replayed: the
	 * first answer timer starts instead.
	 */
	public void gameResume() {
		PauseBlind.setVisibility(RelativeLayout.GONE);
		timer_1.resume();
		timer_2.resume();
		timer_Hint.resume();
		timer_nextqa.resume();
		
		if(timer_TTS.isRunning()) {
			timer_TTS.stop();
			timer_1.start();
		}
		micHighline.start();
		pause = false;
		
	}
	
	/**
	 * stop is used when a phase ends; pauseAllTimer below keeps the elapsed time so the phase can
	 * resume.
	 */
	public void stopAllTimer() {
		timer_1.stop();
		timer_2.stop();
		timer_Hint.stop();
		timer_nextqa.stop();
		timer_TTS.stop();
	}
	
	public void pauseAllTimer() {
		timer_1.pause();
		timer_2.pause();
		timer_Hint.pause();
		timer_nextqa.pause();
		timer_TTS.pause();
	}

	
	/**
	 * Shows the summed percentage and enables start only when it equals exactly 100.
	 */
	public void prepare_process() {
		start_loading_msg.setText("準備題目中(" + (question_prepare_process_number+question_prepare_loadtask_number) + "%)");
		if(question_prepare_process_number+question_prepare_loadtask_number == 100) {
			Log.e("shiaukai", "start_play enable");
			start_play.setEnabled(true);
			start_loading_msg_ll.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Flips the stored sound setting; the label shows the new state.
	 */
	public void soundToggle() {
		boolean onoff;
		if(CONFIG.sound_effect) {
			setting_sound_tv.setText("off");
			onoff = false;
		} else {
			setting_sound_tv.setText("on");
			onoff = true;
		}
		config.setSound(onoff);
	}

	public void initSoundToggle() {
		if(CONFIG.sound_effect) {
			setting_sound_tv.setText("on");
		} else {
			setting_sound_tv.setText("off");
		}
	}
	/**
	 * Tags start as Integer 0; select_popup_checkbox and report_check compare their string forms,
	 * so 0 and "0" are treated alike.
	 */
	public void initReport()
	{
		report_popup_topic_item_checkbox.setTag(0);
		report_popup_answer_item_checkbox.setTag(0);
		report_popup_topic_item_checkbox.setBackgroundResource(R.drawable.setting_item_checkbox);
		report_popup_answer_item_checkbox.setBackgroundResource(R.drawable.setting_item_checkbox);
		((EditText)findViewById(R.id.quiz_popup_report_content)).setText("");
	}

	public void select_popup_checkbox(View v)
	{
		// A null or non-"1" tag counts as unchecked, so the first tap always checks the box.
		if(v.getTag()!=null && v.getTag().toString().equals("1")) {
			v.setBackgroundResource(R.drawable.setting_item_checkbox);
			v.setTag("0");
		} else {
			v.setBackgroundResource(R.drawable.setting_item_checkbox_select);
			v.setTag("1");
		}
	}

	/**
	 * Returns null when neither box is checked and the text is empty, which report_submit treats
	 * as an incomplete report.
	 */
	public Bundle report_check()
	{
		View setting_popup_topic_item_checkbox = findViewById(R.id.report_popup_topic_item_checkbox);
		View setting_popup_answer_item_checkbox = findViewById(R.id.report_popup_answer_item_checkbox);
		EditText quiz_popup_report_content = (EditText)findViewById(R.id.quiz_popup_report_content);
		String topic_err = setting_popup_topic_item_checkbox.getTag().toString();
		String answer_err = setting_popup_answer_item_checkbox.getTag().toString();
		String content = quiz_popup_report_content.getText().toString();
		Bundle data = null;
		if(topic_err.equals("0") && answer_err.equals("0") && content.isEmpty()) {
			// 未勾選也未填寫內容，不回報
		} else {
			data = new Bundle();
			data.putString("topic_err",topic_err);
			data.putString("answer_err",answer_err);
			data.putString("content",content);
		}
		return data;
	}
	// 回報
	public void report_submit()
	{
		Bundle data = report_check();
		if(data!=null) {
			// The report uses its own Remote and listener, so its result never reaches this
			// activity's onRemoteDownloadProcess; a toast appears only on SUCCESS_STATE.
			Remote remote = new Remote();
			remote.setRemoteListener(new Remote.OnRemoteListener() {
				
				@Override
				public void onRemoteDownloadProcess(int remoteid, int state,
						String result, int method, String filepath, int process) {
					// state 6: 送出完成
					if(state==Remote.SUCCESS_STATE)
						Toast.makeText(getApplicationContext(),"您的問題已送出",Toast.LENGTH_SHORT).show();
				}
			});
			String url = CONFIG.remoteAPIUrl + "report";
			// The report concerns the question currently on screen, at now_topic_sn - 1.
			int index = now_topic_sn-1;
			
			String params ="topic_err=" + data.getString("topic_err") + 
					"&answer_err=" + data.getString("answer_err") +
					"&content=" + Uri.encode(data.getString("content")) + 
					"&question_sn=" + topics.get(index).sn + 
					"&user_sn=" + UserInfo.getRemoteID();

			remote.post(5002,url,params,false,false);
		} else {
			Toast.makeText(this,"尚未填寫完成。",Toast.LENGTH_SHORT).show();
		}
	}
}
