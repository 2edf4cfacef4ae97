/*
 * Shows a list of fonts fetched from the server, lets the user pick one, downloads its zipped font
 * file through DownloadService and returns the choice to the caller. After each successful
 * response, a locally created default entry sits at row 0 and server entries follow, so list
 * positions are server indices plus one. selectedIndex and each entry's checked flag record the
 * current choice, and onItemSelected keeps them in step. Download progress flows back through a
 * ResultReceiver into the adapter. The confirm button only returns a font whose download looks
 * complete.
 */
package cn.solviza.inn.domain;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.YLQApp;
import cn.solviza.inn.adapter.FontFamilyAdapter;
import cn.solviza.inn.adapter.ListDivider;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.YLQFontFamily;
import cn.solviza.service.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 字体设置界面 用于选择字体
 */
public class ChooseFontFamily extends BaseActivity implements DialogInterface.OnClickListener, View.OnClickListener, AdapterView.OnItemSelectedListener {
    private static final String TAG = ChooseFontFamily.class.getSimpleName();
    /**
     * Name passed in by the caller under the extra selectedFont; it is compared with each server
     * entry's enName to preselect a row.
     */
    String selectedFont;
    RecyclerView fontList;
    NavigationBar navigationBar;
    AlertDialog wifiDialog;
    FontFamilyAdapter fontAdapter;
    /**
     * Put into each download intent; its callbacks run on the Handler created in onCreate, which
     * uses the looper of the thread running onCreate.
     */
    DownloadReceiver downloadReceiver = null;//download service result receiver

