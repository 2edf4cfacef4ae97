/*
 * Subclass of the com.tencent.smtt.sdk WebView that keeps both inflation constructors and
 * overrides drawChild only to pass each call unchanged to the parent's drawing.
 */
package cn.solviza.inn.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.tencent.smtt.sdk.WebView;

public class YLQWebView extends WebView {

	public YLQWebView(Context context) {
		super(context);
	}

	public YLQWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		return super.drawChild(canvas, child, drawingTime);
	}

}
