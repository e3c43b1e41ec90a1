/*
 * Shows the outcome of one quiz round from the intent extras stage, level, QaCount (questions
 * asked), success (correct answers) and exp. On creation it adds exp to the user's total and
 * records the question and correct counts. It marks the stage and level as passed only when every
 * question was answered correctly. The again button restarts QuizActivity for the same stage and
 * level, and whatever that activity returns closes this screen. The home button returns RESULT_OK
 * and closes it.
 */
package itri.icl.quiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import itri.icl.quiz.tool.Prop;
import itri.icl.quiz.tool.Stage;
import itri.icl.quiz.tool.UserInfo;

public class GameOverActivity extends Activity implements View.OnClickListener{
	int stage, level, QaCount, success, exp;
	TextView gameover_name, gameover_card_name, gameover_fail, gameover_success, gameover_msg, gameover_exp;
	ImageView gameover_card,gameover_again_image, gameover_gj_image;
	Button gameover_again, gameover_home;
	UserInfo userinfo;
	
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_game_over);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActionBar().hide();
		// API 12 to 18 use the older flag call. API 19 and up hide the navigation bar with sticky
		// immersive mode, so the bar hides again after a swipe.
		if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
		// Missing extras default to 0, so a screen opened without extras reports 0 of 0, which the
		// equality check below treats as a perfect round.
		stage = getIntent().getIntExtra("stage", 0);
		level = getIntent().getIntExtra("level",0);
		QaCount = getIntent().getIntExtra("QaCount", 0);
		success = getIntent().getIntExtra("success",0);
		exp = getIntent().getIntExtra("exp",0);
		UserInfo userinfo = new UserInfo(this);
		Stage stageObj = new Stage(this);
		// Exp is added before the labels are filled, so the experience label below already
		// includes this round's points.
		userinfo.addExp(exp);
		
        gameover_again = (Button) findViewById(R.id.gameover_again);
        gameover_home = (Button) findViewById(R.id.gameover_home);
        gameover_again.setOnClickListener(this);
        gameover_home.setOnClickListener(this);
        gameover_card = (ImageView) findViewById(R.id.gameover_card);
        gameover_name = (TextView) findViewById(R.id.gameover_name);
        gameover_card_name = (TextView) findViewById(R.id.gameover_card_name);
        gameover_fail = (TextView) findViewById(R.id.gameover_fail);
        gameover_success = (TextView) findViewById(R.id.gameover_success);
        gameover_msg = (TextView) findViewById(R.id.gameover_msg);
        gameover_exp = (TextView) findViewById(R.id.gameover_exp);
        gameover_again_image = (ImageView) findViewById(R.id.gameover_again_image);
        gameover_gj_image = (ImageView) findViewById(R.id.gameover_gj_image);
        
        gameover_card.setImageResource(Prop.getSelectInfo().img);
        gameover_name.setText(UserInfo.getName());
        gameover_card_name.setText(Prop.getSelectInfo().name);
        gameover_exp.setText("經驗值 " + UserInfo.getExp() );
        
        // Only an exact match counts as perfect. 5 asked and 5 correct shows the success views and
        // records the stage; 5 asked and 3 correct shows the retry image and a message built from
        // 5 and 3.
        if(QaCount == success){
        	gameover_fail.setVisibility(View.GONE);
        	gameover_success.setVisibility(View.VISIBLE);
        	gameover_gj_image.setVisibility(View.VISIBLE);
        	gameover_again_image.setVisibility(View.GONE);
        	gameover_msg.setText("完全正確");
        	stageObj.addStageSuccess(stage, level);
        }else{
        	gameover_fail.setVisibility(View.VISIBLE);
        	gameover_success.setVisibility(View.GONE);
        	gameover_gj_image.setVisibility(View.GONE);
        	gameover_again_image.setVisibility(View.VISIBLE);
        	gameover_msg.setText("闖關題數" + QaCount + "題，答對" + success + "題");
        }
        userinfo.addQaCount(QaCount);
        userinfo.addQaSuccess(success);
	}
	

	@Override
	public void onClick(View v) {
		switch( v.getId() ){
		case R.id.gameover_again:
			Intent i_again = new Intent(GameOverActivity.this,  QuizActivity.class);
			i_again.putExtra("stage", stage);
			i_again.putExtra("level", level);
			// Uses request code 3. onActivityResult finishes this activity for any result, so
			// returning from the new round does not land back on this screen.
			startActivityForResult(i_again,3);
			break;
		
		case R.id.gameover_home:
			setResult(RESULT_OK);
			finish();
			break;
		}
		
	}
	
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}
	
	/**
	 * FLAG_ACTIVITY_NO_HISTORY keeps HomeActivity out of the back stack once the user leaves it.
	 */
	public void goHome(){
		Intent i = new Intent(GameOverActivity.this,  HomeActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivityForResult(i,1);
	}

	
	
}
