/*
 * Draws the normal horizontal bar, then slides the indicator drawable across it in proportion to
 * progress and prints the whole-number percentage centred on it. Nothing extra appears until
 * setProgressIndicator supplies a drawable, and the drawable's bounds must already be set, since
 * its width and height come from them.
 */
package itri.icl.quiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal ProgressBar that draws its indicator at the current progress, with the percentage
 * on it.
 */
public class SaundProgressBar extends ProgressBar {

	private Drawable indicator;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SaundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
	}

	public void setProgressIndicator(Drawable indicator) {
		this.indicator = indicator;
		invalidate();
	}

	private String getIndicatorText() {
		// Integer arithmetic truncates: progress 37 of max 200 gives 3700 / 200 = 18, shown as
		// "18%".
		return getProgress() * 100 / getMax() + "%";
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (indicator == null) {
			return;
		}
		int width = indicator.getBounds().width();
		// Only the width left after the indicator is spread over the range: a 300 px bar with a 60
		// px indicator at 50/100 gives 240 * 50 / 100 = 120, and at max the indicator's right edge
		// meets the bar's.
		int left = (getWidth() - width) * getProgress() / getMax();
		// save and restore keep the translate from shifting anything drawn after this view.
		canvas.save();
		canvas.translate(left, 0);
		indicator.draw(canvas);
		// Text is centred on the indicator; adding a third of the text size to the middle height
		// lowers the baseline so the glyphs sit roughly mid-height.
		canvas.drawText(getIndicatorText(), width / 2f, indicator.getBounds().height() / 2f + textPaint.getTextSize() / 3, textPaint);
		canvas.restore();
	}
}
