package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.FontFace;

import java.util.List;

public class LevelBar extends View {

	private List barColors;

	private float barWidth;

	private float barHeight;

	private float barGap;

	private int level;

	private final Context context;

	private final Paint levelPaint = new Paint();

	private final Paint emptyPaint = new Paint();

	private final TextPaint textPaint = new TextPaint();

	public LevelBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
	}

	public LevelBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public LevelBar(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Returns the bar color for the passed level. First the barColors is checked to see if a list is set by the client.
	 * If the color is not defined there, default colors are chosen.
	 *
	 * @param level Level of the bar
	 *
	 * @return The color to be used for the bar.
	 */
	private int getBarColor(int level) {
		// Level n uses list index n-1, so level 1 maps to index 0. Levels beyond the list size
		// fall back to the defaults.
		if (barColors != null && level > 0 && barColors.size() > level - 1) {
			// The list is raw, so every element must be an Integer or this cast throws.
			return (int) barColors.get(level - 1);
		}
		if (level == 1) {
			return ContextCompat.getColor(context, R.color.level_bar_low);
		} else if (level == 2) {
			return ContextCompat.getColor(context, R.color.level_bar_medium);
		} else if (level == 3) {
			return ContextCompat.getColor(context, R.color.level_bar_high);
		}
		// default
		return ContextCompat.getColor(context, R.color.level_bar_empty);
	}

	private void initPaints() {
		levelPaint.setAntiAlias(true);
		levelPaint.setStyle(Paint.Style.FILL);
		levelPaint.setStrokeCap(Paint.Cap.SQUARE);
		// Resources are only read once the view is attached. Before that, setLevel only stores the
		// level.
		levelPaint.setStrokeWidth(getResources().getDimension(R.dimen.level_bar_height));
		levelPaint.setColor(getBarColor(level));

		emptyPaint.setAntiAlias(true);
		emptyPaint.setStyle(Paint.Style.FILL);
		emptyPaint.setStrokeCap(Paint.Cap.SQUARE);
		emptyPaint.setStrokeWidth(getResources().getDimension(R.dimen.level_bar_height));
		emptyPaint.setColor(getBarColor(0));

		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(getResources().getDimension(R.dimen.score_sub_bar_text_size));
		textPaint.setColor(ContextCompat.getColor(context, R.color.score_text_color));
		textPaint.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));

		// Width of each bar.
		barWidth = getResources().getDimension(R.dimen.level_bar_width);

		// Thickness of the bar.
		barHeight = getResources().getDimension(R.dimen.level_bar_height);

		// Gap in between each bar.
		barGap = getResources().getDimension(R.dimen.level_bar_gap);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		initPaints();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float startPoint = 0;
		int level = this.level;
		// There are always three bars, and the first `level` of them are filled. For example,
		// level 2 fills the bars starting at x=0 and x=w+g, and the bar at 2(w+g) stays empty.
		for (int i = 0; i < 3; i++) {
			// Draw the filled rect for the levels which need to be shown and empty rect for the others.
			if (level > 0) {
				canvas.drawRect(startPoint, 0, startPoint + barWidth, barHeight, levelPaint);
			} else {
				canvas.drawRect(startPoint, 0, startPoint + barWidth, barHeight, emptyPaint);
			}
			level--;
			startPoint += (barWidth + barGap);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is the larger of the bar and text heights. Width is taken from the spec whatever
		// its mode.
		int desiredHeight = (int) Math.max(getResources().getDimension(R.dimen.level_bar_height), getResources().getDimension(R.dimen.level_bar_text_height));

		int width;
		int height;

		width = MeasureSpec.getSize(widthMeasureSpec);
		height = desiredHeight;
		setMeasuredDimension(width, height);
	}

	public void setBarColors(List<Integer> barColors) {
		// The bar colors are not applied here. They take effect on the next setLevel or attach.
		this.barColors = barColors;
	}

	public void setLevel(int level) {
		this.level = level;
		if (levelPaint != null) {
			levelPaint.setColor(getBarColor(level));
		}
		// Redraws the bars with the new level.
		invalidate();
	}
}
