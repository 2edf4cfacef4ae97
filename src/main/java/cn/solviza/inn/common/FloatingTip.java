/*
 * Shows the popup_layout view as a separate, centered application window that takes neither focus
 * nor touches, so the screen beneath keeps getting input. The constructor gets the WindowManager,
 * builds the layout params and inflates the view, and show and hide then attach and detach that
 * same view. show removes any earlier attachment first, so repeated calls never add the view
 * twice.
 */
package cn.solviza.inn.common;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import cn.solviza.inn.R;

public class FloatingTip {
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    Context context;
    View tipView;
    TextView tipText;

    public FloatingTip(Context context) {
        this.context = context;
        initWindow();
    }

    private void initWindow() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        initLayoutParams();
        initView();
    }
    private void initView() {
        tipView = LayoutInflater.from(context).inflate(R.layout.popup_layout, null);
        tipText = (TextView) tipView.findViewById(R.id.tv);
    }
    /**
     * CENTER gravity with x and y at 0 and WRAP_CONTENT size places the tip in the middle of the
     * screen at its natural size.
     */
    private void initLayoutParams() {
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * The null checks rebuild any missing part before attaching.
     */
    public void show() {
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        if (layoutParams == null) {
            initLayoutParams();
        }
        if (tipView == null) {
            initView();
        }
        try {
            // addView throws for a view that is already attached, so the view is removed first.
            // The exception raised when it was not attached is ignored.
            windowManager.removeView(tipView);
        }
        catch (Exception e) {};
        try {
            windowManager.addView(tipView, layoutParams);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hide() {
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

        if (tipView != null) {
            try {
                windowManager.removeView(tipView);
            }
            catch (Exception e) {};
        }
    }
}
