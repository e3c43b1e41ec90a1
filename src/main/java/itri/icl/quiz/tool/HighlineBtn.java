package itri.icl.quiz.tool;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Makes a view blink as a highlight, one change every period, until stop restores it.
 */
public class HighlineBtn {

	View view;
	int period;
	boolean dim = false;
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable blink = new Runnable() {
		@Override
		public void run() {
			dim = !dim;
			view.setAlpha(dim ? 0.4f : 1f);
			handler.postDelayed(this, period);
		}
	};

	public HighlineBtn(View view, int period) {
		this.view = view;
		this.period = period;
	}

	public void start() {
		handler.removeCallbacks(blink);
		handler.postDelayed(blink, period);
	}

	public void stop() {
		handler.removeCallbacks(blink);
		dim = false;
		view.setAlpha(1f);
	}
}
