// Stand-in for the material-design library's ProgressBarCircularIndeterminate (not served here): a view that draws
// a plain arc, the shape of the busy indicator.
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressBarCircularIndeterminate extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ProgressBarCircularIndeterminate(Context context) {
		this(context, null);
	}

	public ProgressBarCircularIndeterminate(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.parseColor("#1E88E5"));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		paint.setStrokeWidth(stroke);
		RectF bounds = new RectF(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		canvas.drawArc(bounds, -90, 270, false, paint);
	}
}
