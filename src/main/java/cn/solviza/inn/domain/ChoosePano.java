/*
 * On create, posts "ylqa.getPanoList" to the main gateway. When ret is "200" and data.code is 1,
 * it fills panos from data.list and shows each entry's title and Glide-loaded thumbnail. Tapping a
 * row opens ProcessPhotoActivity in mode 1 with that pano's id and thumbnail, passing on photo_id
 * and maopao_id from this activity's intent. Any result other than cancel is set as this
 * activity's own result and the activity finishes; a cancel leaves the user on the list to pick
 * again.
 */
package cn.solviza.inn.domain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.solviza.inn.R;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.http.JsonResponseHandler;

import com.bumptech.glide.Glide;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Panorama as a circle photo: lists the panoramas, and the chosen one goes to
 * ProcessPhotoActivity in pano mode; its result is handed back to the caller.
 */
public class ChoosePano extends BaseActivity implements AdapterView.OnItemClickListener {

    NavigationBar navigationBar;
    ListView listView;
    List<JSONObject> panos = new ArrayList<JSONObject>();
    PanoAdapter adapter = new PanoAdapter();
    /**
     * Both default to 0 when the extras are absent and are passed on unchanged.
     */
    long photoId, maopaoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_pano);
        photoId = getIntent().getLongExtra("photo_id", 0);
        maopaoId = getIntent().getLongExtra("maopao_id", 0);
        navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
        listView = (ListView) findViewById(R.id.list);
        navigationBar.getTitleView().setText(R.string.choose_pano_title);
        navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
        navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
        navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        RequestParams params = new RequestParams();
        params.put("cmd", "ylqa.getPanoList");
        // The loading dialog is shown and dismissed by the handler's onStart and onFinish.
        ServerApi.postToGateway(this, params, panoListHandler);
    }

    /**
     * Field initializers run at construction, so the handler already exists when onCreate posts
     * with it.
     */
    JsonResponseHandler panoListHandler = new JsonResponseHandler() {
        @Override
        public void onStart() {
            showLoading(getResources().getString(R.string.loading));
        }

        @Override
        public void onFinish() {
            dismissLoading();
        }

        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            JSONObject data = response.optJSONObject("data");
            // Any failed check keeps the current list as it is and shows no message.
            if (!"200".equals(response.optString("ret")) || data == null || data.optInt("code") != 1) {
                return;
            }
            JSONArray list = data.optJSONArray("list");
            // Cleared before refilling so a repeated reply does not duplicate rows.
            panos.clear();
            // A missing list leaves panos empty.
            for (int i = 0; list != null && i < list.length(); i++) {
                panos.add(list.optJSONObject(i));
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row positions match panos indexes one to one, because PanoAdapter reads straight from
        // panos.
        JSONObject pano = panos.get(position);
        Intent intent = new Intent(this, ProcessPhotoActivity.class);
        intent.putExtra("mode", 1);
        intent.putExtra("panoId", pano.optLong("panoId"));
        intent.putExtra("photo_url", pano.optString("thumb"));
        intent.putExtra("photo_id", photoId);
        intent.putExtra("maopao_id", maopaoId);
        // Request code 1; onActivityResult does not check it.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than cancel, such as RESULT_OK, is forwarded to this activity's caller
        // together with its data.
        if (resultCode != RESULT_CANCELED) {
            setResult(resultCode, data);
            finish();
        }
    }

    class PanoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return panos.size();
        }

        @Override
        public Object getItem(int position) {
            return panos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the pano's panoId, or 0 when it is missing.
            return panos.get(position).optLong("panoId");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.pano_item, parent, false);
            }
            JSONObject pano = panos.get(position);
            ((TextView) convertView.findViewById(R.id.title)).setText(pano.optString("title"));
            // The loading drawable shows until the thumbnail arrives, and Glide ties the load to
            // this activity.
            Glide.with(ChoosePano.this).load(pano.optString("thumb")).placeholder(R.drawable.loading)
                    .into((ImageView) convertView.findViewById(R.id.thumb));
            return convertView;
        }
    }
}
