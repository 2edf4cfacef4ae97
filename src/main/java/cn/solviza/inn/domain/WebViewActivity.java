/*
 * Hosts the web page fragment from its layout and borrows that fragment's web view, navigation bar
 * and script interface. Back presses step through the page's own history first, then ask the page
 * script to go back, and only then fall to the default handling. The left bar button closes the
 * screen with a slide-out animation.
 */
package cn.solviza.inn.domain;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import cn.solviza.inn.R;
import cn.solviza.inn.common.BaseFragmentActivity;
import cn.solviza.inn.common.ContextHolder;
import cn.solviza.inn.common.NavigationBar;

import com.tencent.smtt.sdk.WebView;

public class WebViewActivity extends BaseFragmentActivity {

    private final static String TAG = WebViewActivity.class.getSimpleName();

    WebView webView;
    NavigationBar navigationBar;

    ContextHolder webInterface;

    WebViewFragment webViewFragment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview_activity);

        // The fragment comes from the layout inflated above, so these lookups must follow
        // setContentView.
        webViewFragment = (WebViewFragment)getSupportFragmentManager().findFragmentById(R.id.webViewFragment);
        webView = webViewFragment.webView;
        navigationBar = webViewFragment.navigationBar;
        webInterface = webViewFragment.jsInterface;

        navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
        navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
        navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();

                overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        Log.d(TAG, "webInterface can go back" + webInterface.canGoBack);

        // Native web history wins over the script flag; "PG.back()" is tried only when the web
        // view cannot go back and the interface reports canGoBack.
        if (webView != null && webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            webView.goBack();
        } else if (keyCode == KeyEvent.KEYCODE_BACK && webInterface != null && webInterface.canGoBack) {
            webView.loadUrl("javascript:PG.back()");
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    protected void closeActivity() {
        // The page is replaced with a blank one before the activity finishes.
        webView.loadUrl("about:blank");

        finish();
    }
}
