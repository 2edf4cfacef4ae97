/*
 * TextView that strokes a white outline around its bounds before drawing its text, so the text
 * sits on top of the border.
 */
package cn.solviza.inn.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("DrawAllocation")
public class BorderTextView extends TextView {
	private int borderWidth = 1; // 边框的宽度

	@Override
	protected void onDraw(Canvas canvas) {
		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Style.STROKE); // 设置为空心

		Path path = new Path();
		// The right and bottom edges are pulled in by borderWidth so the stroke is not clipped off
		// the view's far edges; a fresh Paint and Path are made on every draw.
		path.moveTo(0, 0);
		path.lineTo(getWidth() - borderWidth, 0);
		path.lineTo(getWidth() - borderWidth, getHeight() - borderWidth);
		path.lineTo(0, getHeight() - borderWidth);
		path.close();
		canvas.drawPath(path, mPaint);

		super.onDraw(canvas); // 一定要放在绘制后面 避免边框被字符填充线条遮挡。
	}

	public BorderTextView(Context context) {
		super(context);
	}

	public BorderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
