package itri.icl.quiz.tool;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Counts seconds from 0 and delivers each tick to the listener on the looper of the creating
 * thread.
 */
public class Timer {
	
	static final int PERSECOND = 1001;
	static final int Err = 2001;
	
	public interface OnTimerListener {
		public void onTimer(int id,int time);
		public void onTimerErr();
	}
	
	class timerHeaderStruct {
		int time;
		int id;
		public timerHeaderStruct(int _id,int _time){
			id = _id;
			time = _time;
		}
	}
	
	OnTimerListener onTimerListener;
	private int t = 0;
	private int id = 0;
	private boolean pause = false;
	private boolean isRunning = false;
	private Thread thread;
	private ExecutorService timerThreadPool;
	
	/**
	 * Any message other than PERSECOND reports onTimerErr. The listener must be set before start.
	 */
	private final Handler timerHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
	    	case PERSECOND: {
	    		timerHeaderStruct time = (timerHeaderStruct) msg.obj;
	    		onTimerListener.onTimer(time.id, time.time);
	    		break;
	    	}  
	    	default:
	    		onTimerListener.onTimerErr();
	    		break;
	    	}
	    };
	};
	
	private class timerRun implements Runnable{

		int timerid;
		/**
		 * Creating a timerRun sets isRunning and clears pause.
		 */
		public timerRun(int id){
			timerid = id;
			isRunning = true;
			pause = false;
			Log.e("quizdev","start timer id:" + timerid);
		}
		
		@Override
		public void run() {
			try{
				// A stop or pause ends the tick chain at the next tick. Clearing thread lets start
				// or resume build a new chain.
				if (!isRunning || pause)
				throw new Exception();
				timerHeaderStruct time_data = new timerHeaderStruct(timerid,t);
				// The first callback gets 0, because t is sent before the increment. Later ticks
				// run on the handler's thread via postDelayed.
				timerHandler.obtainMessage(PERSECOND,time_data).sendToTarget();
				t++;
				timerHandler.postDelayed(this, 1000);
			}catch( Exception e){
				Log.e("quizdev",""+id+" stop");
				thread = null;
			}
		}
		
	}
	
	public Timer(){
		id = 0;
		timerThreadPool = Executors.newFixedThreadPool(1);
	}
	
	public Timer(int _id){
		id = _id;
		timerThreadPool = Executors.newFixedThreadPool(1);
	}
	
	/**
	 * t restarts at 0 even when a chain is already running. No second chain is created then; a
	 * chain whose next tick is still pending goes on.
	 */
	public void start() {
		t = 0;
		if (thread == null){
			thread = new Thread(new timerRun(id));
			timerThreadPool.execute(thread);
		} else {
			isRunning = true;
			pause = false;
		}
	}

	public boolean isRunning() {
		return isRunning;
	}
	
	public boolean isPause() {
		return pause;
	}
	
	public void stop() {
		isRunning = false;
		pause = false;
	}
	
	public void pause() {
		if (isRunning){
			isRunning = true;
			pause = true;
		}
	}
	
	/**
	 * t is kept, so counting continues from the paused value. A chain whose next tick is still
	 * pending goes on; else a new one starts.
	 */
	public void resume() {
		if (isRunning){
			pause = false;
			if (thread == null){
				thread = new Thread(new timerRun(id));
				timerThreadPool.execute(thread);
			}
		}
	}

	public void setOnTimerListener(OnTimerListener _listener) {
		onTimerListener = _listener;
	}
	
}
