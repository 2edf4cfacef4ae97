/*
 * Hosts a Tencent SDK WebView page under a navigation bar, with a progress bar, a title taken from
 * the page and an overflow menu for sharing and refresh. onCreateView wires the chrome and view
 * clients, applies settings, registers a JavaScript interface and restores any saved state.
 * loadInitialUrl then builds the page URL from getRequestPath and adds the user token. When the
 * token has expired but a refresh token exists, buildUrl posts a refresh instead, and
 * responseHandler loads the page once the new token arrives. Sharing turns a capture of the
 * fragment view into a thumbnail and sends the last finished URL to Weixin.
 */
package cn.solviza.inn.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.YLQApp;
import cn.solviza.inn.api.AccessToken;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.http.JsonResponseHandler;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import org.json.JSONObject;

public class WebViewFragment extends MainFragment implements View.OnClickListener {
    private static final String tag = WebViewFragment.class.getSimpleName();

    public WebView webView;
    public ProgressBar progressBar;
    public TextView titleView;
    public NavigationBar navigationBar;
    public String title;
    /**
     * The last thumbnail made by shareCapture, a JPEG of at most 80x80 px; each share overwrites
     * it.
     */
    byte[] thumbnail;
    WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(final WebView view, final String title) {
            super.onReceivedTitle(view, title);
            // The page title feeds both the nav bar and the title that onClick passes to
            // shareCapture.
            WebViewFragment.this.title = title;
            titleView.setText(WebViewFragment.this.title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Multiplies the page's 0–100 progress by 100 before handing it to the bar.
            progressBar.setProgress(newProgress * 100);
        }

        @Override
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
        }
    };
    /**
     * loadInitialUrl builds this only while it is null, and responseHandler overwrites it after a
     * token refresh.
     */
    protected String url = null;
    protected String requestPath = null;
    public ContextHolder jsInterface = null;

    /**
     * Stays null until a page finishes loading; shareCapture then fails quietly on the null URL.
     */
    public String shareUrl = null;
    PopupWindow overflowMenu = null;
    /**
     * Set to true once a token refresh has been posted and never reset in this class, so each
     * fragment instance requests at most one refresh.
     */
    boolean refreshing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(tag, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(tag, "onCreateView");
        View view = inflater.inflate(R.layout.webview, container, false);
        applyBackground(view);
        navigationBar = (NavigationBar) view.findViewById(R.id.navigation_bar);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        webView = (WebView) view.findViewById(R.id.webView);
        titleView = navigationBar.getTitleView();

        configureNavBar(navigationBar);
        // The right nav button opens the overflow menu; its click reaches onClick under the
        // rightBtn id.
        View btn = navigationBar.getRightBtn();
        btn.setBackgroundResource(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
        navigationBar.setRightBtnText(R.string.more);

        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(this);

        setupWebView();
        createOverflowMenu();

        // Runs after setupWebView, so the restored history is loaded with the clients and settings
        // already in place.
        if (savedInstanceState != null) webView.restoreState(savedInstanceState);

        return view;
    }

    private void setupWebView() {
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // One dialog is created up front and reused for every load error, so later errors update
        // and re-show the same dialog.
        final AlertDialog alertDialog = (new AlertDialog.Builder(getActivity())).create();

        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(ServerApi.getIndexUrl())) {
                    view.loadUrl(url);
                } else {
                    // an outside page gets no javascript interface: the browser opens it
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                // Returning true in both branches keeps the WebView from also loading the URL
                // itself; index pages are loaded explicitly instead.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Resets the bar at every page start, and the bar stays visible until
                // onPageFinished hides it.
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                // Updated on every finished page, so a share sends the most recently finished page
                // rather than the start URL.
                shareUrl = CommonUtils.removeToken(url);
                Log.d(tag, "shareUrl: " + shareUrl);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(tag, "Error: " + description);
                Toast.makeText(getActivity(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
                alertDialog.setTitle("Error");
                alertDialog.setMessage(description);
                // The listener does nothing, so pressing OK only closes the dialog.
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                alertDialog.show();
            }
        });

        configureSettings(webView);
    }

    /**
     * Turns on JavaScript, DOM storage, databases, app cache and file access, and keeps cache,
     * database and geolocation data in private app dirs.
     */
    void configureSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setSupportMultipleWindows(false);
        // Long.MAX_VALUE removes the size cap on the app cache.
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        webSettings.setAllowFileAccess(true);
        // jelly bean
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            // This setter exists only from API 17, hence the check above JELLY_BEAN (API 16);
            // media may then start without a tap.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        // enable Geolocation
        webSettings.setGeolocationEnabled(true);
        webSettings.setAppCachePath(getActivity().getDir("appcache", Context.MODE_PRIVATE).getPath());
        webSettings.setDatabasePath(getActivity().getDir("databases", Context.MODE_PRIVATE).getPath());
        webSettings.setGeolocationDatabasePath(getActivity().getDir("geolocation", Context.MODE_PRIVATE).getPath());
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);


        // createInstance comes first, so getInstance has an instance to return and sync.
        CookieSyncManager.createInstance(getActivity());
        CookieSyncManager.getInstance().sync();

        // add java script interface
        jsInterface = new ContextHolder(getActivity());
        // Pages reach this object under the name YLQWebInterface; loadInitialUrl removes it again
        // when the start URL is outside the index URL.
        webView.addJavascriptInterface(jsInterface, "YLQWebInterface");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with restoreState in onCreateView, so the page history survives fragment
        // recreation.
        webView.saveState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.d(tag, "onResume");
        super.onResume();

        com.umeng.analytics.MobclickAgent.onPageStart("WebViewFragment");
        WebSettings webSettings = webView.getSettings();
        // Undoes onPause: JavaScript, geolocation and timers were all switched off while the
        // fragment was paused.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webView.resumeTimers();
        // WebView.onResume and onPause are only called above GINGERBREAD_MR1 (API 10).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) webView.onResume();
    }

    @Override
    public void onPause() {
        Log.d(tag, "onPause");
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd("WebViewFragment");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) webView.onPause();
        webView.pauseTimers();
        WebSettings webSettings = webView.getSettings();
        // With JavaScript and geolocation off, the page runs no scripts and uses no location while
        // paused; onResume turns both back on.
        webSettings.setJavaScriptEnabled(false);
        webSettings.setGeolocationEnabled(false);
    }

    @Override
    public void onStop() {
        Log.d(tag, "onStop");
        super.onStop();
        // Stops any load still running once the fragment is no longer visible.
        webView.stopLoading();
    }

    @Override
    public void onDestroy() {
        Log.d(tag, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The share items pass 0 for friends and 1 for the circle and then close the menu; the nav
        // bar button opens the menu.
        switch (v.getId()) {
            case R.id.share_to_friends:
                shareCapture(0, this.title);
                overflowMenu.dismiss();
                break;
            case R.id.share_to_circle:
                shareCapture(1, this.title);
                overflowMenu.dismiss();
                break;
            case R.id.refresh:
                webView.reload();
                overflowMenu.dismiss();
                break;
            case R.id.rightBtn:
                showOverflowMenu();
                break;
        }
    }

    protected void loadInitialUrl() {
        // webView must already exist, so this depends on onCreateView having run.
        requestPath = getRequestPath();

        // A url that is already set is reused, and buildUrl is skipped.
        if (this.url == null) {
            this.url = buildUrl();
        }

        // buildUrl returns null while a token refresh is in flight, so nothing loads here;
        // responseHandler loads the page later.
        if (!TextUtils.isEmpty(url)) {
            // the url may carry the access token, so it is not logged
            Log.d(tag, "have loadUrl");
            // A start URL outside the index URL loses the interface before it loads.
            if (!url.startsWith(ServerApi.getIndexUrl())) webView.removeJavascriptInterface("YLQWebInterface");
            webView.loadUrl(this.url);
        }
    }

    /**
     * Three cases. A valid token is appended as a query parameter, so path /p becomes
     * /p?token=<token>. An expired token with a refresh token and no refresh yet posted sends
     * user.refreshToken and returns null. Otherwise the path is returned with empty params.
     */
    protected String buildUrl() {
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        String url = null;
        if (YLQApp.getInstance().userToken != null && YLQApp.getInstance().userToken.isValid()) {
            params.put("token", YLQApp.getInstance().userToken.getToken());
            url = com.loopj.android.http.AsyncHttpClient.getUrlWithQueryString(requestPath, params);
        }
        else if (!refreshing && YLQApp.getInstance() != null && YLQApp.getInstance().userToken != null && !TextUtils.isEmpty(YLQApp.getInstance().userToken.getRefreshToken())) {
            // token expired: refresh it first, the page is loaded from the response handler
            refreshing = true;
            params.put("cmd", "user.refreshToken");
            // The uid comes from YLQApp.loginUser, which must be non-null on this branch.
            params.put("uid", String.valueOf(YLQApp.loginUser.uid));
            params.put("refresh_token", YLQApp.getInstance().userToken.getRefreshToken());
            // The reply arrives asynchronously in responseHandler, which calls buildUrl again with
            // the new token.
            ServerApi.postToGateway(YLQApp.getInstance().getBaseContext(), params, responseHandler);
        } else {
            url = com.loopj.android.http.AsyncHttpClient.getUrlWithQueryString(requestPath, params);
        }
        return url;
    }

    /**
     * Hook for the page path that loadInitialUrl passes to buildUrl; this base version supplies an
     * empty path.
     */
    protected String getRequestPath() {
        return "";
    }

    public void shareCapture(int shareTo, String title) {
        // Returns at once if the Weixin app is missing. A null shareUrl makes new URL throw
        // MalformedURLException, an IOException that the catch below prints, so nothing is shared
        // before a page has finished.
        if (!YLQApp.getInstance().wxApi.isWXAppInstalled()) return;
        try {
            final URL currentUrl = new URL(this.shareUrl);
            View view = getView();

            // Renders the fragment view into its drawing cache and writes that bitmap as a
            // full-quality PNG into a new temp file in the cache dir.
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache(true);
            Bitmap b = view.getDrawingCache(true);
            Canvas c = new Canvas(b);
            File file = AppUtils.getTempImageFile(getActivity());
            FileOutputStream fos = new FileOutputStream(file);

            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

            // Final copies let the anonymous Glide target read the arguments.
            final int _shareTo = shareTo;
            final String _title = title;

            // Glide decodes the file asynchronously, center-crops it to 80x80 and re-encodes it as
            // a JPEG at quality 60; the share is sent only from onResourceReady.
            Glide.with(this)
                    .load(file.getAbsolutePath())
                    .asBitmap().toBytes(
                    Bitmap.CompressFormat.JPEG, 60)
                    .centerCrop()
                    .into(new SimpleTarget<byte[]>(80, 80) {
                        @Override
                        public void onResourceReady(byte[] resource, GlideAnimation glideAnimation) {
                            setThumbnail(resource, glideAnimation);
                        }

                        public void setThumbnail(byte[] resource, GlideAnimation glideAnimation) {
                            thumbnail = resource.clone();
                            Log.d(tag, "thumb size: " + (thumbnail.length / 1024) + "k");
                            Log.d(tag, "share currentUrl: " + currentUrl.toString());
                            YLQApp.getInstance().shareUrlToWeixin(currentUrl, _title, thumbnail, _shareTo);
                        }
                    });
            // Disabled right after the PNG is written; Glide reads the file, not the cached
            // bitmap.
            view.setDrawingCacheEnabled(false);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the popup when the view is created; its three items send their clicks to onClick.
     */
    void createOverflowMenu() {
        LayoutInflater inflater = getActivity()
                .getLayoutInflater();

        // Inflate the custom layout/view
        View customView = inflater.inflate(R.layout.action_overflow_popwindow, null);

        TextView shareToFriends = (TextView) customView.findViewById(R.id.share_to_friends);
        TextView shareToCircle = (TextView) customView.findViewById(R.id.share_to_circle);
        TextView refresh = (TextView) customView.findViewById(R.id.refresh);

        shareToFriends.setOnClickListener(this);
        shareToCircle.setOnClickListener(this);
        refresh.setOnClickListener(this);

        overflowMenu = new PopupWindow(
                customView,     // Custom view to show in popup window
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );
        // A non-null background drawable lets the focusable popup close on outside touches on
        // older platform versions.
        overflowMenu.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        overflowMenu.setOutsideTouchable(true);
        overflowMenu.setAnimationStyle(android.R.style.Animation_Dialog);
    }

    /**
     * Places the menu at the top right, below the nav bar. y is the status bar height plus the nav
     * bar height minus 25 px (75 + 150 - 25 = 200). x is 5 dp from the right edge, which is 15 px
     * at density 3 after the int cast.
     */
    public void showOverflowMenu() {
        Rect rect = new Rect();
        getActivity().getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(rect);

        int statusBarHeight = rect.top;

        int contentViewTop = (int) (statusBarHeight + getActivity().getResources().getDimension(R.dimen.navigation_bar_height) - 25);

        int x = (int) AppUtils.dpToPx(5, getActivity());
        int y = contentViewTop;

        View v = getView();
        overflowMenu.showAtLocation(v, Gravity.TOP | Gravity.RIGHT, x, y);
    }

    /**
     * Handles the token refresh reply. Code 1 in the data object stores a new AccessToken and
     * loads the page. A missing data object counts as 0 and, like any other code, loads nothing.
     */
    com.loopj.android.http.JsonHttpResponseHandler responseHandler = new JsonResponseHandler() {
        @Override
        public void onSuccess(JSONObject json) {
            super.onSuccess(json);
            json = json.optJSONObject("data");
            switch (json == null ? 0 : json.optInt("code")) {
                case 1:
                    YLQApp.getInstance().userToken = new AccessToken(json);

                    // With the new token valid, buildUrl takes its first branch and returns the
                    // path with the token added.
                    url = buildUrl();

                    if (!TextUtils.isEmpty(url)) {
                        webView.loadUrl(url);
                    }

                    break;
                default:
                    break;
            }
        }
    };
}
