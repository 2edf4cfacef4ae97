package cn.solviza.inn.domain;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.solviza.inn.R;
import cn.solviza.inn.common.BaseWebViewFragment;
import cn.solviza.inn.api.ServerApi;

public class WebViewFragment extends BaseWebViewFragment {
    private static final String TAG = CircleFragment.class.getSimpleName();

    long        id = 0;
    String      title2 = "";
    String      desc = "";
    byte[]      thumb = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        Intent intent = this.getActivity().getIntent();
        url = intent.getStringExtra("loadUrl");
        if (url == null) {
            id = intent.getLongExtra("id", 0);
            title2 = intent.getStringExtra("title");
            desc = intent.getStringExtra("desc");
            thumb = intent.getByteArrayExtra("thumb");
        }

        if (TextUtils.isEmpty(url) && id <= 0) {
            navigationBar.getRightBtn().setVisibility(View.INVISIBLE);
        } else {
            navigationBar.getRightBtn().setBackgroundResource(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
            navigationBar.getRightBtn().setVisibility(View.VISIBLE);
            navigationBar.getRightBtn().setOnClickListener(this);
        }

        loadInitialUrl();

        return ret;
    }

    @Override
    protected String getRequestPath() {
        String ret = url;
        if (url == null) {
            com.loopj.android.a.f params = new com.loopj.android.a.f();
            params.a("_c", "front.index");
            params.a("_f", "maopao");
            params.a("id", String.valueOf(id));
            ret = com.loopj.android.a.a_2.a(ServerApi.getIndexUrl(), params);
        }

        return ret;
    }

}
