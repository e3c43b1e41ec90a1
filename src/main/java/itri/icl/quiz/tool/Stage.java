/*
 * Builds the settings for one quiz stage and level and keeps a per-stage, per-level success
 * counter in GameData. getStageInfo picks backgrounds, labels, two score values, two time values,
 * the question count and the successes needed from fixed tables, reads the stored counter, and
 * returns all of it in one OneStage. addStageSuccess increments that same counter, so the next
 * getStageInfo call reflects it.
 */
package itri.icl.quiz.tool;

import android.content.Context;

import itri.icl.quiz.R;
import itri.icl.quiz.struct.OneStage;

public class Stage {
	
	static final String TAG = "stage";
	
	/**
	 * Question counts and success thresholds per level; levels 1 and 2 use 5, level 3 uses 6.
	 */
	static final int level1_qacount = 5;
	static final int level1_lock = 5;
	static final int level2_qacount = 5;
	static final int level2_lock = 5;
	static final int level3_qacount = 6;
	static final int level3_lock = 6;
	
	GameData gamedata;
	
	public Stage(Context context) {
		gamedata = new GameData(context,TAG);
	}

	/**
	 * Stage 1 and stage 2 each have their own tables; any other stage leaves every value at its
	 * zero or empty default, though the stored counter is still read.
	 */
	public OneStage getStageInfo(int stage,int level) {
		int BG = 0;
		int startBG = 0;
		int qa_count=0;
		int needsuccess=0;
		String stageString="";
		String levelString="";
		int scope_1 = 0;
		int scope_2 = 0;
		int time_1 = 0;
		int time_2 = 0;
		
		if(stage ==1)  
		{			
			// Any level other than 1 or 2, including 0 or 4, takes the level 3 values.
			switch(level)
			{
			case 1:
				BG = R.drawable.bg_qa_scienece_1;
				startBG = R.drawable.bg_start_science_1;
				qa_count = level1_qacount;
				needsuccess = level1_lock;
				stageString = "自然科";
				levelString = "初階";
				scope_1 = 15;
				scope_2 = 5;
				time_1 = 10;
				time_2 = 8;
				break;
			case 2:				
				BG = R.drawable.bg_qa_scienece_2;	
				startBG = R.drawable.bg_start_science_2;
				qa_count = level2_qacount;
				needsuccess = level2_lock;
				stageString = "自然科";
				levelString = "進階";
				scope_1 = 25;
				scope_2 = 10;
				time_1 = 8;
				time_2 = 6;				
				break;
			default:
				BG = R.drawable.bg_qa_scienece_3;
				startBG = R.drawable.bg_start_science_3;
				qa_count = level3_qacount;
				needsuccess = level3_lock;
				stageString = "自然科";
				levelString = "高階";
				scope_1 = 50;
				scope_2 = 15;
				time_1 = 8;
				time_2 = 6;	
				break;
			}
		} 
		
		if (stage ==2)
		{
			switch(level)
			{
			case 1:
				BG = R.drawable.bg_qa_sociology_1;	
				startBG = R.drawable.bg_start_sociology_1;
				qa_count = level1_qacount;
				needsuccess = level1_lock;
				stageString = "社會科";
				levelString = "初階";
				scope_1 = 15;
				scope_2 = 5;
				time_1 = 10;
				time_2 = 8;
				break;
			case 2:
				BG = R.drawable.bg_qa_sociology_2;	
				startBG = R.drawable.bg_start_sociology_2;
				qa_count = level2_qacount;
				needsuccess = level2_lock;
				stageString = "社會科";
				levelString = "進階";
				scope_1 = 25;
				scope_2 = 10;
				time_1 = 8;
				time_2 = 6;				
				break;
			default:
				BG = R.drawable.bg_qa_sociology_3;
				startBG = R.drawable.bg_start_sociology_3;
				qa_count = level3_qacount;
				needsuccess = level3_lock;
				stageString = "社會科";
				levelString = "高階";
				scope_1 = 50;
				scope_2 = 15;
				time_1 = 8;
				time_2 = 6;	
				break;
			}
		}	
		
		// The key joins stage and level with a dash, e.g. stage 2 level 1 reads "2-1"; 0 is passed
		// as the default for a key never saved.
		int success = gamedata.getInt(""+stage+"-"+level,0);
		return new OneStage(stageString,levelString,startBG,BG,scope_1,scope_2,time_1,time_2,qa_count,needsuccess,success);
	}

	public void addStageSuccess(int stage, int level){
		int success = gamedata.getInt(""+stage+"-"+level,0);
		success ++;
		// Saving under the same key that getStageInfo reads keeps the two in step.
		gamedata.save(""+stage+"-"+level, success);
	}
	
}
