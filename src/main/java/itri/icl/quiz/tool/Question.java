/*
 * Runs one quiz round. getQuestions() posts for the id list of a stage and level. The success
 * handler drops ids already marked as seen in a per-stage, per-level history string, shuffles the
 * rest and requests the JSON and zip asset for each of the first qacount ids. Every parsed
 * question bumps question_check and every finished unzip bumps builddata_check.
 * getQuestionComplete() reports progress and passes the topics on once both counts reach qacount.
 * Remote results are told apart by the product remoteid*state, and the listener must be set before
 * getQuestions() because every callback path calls it directly.
 */
package itri.icl.quiz.tool;

import android.content.Context;

import itri.icl.quiz.CONFIG;
import itri.icl.quiz.struct.Topic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Question implements Remote.OnRemoteListener, Ziper.OnZiperListener
{
		
	// network
	private Remote		remote;
	Ziper ziper;
	
	// 網路命令
	private static final int GET_QUESTIONS_COUNT = 513;	
	/**
	 * These command ids are multiplied by Remote state codes in the switch, so the products must
	 * stay distinct or the duplicate case labels will not compile.
	 */
	private static final int GET_QUESTION = 514;
	private static final int GET_BuildData = 515;
	
	// 獲取題庫數量
	int stage;
	int level;
	
	/**
	 * Counts of parsed questions and finished unzips for the current round; both must reach
	 * qacount.
	 */
	private int question_check,builddata_check;
	
	private int	qacount;	// 題目提取數
	
	// 題目資訊
	ArrayList<Topic> topics;
	
	// 回傳通知
	public interface OnQuestionListener
	{
		void onQuestionsProcess(int percent);
		void onQuestions(ArrayList<Topic> topics);
		void onQuestionsErr(int stage,String msg);	
	}
		
	// 回傳物件
	OnQuestionListener onQuestionListener;
	GameData gamedata;
	
	public Question(Context context)
	{
		// 下載控制
		remote = new Remote();
		// 設定下載監聽
		remote.setRemoteListener(this);
		
		ziper = new Ziper();
		ziper.setZiperListener(this);
		
		gamedata = new GameData(context, "question");
	}
	
	public void setQuestionListener(OnQuestionListener _OnQuestionListener)
	{
		onQuestionListener = _OnQuestionListener;
	}
	
	/**
	 * 獲取題目
	 */
	public void getQuestions(int stage,int level,int qacount)
	{	
		// 清空資訊
		topics = new ArrayList<Topic>();
		// 參數
		question_check = 0;
		// Reset here so counts from an earlier round do not add to this one.
		builddata_check = 0;
		
		this.qacount = qacount;
		this.stage = stage;
		this.level = level;
		
		String url = CONFIG.remoteAPIUrl + "getQuestion";
		String params = "stage=" + stage + "&level=" + level + "&login_sn=" +UserInfo.getLoginID();
		
		// The reply arrives in the SUCCESS_STATE * GET_QUESTIONS_COUNT branch.
		remote.post(GET_QUESTIONS_COUNT, url, params, false,false);
	}
	
	/*
	 * 下載過程說明，switch 的值 = 下載狀態 * 網路命令
	 * */
	public void	onRemoteDownloadProcess(int remoteid,int state,String result,int method,String filepath,int process) 
	{
		switch( remoteid*state )
		{
			// 其他進度狀態不處理
			case Remote.START_LINK_STATE * GET_QUESTIONS_COUNT:
			case Remote.START_LINK_STATE * GET_QUESTION:
			case Remote.START_LINK_STATE * GET_BuildData:
			case Remote.Downloading_STATE * GET_QUESTIONS_COUNT:
			case Remote.Downloading_STATE * GET_QUESTION:
			case Remote.Downloading_STATE * GET_BuildData:
				break;
				
			// 下載完畢
			case Remote.SUCCESS_STATE * GET_QUESTIONS_COUNT:				
				// 轉成arraylist
				String[] questionsStringAry = result.split("o");
				// The reply is split on the letter "o" into question ids, kept in server order as
				// questions_ori so history positions line up with them.
				ArrayList<String> questions_ori = new ArrayList<String>();
				for(int i=0;i<questionsStringAry.length;i++)
				{
					questions_ori.add(questionsStringAry[i]);
				}
							
				//1 copy　亂數洗牌到question
				ArrayList<String> questions = new ArrayList<String>();
				// Collections.copy needs a destination at least as long as the source, so nulls
				// are added first to size the list.
				Collections.addAll(questions, new String[questions_ori.size() ]);
				Collections.copy(questions, questions_ori);
				char[] qahistory = getQaHistory(questions_ori.size());
				for(int i = 0; i<questions_ori.size();i++){
					if( (""+qahistory[i]).equals("1") ){					
						// Removes by value, so seen ids leave the copy while questions_ori keeps
						// its indexes for the history.
						questions.remove(questions.indexOf(questions_ori.get(i)));
					}
				}			
				
				long seed = System.nanoTime();
				Collections.shuffle(questions,new Random(seed) );
				
				// 從隨機排好的題庫裡抽取未看過的題目
				ArrayList<String> select_questions = new ArrayList<String>();
				// Each chosen id starts two requests, one for the question JSON and one for its
				// zip asset; both must finish before onQuestions fires.
				for(int i=0;i<qacount;i++)
				{
					String index = questions.get(i);
					select_questions.add(index);
					
					String url = CONFIG.remoteAPIUrl + "getQuestionInfo/" + questions.get(i);
					remote.get(GET_QUESTION, url, "", false,false);
					
					url = CONFIG.remoteDownloadUrl + "/buildData/quiz_" + questions.get(i) +".zip";
					remote.get(GET_BuildData, url, "", true,false);
					
					// 修改題目歷史紀錄
					int thisOriKey = questions_ori.indexOf(index);
					qahistory[thisOriKey] = "1".toCharArray()[0];
				}
				// Saved once, when the requests have only been started, so chosen questions count
				// as seen even if their downloads later fail.
				saveQaHistory(qahistory);
				
				break;
			case Remote.SUCCESS_STATE * GET_QUESTION:				
				try {
					JSONObject q = new JSONObject(result);
					
					int sn =q.getInt("sn");
					String title =q.getString("topic");
					
					ArrayList<String> correct = new ArrayList<String>();
					// Answers are semicolon-separated, so "A;B" becomes the list [A, B].
					String[] correct_ary = q.getString("answer").split(";");
					Collections.addAll(correct, correct_ary);
					
					ArrayList<String> wrong = new ArrayList<String>();
					String[] wrong_ary = q.getString("wrong_answer").split(";");
					Collections.addAll(wrong, wrong_ary);
					
					int provider =q.getInt("provider");
					String source =q.getString("source");
									
					Topic topic = new Topic(sn,title,correct,wrong,provider,source);
					// Topics are appended in the order the responses are handled, not in the order
					// they were chosen.
					topics.add(topic);
					
					question_check++;
					getQuestionComplete();
					
				} catch (JSONException e) {
					e.printStackTrace();
					getQuestionErr( remoteid * state );
				}
				
				break;
			case Remote.SUCCESS_STATE * GET_BuildData:	
				// 取得資料夾路徑
				String fileName = filepath.substring(filepath.lastIndexOf("/")+1);
				String path =  filepath.substring(0,filepath.lastIndexOf("/")+1);
				String folder =fileName.substring(0,fileName.lastIndexOf("."));
				ziper.unzip(filepath, path + folder + "/");
				
				break;

			default:
				// Any other state and command product, including failure states, is reported as an
				// error with that product.
				getQuestionErr( remoteid * state );
				break;
		}
	}
	
	@Override
	// 解壓縮進度
	public void onZiperProcess(int state, String file, int filecount)
	{
		// Only StateFinish moves the round forward; other unzip states are ignored.
		switch( state )
		{
			// 成功
			case Ziper.StateFinish:
				// Each finished unzip counts toward the builddata half.
				builddata_check++;
				getQuestionComplete();				
				break;
								
			default:
				break;	
		}
	}

	/**
	 * 題目獲取成功
	 */
	public void	getQuestionComplete()
	{
		// Integer percent over 2*qacount steps; with qacount 5, three questions and two unzips
		// give 5*100/10 = 50.
		onQuestionListener.onQuestionsProcess( (question_check+builddata_check) *100/ (qacount*2) );
		if(question_check == qacount && builddata_check == qacount)
		{
			// 回傳資料
			onQuestionListener.onQuestions(topics);
		}


	}
	
	/**
	 * 題目獲取失敗
	 */
	public void getQuestionErr(int stage)
	{
		// Only the two BuildData failures get a message; other codes are passed on with an empty
		// string.
		String msg = "";
		switch(stage)
		{
			case (Remote.URL_ERROR_STATE * GET_BuildData):
				msg = "url error stage";
				break;
			case (Remote.CONNECT_FAIL_STATE * GET_BuildData):
				msg = "connect fail stage";
				break;
		}
		// 回傳資料
		onQuestionListener.onQuestionsErr(stage,msg);
	}	
	
	/**
	 * 字串拆解壓縮
	 * @param zippedText 壓縮字串
	 * @return 拆解後字串
	 */
	public static String unzipString(String zippedText) {
		String unzipped = null;
		try {
			// ISO-8859-1 maps each char 0–255 to one byte, and a trailing zero byte is added
			// before inflating byte by byte; on IOException the method returns null.
			byte[] zbytes = zippedText.getBytes("ISO-8859-1");
			byte[] input = new byte[zbytes.length + 1];
			System.arraycopy(zbytes, 0, input, 0, zbytes.length);
			input[zbytes.length] = 0; // terminating 0 byte

			ByteArrayInputStream bin = new ByteArrayInputStream(input);
			InflaterInputStream in = new InflaterInputStream(bin);
			ByteArrayOutputStream bout = new ByteArrayOutputStream(512);

			while (true) {
				int b = in.read();
				if (b == -1) {
					break;
				}
				bout.write(b);
			}

			in.close();
			bout.close();
			unzipped = bout.toString();
		} catch (IOException e) {
		}
		return unzipped;
	}
	
	/**
	 * 取得問答題歷史紀錄
	 * @return
	 */
	public char[] getQaHistory(int getQaLength){
		// Stored per stage and level with one char per server id position, where '1' marks a
		// question already shown; an empty string means no history yet.
		String historyStr = gamedata.getString("qa_history_" + stage + "_" + level ,"");
		char[] c;
		boolean reset = true;
		// 新增
		if(historyStr.equals("")){
			// Fresh history with every question unseen; reset is cleared because there is nothing
			// to restore.
			c = new char[getQaLength];
			Arrays.fill(c,"0".toCharArray()[0]);
			reset = false;
		}else{
			//如果未看過的題目不超過20%  則重置還原歷史紀錄
			c = historyStr.toCharArray();
			int notuseq =0;
			for(int i =0; i<c.length;i++){			
				if(c[i] == "0".toCharArray()[0]){
					notuseq++;
					// Reset stays true unless more than 20% are unseen and at least qacount are;
					// with 10 entries and qacount 2, 3 zeros keep the history and 2 zeros reset it.
					if(notuseq > historyStr.length()*0.2 && notuseq >= qacount){
						reset = false;
						break;
					}
				}		
			}
		}
		// 修改舊的(如果題庫有更新)
		if( c.length < getQaLength || reset){
			char[] new_c = new char[getQaLength] ;
			for(int i = 0;i<getQaLength ; i++){
				try{
					if(reset){
						new_c[i] = "0".toCharArray()[0];
					}else{
						new_c[i] = c[i];
					}
				}catch(Exception e){
					new_c[i] = "0".toCharArray()[0];
				}
			}
			
			c = new_c;
		}
		return c;
	}
	
	/**
	 * 儲存問答題歷史紀錄
	 */
	public void saveQaHistory(char[] newcharary){
		String newString = new String(newcharary);
		// Uses the same key as getQaHistory(), so the stage and level fields must still hold this
		// round's values.
		gamedata.save("qa_history_" + stage + "_" + level, newString);
	}
	
}
