/*
 * Chooses what the shared web page fragment loads from the launching intent: either a direct
 * "loadUrl" or a post id from which a server index URL is built. The right "more" button is shown
 * only when one of the two is present.
 */
package cn.solviza.inn.domain;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.solviza.inn.R;
import cn.solviza.inn.api.ServerApi;

public class WebViewFragment extends cn.solviza.inn.common.WebViewFragment {
    private static final String TAG = CircleFragment.class.getSimpleName();

    long        id = 0;
    String      postTitle = "";
    String      desc = "";
    byte[]      thumb = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        Intent intent = this.getActivity().getIntent();
        url = intent.getStringExtra("loadUrl");
        // id, title, desc and thumb are read only when there is no direct URL; otherwise they keep
        // their defaults.
        if (url == null) {
            id = intent.getLongExtra("id", 0);
            postTitle = intent.getStringExtra("title");
            desc = intent.getStringExtra("desc");
            thumb = intent.getByteArrayExtra("thumb");
        }

        // Example: no "loadUrl" and no "id" extra leave url null and id 0, so the button is
        // hidden.
        if (TextUtils.isEmpty(url) && id <= 0) {
            navigationBar.getRightBtn().setVisibility(View.INVISIBLE);
        } else {
            navigationBar.getRightBtn().setBackgroundResource(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
            navigationBar.setRightBtnText(R.string.more);
            navigationBar.getRightBtn().setVisibility(View.VISIBLE);
            navigationBar.getRightBtn().setOnClickListener(this);
        }

        loadInitialUrl();

        return ret;
    }

    /**
     * Returns the direct URL as given, even when it is empty; when it is null, the index URL gets
     * _c=front.index, _f=maopao and the id as query parameters, so id 42 adds id=42.
     */
    @Override
    protected String getRequestPath() {
        String ret = url;
        if (url == null) {
            com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
            params.put("_c", "front.index");
            params.put("_f", "maopao");
            params.put("id", String.valueOf(id));
            ret = com.loopj.android.http.AsyncHttpClient.getUrlWithQueryString(ServerApi.getIndexUrl(), params);
        }

        return ret;
    }

}