    final com.loopj.android.http.JsonHttpResponseHandler fontListCallback = new JsonResponseHandler() {

        @Override
        public void onStart() {
            showLoading(getResources().getString(R.string.loading));
        }

        @Override
        public void onFinish() {
            dismissLoading();
        }

        @Override
        public void onSuccess(JSONObject resp) {
            super.onSuccess(resp);
            int ret = resp.optInt("ret");
            if (ret == 200) {//处理返回结果
                // The list is rebuilt on each successful response: it is cleared, then the default
                // entry is inserted first.
                fontFamilies.clear();
                YLQFontFamily defaultFamily = new YLQFontFamily();//初始化默认字体
                // The default row is checked only when the caller gave no font name; otherwise a
                // server entry may take the check below.
                if (TextUtils.isEmpty(selectedFont)) {
                    defaultFamily.checked = true;
                    selectedIndex = 0;
                }
                fontFamilies.add(defaultFamily);
                JSONObject data = resp.optJSONObject("data");
                if (data != null) {
                    JSONArray fontArray = data.optJSONArray("list");
                    int N = fontArray.length();
                    for (int i = 0; i < N; i++) {
                        JSONObject item = fontArray.optJSONObject(i);
                        if (item != null) {
                            YLQFontFamily family = YLQFontFamily.fromJson(item);
                            fontFamilies.add(family);
                            // When no enName matches, no row is checked and selectedIndex keeps
                            // its previous value.
                            family.checked = family.enName.equals(selectedFont);
                            if (family.checked) {
                                // The index is offset by one for the default row; for example, the
                                // third server item (i = 2) sits at position 3.
                                selectedIndex = i + 1;
                            }
                        }
                    }
                }
                fontAdapter.notifyDataSetChanged();
            } else {//显示默认字体
                // On a reply other than 200, only the default entry is kept.
                fontFamilies.clear();
                fontFamilies.add(new YLQFontFamily());
            }
        }
    };
    List<YLQFontFamily> fontFamilies = new ArrayList<YLQFontFamily>();
    /**
     * Position of the checked row in fontFamilies; it is also sent to DownloadService as position,
     * so progress updates find the right row.
     */
    int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // initViews runs before the request is posted, so fontAdapter and wifiDialog exist by the
        // time the callback or a selection needs them.
        initViews();
        com.loopj.android.http.RequestParams keyValueParams = new com.loopj.android.http.RequestParams();
        keyValueParams.put("cmd", "ylq.getFontList");
        ServerApi.postToGateway(this, keyValueParams, fontListCallback);
        // Created before the user can select a row, because downloadFont puts this receiver into
        // the service intent.
        downloadReceiver = new DownloadReceiver(new Handler());
    }

    void buildWifiDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.prompt_title)
                .setMessage(R.string.wifi_download_prompt)
                .setPositiveButton(R.string.configure_network, this)
                .setNegativeButton(R.string.continue_download, this);
        wifiDialog = builder.create();
        wifiDialog.setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.d(TAG, "which : " + which);
        wifiDialog.dismiss();
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                //判断当前版本在3.0上下
                int currentapiVersion = Build.VERSION.SDK_INT;
                System.out.println("currentapiVersion = " + currentapiVersion);
                Intent intent = null;
                //如果网络没有打开，直接跳到网络界面
                if (currentapiVersion < Build.VERSION_CODES.HONEYCOMB) {
                    intent = new Intent();
                    ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
                    intent.setComponent(comp);
                } else {
                    intent = new Intent(Settings.ACTION_SETTINGS);
                }
                startActivity(intent);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Continues with the row in selectedIndex, which onItemSelected set just before
                // showing the dialog.
                downloadFont(fontFamilies.get(selectedIndex));//继续下载字体
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        selectedFont = getIntent().getStringExtra("selectedFont");
        Log.d(TAG, "selected: " + selectedFont);
        setContentView(R.layout.choose_font_family);
        View mainContent = findViewById(R.id.mainContent);
        setBackground(mainContent);
        navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
        navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
        navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
        navigationBar.getLeftBtn().setOnClickListener(this);
        navigationBar.setRightBtnText(R.string.ok);
        navigationBar.getRightBtn().setVisibility(View.VISIBLE);
        navigationBar.getRightBtn().setOnClickListener(this);
        navigationBar.getTitleView().setText(R.string.choose_font_family);
        fontList = (RecyclerView) mainContent.findViewById(R.id.listview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        ListDivider itemDecoration = new ListDivider(this);
        fontList.setLayoutManager(layoutManager);
        fontList.addItemDecoration(itemDecoration);
        fontList.setItemAnimator(new DefaultItemAnimator());
        fontAdapter = new FontFamilyAdapter(this, fontFamilies);
        fontList.setAdapter(fontAdapter);
        // The adapter reports taps through onItemSelected with the row position.
        fontAdapter.setItemSelectedListener(this);
        // Built once and reused each time a download is requested without Wi-Fi.
        buildWifiDialog();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, String.format("onItemSelected:position:id %d %d", position, id));
        YLQFontFamily family = fontFamilies.get(position);
        // Tapping the already checked row only marks it again; tapping another row unchecks the
        // previous one and moves selectedIndex.
        if (position == selectedIndex) {
            family.checked = true;
        } else {
            fontFamilies.get(selectedIndex).checked = false;
            selectedIndex = position;
            family.checked = true;
        }
        // Entries with an id of 0 or less start no download. Others download right away on Wi-Fi,
        // or ask first through wifiDialog otherwise. Tapping the same row again repeats this step,
        // and downloadFont then skips a file that is already complete.
        if (family.id > 0L && !YLQApp.isWifiConnected(this)) {
            wifiDialog.show();
        } else if (family.id > 0L) {
            downloadFont(family);
        }
        fontAdapter.notifyDataSetChanged();
    }

    /**
     * Starts downloading a family's zip into the app fonts directory under the name enName +
     * ".ttf.zip".
     */
    void downloadFont(YLQFontFamily family) {
        //清除临时tmp文件
        File tmpFontFile = new File(AppUtils.getFontsDir(this),
                family.enName + ".ttf.zip.tmp");
        // A partial file left by an interrupted download is removed before deciding whether to
        // download.
        if (tmpFontFile.exists()) {
            tmpFontFile.delete();
        }
        //字体存在的话直接跳过
        File fontFile = new File(AppUtils.getFontsDir(this),
                family.enName + ".ttf.zip");
        long fileSize = family.fontFileSize;
        // A finished file counts as present only when its length equals fontFileSize; any size
        // mismatch starts a fresh download.
        if (fontFile.exists() && fontFile.length() == fileSize) {
            return;
        }
        Intent intent = new Intent(this, DownloadService.class);
        // position lets DownloadReceiver route progress updates to this row; output is a file
        // name, not a path.
        intent.putExtra("position", selectedIndex);
        intent.putExtra("url", family.fontFile);
        intent.putExtra("output", family.enName + ".ttf.zip");
        intent.putExtra("receiver", downloadReceiver);
        startService(intent);
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.leftBtn:
                closeActivity();
                overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom);
                break;
            case R.id.rightBtn:
                Log.d(TAG, "selected: " + selectedIndex);
                YLQFontFamily family = fontFamilies.get(selectedIndex);
                int progress = family.progress;
                long fileSize = family.fontFileSize;
                File fontFile = new File(AppUtils.getFontsDir(this),
                        family.enName + ".ttf.zip");
                // The family is returned when either its reported progress reached 100 or the file
                // on disk has the expected size; otherwise the user is asked to wait.
                if (progress != 100 && fontFile.length() != fileSize) {//字体尚未下载完毕
                    Toast.makeText(this, R.string.please_wait_for_download_finish, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("fontFamily", fontFamilies.get(selectedIndex));
                    // The caller receives result code 231 and the chosen family under the extra
                    // fontFamily.
                    setResult(231, intent);
                    closeActivity();
                }
                break;

        }
    }

    //下载进度接收类
    private class DownloadReceiver extends ResultReceiver {

        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode == DownloadService.UPDATE_PROGRESS) {
                int position = resultData.getInt("position");
                if (position != 0) {
                    int progress = resultData.getInt("progress");
                    Log.d(TAG, "position: " + String.valueOf(position)
                            + " progress: " + String.valueOf(progress));
                    // The adapter stores the percentage for that row.
                    fontAdapter.setFamilyProgress(position, progress);
                }
            }
        }
    }
}
