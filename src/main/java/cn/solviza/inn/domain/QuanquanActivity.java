/*
 * Lets a user compose or edit a photo post held as a Quanquan model: topic, location, background
 * music, tags, a comments toggle and a draggable grid of photos. onCreate seeds the fields from a
 * "quanquan" intent extra, fetchMaopao reloads the post from the gateway, and refreshView copies
 * the model into the fields and views through loadFromQuanquan. Several picked photos are cropped
 * by PhotoCropTask and uploaded one at a time by PhotoUploadTask, which creates the post id on the
 * first upload when none exists; a single photo goes through CropPhotoActivity and
 * ProcessPhotoActivity, which report back through onActivityResult. The photos list is shared by
 * the grid adapter and the background tasks, and keeps an empty placeholder at index 0 that opens
 * the add-photo dialog. saveMaopao, updatePhotoIds and the delete dialog post gateway commands
 * whose replies go to the JSON handler fields.
 */
package cn.solviza.inn.domain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.adapter.PhotoDragAdapter;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.CommonUtils;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.Quanquan;
import cn.solviza.inn.model.QuanquanPhoto;
import cn.solviza.inn.model.QuanquanTag;
import cn.solviza.inn.model.SongInfo;
import cn.solviza.inn.util.GeoUtils;
import cn.solviza.inn.util.ToastUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.photoselector.ui.PhotoSelectorActivity;
import com.woxthebox.draglistview.DragListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class QuanquanActivity extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, 
        AMapLocationListener, GeocodeSearch.OnGeocodeSearchListener,
        DragListView.DragListListener {
    private static final String TAG = QuanquanActivity.class.getSimpleName();
    private static int MODE_VIEW = 0;
    private static int MODE_EDIT = 1;
    private static int MODE_DEFAULT = MODE_EDIT;
    private static int MODE_PUBLISH = 2;
    /**
     * Created only by startLocation, so it stays null when the post already has coordinates;
     * onDestroy checks for null before releasing it.
     */
    private LocationManagerProxy locationManager;
    /**
     * Reverse-geocodes the first location fix into the address text; created together with
     * locationManager in startLocation.
     */
    private GeocodeSearch geocodeSearch;

    @InjectView(R.id.navigation_bar)
    NavigationBar navigationBar;

    @InjectView(R.id.topic)
    EditText topicEdit;

    @InjectView(R.id.choose_location)
    TextView locationView;

    @InjectView(R.id.deleteLocation)
    ImageButton deleteLocationButton;

    @InjectView(R.id.choose_background_music)
    TextView musicView;

    @InjectView(R.id.maopao_photos)
    DragListView photosList;

    @InjectView(R.id.allow_leave_message)
    TextView allowMessageView;

    @InjectView(R.id.previewButton)
    Button previewButton;

    @InjectView(R.id.add_tag)
    ImageView addTagView;

    @InjectView(R.id.tags)
    TextView tagsView;

    PhotoDragAdapter photoAdapter;
    TextView titleView;
    Context context;
    /**
     * The post being edited; it starts as the "quanquan" intent extra and is replaced by server
     * reloads, by a 217 result, or by the first upload when no post id exists yet.
     */
    Quanquan quanquan;
    /**
     * Song picked in ChooseMusic; once set, loadFromQuanquan prefers it over the model's music
     * fields and writes it back into the model.
     */
    SongInfo music;

    /**
     * Input and output of the single-photo crop; onCreate sets both from AppUtils.getCroppedUri,
     * and case 4 of onActivityResult replaces originalUri with the picked file before cropping.
     */
    public Uri originalUri = null;
    public Uri outputUri = null;

    /**
     * Check-mark icons for the comments toggle; onCreate gives them bounds because
     * setCompoundDrawables draws with each drawable's own bounds.
     */
    Drawable checkedDrawable = null;
    Drawable uncheckedDrawable = null;

    //maopao's id
    long maopaoId = 0;
    //photo's id
    long photoId = 0;

    //photo's title, similar with maopao's title
    String title = "";
    /**
     * Working copy of the music choice, sent by saveMaopao and forwarded to ProcessPhotoActivity;
     * loadFromQuanquan refreshes it from either music or quanquan.
     */
    long musicId = 0;
    String musicName = "";
    String musicUrl = "";

    /**
     * Null after the location is cleared, in which case saveMaopao sends no latitude or longitude.
     */
    LatLng latLng = null;
    String address = "";
    String content = "";
    /**
     * Filled asynchronously by the Glide target in onCreate with a 150x150 center-cropped copy of
     * the first photo's thumbnail.
     */
    byte[] photoBytes;
    /**
     * Server flags use 1 for yes; loadFromQuanquan derives isOpenToView and isCommentsAllowed from
     * them, and saveMaopao sends the booleans back as "1" or "0".
     */
    int openToView = 1;
    int allowComments = 1;

    boolean isOpenToView = true;
    boolean isCommentsAllowed = true;

    /**
     * Tags shown in tagsView; only entries with selected == 1 are rendered and sent, and
     * TagClickSpan removes entries by their index in this list.
     */
    private List<QuanquanTag> tags = new ArrayList<QuanquanTag>();

    /**
     * Handles the ylq.getMaopao reply sent by fetchMaopao, rebuilding the photo grid and the form
     * from the server copy of the post.
     */
    com.loopj.android.http.JsonHttpResponseHandler maopaoLoadHandler = new JsonResponseHandler() {
        @Override
        public void onStart() {
            QuanquanActivity.this.showLoading(getResources().getString(R.string.loading));
        }

        @Override
        public void onFinish() {
            QuanquanActivity.this.dismissLoading();
        }

        @Override
        public void onSuccess(JSONObject json) {
            super.onSuccess(json);
            String res = json.optString("ret");
            // The grid is emptied first so that both branches below rebuild it from scratch with
            // the placeholder at index 0.
            photos.clear();

            if ("200".equals(res)) {
                JSONObject data = json.optJSONObject("data");
                // Placeholder item that the grid shows as the add-photo cell; onItemClick treats
                // position 0 as that cell.
                photos.add(new QuanquanPhoto());

                // When the reply has no maopao object the grid keeps only the placeholder and the
                // form fields keep their current values.
                JSONObject qqJson = data.optJSONObject("maopao");
                if (qqJson != null) {
                    quanquan = Quanquan.fromJson(qqJson);
                    photos.addAll(quanquan.photos);
                    tags.clear();
                    tags.addAll(quanquan.tags);

                    //mark all the tags as displayed
                    for (QuanquanTag tag : tags) {
                        tag.selected = 1;
                    }

                    // updateTags renders the marked tags, then refreshView copies the new model
                    // into the fields and views.
                    updateTags();
                    refreshView();
                }

                //update grid view
                photoAdapter.notifyDataSetChanged();
            }
            else {
                photos.add(new QuanquanPhoto());
                photoAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Handles music.getSong, sent from onActivityResult when a picked song has no record id; it
     * fills the music fields from the server's song detail.
     */
    com.loopj.android.http.JsonHttpResponseHandler musicDetailHandler = new JsonResponseHandler() {
        @Override
        public void onStart() {
            Toast.makeText(context, R.string.getting_music_detail, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onSuccess(JSONObject json) {
            super.onSuccess(json);
            String res = json.optString("ret");
            JSONObject data = json.optJSONObject("data");


            if ("200".equals(res)) {
                JSONObject jsonSong = data.optJSONObject("song");
                
                if(jsonSong != null){
                    // The song fields are read from the object nested at data.song.song, and music
                    // receives a copy of the parsed SongInfo.
                    SongInfo info = SongInfo.fromJson(jsonSong.optJSONObject("song"));
                    music = info.copy();
                    musicId = music.recordId;
                    musicUrl = music.songLink;
                    musicName = music.songName;
                    
                    // Written into the model as well so the model and the working fields agree.
                    if(quanquan !=null){
                        quanquan.musicId = musicId;
                        quanquan.musicUrl = musicUrl;
                        quanquan.musicName = musicName;
                    }
                    // A record id of zero or less is reported as a failure, although the fields
                    // above have already been overwritten.
                    if(music.recordId > 0){
                        Toast.makeText(context, R.string.get_music_detail_done, Toast.LENGTH_SHORT).show();
                    }
                    else{
                        Toast.makeText(context, R.string.get_music_detail_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    Toast.makeText(context, R.string.get_music_detail_failed,Toast.LENGTH_SHORT).show();
                }
            }
            else {
                // On a non-200 ret the server's data.value text is shown, or the generic failure
                // text when data is absent.
                String msg = data == null ? getResources().getString(R.string.get_music_detail_failed) : data.optString("value");
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * isPreview decides what a successful updateHandler reply does: true opens the web preview
     * through openPreview, false only shows the server message.
     */
    boolean isPreview = false;
    boolean isUploading = false;
    boolean isSaving = false;
    /**
     * Handles the publish request from saveMaopao(true); on code 1 it returns result code 200 to
     * the caller and closes the screen, otherwise it shows the failure text with the server's msg.
     */
    com.loopj.android.http.JsonHttpResponseHandler saveHandler = new JsonResponseHandler() {
        @Override
        public void onStart() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onSuccess(JSONObject json) {
            super.onSuccess(json);
            String res = json.optString("ret");

            JSONObject data = json.optJSONObject("data");
            if ("200".equals(res)) {
                int code = data.optInt("code");
                if (code == 1) {
                    Toast.makeText(context, R.string.operation_success, Toast.LENGTH_SHORT).show();
                    setResult(200);
                    finish();
                }
                else {
                    String msg = data.optString("msg");
                    msg = getResources().getString(R.string.operation_failed) + "," + msg;
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }
            else {
                // A non-200 ret reads the reason from data.value; the toast always starts with the
                // generic failure text followed by a comma.
                String msg = data == null ? "" : data.optString("value");
                msg = getResources().getString(R.string.operation_failed) + "," + msg;
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        }
    };
    
    /**
     * Shared by saveMaopao(false) and updatePhotoIds; on code 1 it calls openPreview, which does
     * nothing unless isPreview is set, and the server msg is shown whether or not the code is 1.
     */
    com.loopj.android.http.JsonHttpResponseHandler updateHandler = new JsonResponseHandler(){
        @Override
        public void onStart() {
            Toast.makeText(context, R.string.saving_maopao, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onSuccess(JSONObject json) {
            super.onSuccess(json);
            String ret = json.optString("ret");
            JSONObject data = json.optJSONObject("data");
            
            if ("200".equals(ret)){
                int code = data.optInt("code");
                if(code == 1){
                    openPreview();
                }

                String msg = data.optString("msg");
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
            else{
                String msg = data == null ? getResources().getString(R.string.operation_failed) : data.optString("value");
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both crop URIs come from AppUtils.getCroppedUri; startCrop writes its result to
        // outputUri.
        originalUri =  AppUtils.getCroppedUri(this);
        outputUri =  AppUtils.getCroppedUri(this);
        context = this;
        checkedDrawable = getResources().getDrawable(R.drawable.check_btn_s);
        uncheckedDrawable = getResources().getDrawable(R.drawable.check_n);
        setContentView(R.layout.quanquan);
        setBackground(findViewById(R.id.mainContent));
        titleView = navigationBar.getTitleView();
        titleView.setText(R.string.post_quanquan);

        // Without explicit bounds these drawables would have zero size, because
        // setCompoundDrawables does not measure them.
        checkedDrawable.setBounds(0, 0, checkedDrawable.getMinimumWidth(), checkedDrawable.getMinimumHeight());
        uncheckedDrawable.setBounds(0, 0, uncheckedDrawable.getMinimumWidth(), uncheckedDrawable.getMinimumHeight());

        navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
        navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
        navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuanquanActivity.this.closeActivity();
            }
        });

        navigationBar.setRightBtnText(R.string.publish);
        navigationBar.getRightBtn().setVisibility(View.VISIBLE);
        // The publish button clears isPreview so the save goes through saveHandler and closes the
        // screen on success.
        navigationBar.getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPreview = false;
                saveMaopao(true);
            }
        });
        // May be null, which selects the new-post branch below.
        quanquan = getIntent().getParcelableExtra("quanquan");

        if(quanquan != null){
            // A post with photos fills the grid with the placeholder followed by its photos, so
            // photos.get(1) is the post's first photo.
            if(quanquan.photos != null && quanquan.photos.size() > 0){
                photos.clear();
                photos.add(0, new QuanquanPhoto());
                photos.addAll(quanquan.photos);
                QuanquanPhoto first = photos.get(1);

                // Glide loads the first thumbnail asynchronously and hands over the bytes later,
                // so photoBytes stays null until onResourceReady runs.
                Glide.with(this).load(first.thumbnailUrl).asBitmap().toBytes().centerCrop().into(new SimpleTarget<byte[]>(150,150){
                    @Override
                    public void onResourceReady(byte[] resource, GlideAnimation animation) {
                        storeBytes(resource, animation);
                    }

                    public void storeBytes(byte[] bytes, GlideAnimation animation){
                        Log.d(TAG, "ready");
                        photoBytes = bytes.clone();
                    }
                });

            }
            else{
                photos.add(0, new QuanquanPhoto());
            }

            if(quanquan.latitude == 0 && quanquan.longitude == 0){
                //can't find the location, just use the current location as default
                startLocation();
            }

            if (quanquan != null && quanquan.tags != null && quanquan.tags.size() > 0 ){
                tags.clear();
                tags.addAll(quanquan.tags);
                //mark all the tags as displayed
                for (QuanquanTag tag : tags){
                    tag.selected = 1;
                }
                updateTags();
            }
        }
        else{
            // A new post starts with just the placeholder cell and asks for the current location.
            photos.add(0, new QuanquanPhoto());
            startLocation();
        }


        // Five columns; the adapter receives this same photos list object, so later changes to
        // photos only need notifyDataSetChanged.
        photosList.setLayoutManager(new GridLayoutManager(this, 5));
        photoAdapter = new PhotoDragAdapter(photos, R.layout.photo, R.id.grid_item, true);
        photosList.setAdapter(photoAdapter, false);
        photosList.setCanDragHorizontally(true);
        photosList.setCustomDragItem(null);
        // Drag callbacks end in onItemDragEnded, which sends the new photo order to the server.
        photosList.setDragListListener(this);
        photoAdapter.setOnItemClickListener(this);

        locationView.setOnClickListener(this);
        // A long press opens ChooseLocationList instead of the map picker; both use request code
        // 1, and their replies are handled by result code in onActivityResult.
        locationView.setOnLongClickListener(v -> { startActivityForResult(new Intent(this, ChooseLocationList.class), 1); return true; });
        deleteLocationButton.setOnClickListener(this);
        addTagView.setOnClickListener(this);
        musicView.setOnClickListener(this);
        allowMessageView.setOnClickListener(this);
        previewButton.setOnClickListener(this);
        photoAdapter.notifyDataSetChanged();

        // refreshView fills the form from the intent's model before fetchMaopao replaces it with
        // the server copy; fetchMaopao sends nothing when there is no post id yet.
        refreshView();
        fetchMaopao();
    }
    
    /**
     * Requests a location fix from the AMap network provider with this activity as listener;
     * onLocationChanged(AMapLocation) then reverse-geocodes the first good fix through
     * geocodeSearch.
     */
    void startLocation(){
        geocodeSearch = new GeocodeSearch(this);
        geocodeSearch.setOnGeocodeSearchListener(this);
        locationManager = LocationManagerProxy.getInstance(this);
        locationManager.requestLocationData(
                LocationProviderProxy.AMapNetwork, -1, 10, this);
        locationManager.setGpsEnable(true);
    }

    /**
     * Rebuilds tagsView as a spannable string in which each selected tag becomes a clickable chip.
     * Example: tags [a (selected), b (not), c (selected)] yield " a   c  ", with a span over " a "
     * carrying index 0 and one over " c " carrying index 2, so each index points into the full
     * tags list rather than the visible order.
     */
    void updateTags(){
        if(tags != null){
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            int length = tags.size();
            for(int i=0; i<length; i++) {
                QuanquanTag tag = tags.get(i);
                if(tag.selected == 1){
                    int start = ssb.length();
                    ssb.append(" " + tag.tag + " ");
                    int end = ssb.length();
                    // The separator space is appended after end, so it lies outside the span and
                    // is not clickable.
                    ssb.append(" ");

                    ssb.setSpan(new TagClickSpan(i),start, end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            //用spannablestring 实现
            Log.d(TAG, "updateTags: " + ssb.toString());
            tagsView.setText(ssb);
            // LinkMovementMethod routes taps to the ClickableSpan objects; without it the chips
            // would not respond.
            tagsView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    
    /**
     * Copies the model into the fields through loadFromQuanquan, then pushes the fields into the
     * views; empty values show the prompt strings and hide the delete-location button.
     */
    void refreshView(){
        loadFromQuanquan();

        if(!TextUtils.isEmpty(title)){
            topicEdit.setText(title);
        }
        else{
            topicEdit.setText("");
        }
        
        if (!TextUtils.isEmpty(address)){
            locationView.setText(address);
            deleteLocationButton.setVisibility(View.VISIBLE);
        }
        else{
            locationView.setText(R.string.choose_location);
            deleteLocationButton.setVisibility(View.INVISIBLE);
        }
        
        if(!TextUtils.isEmpty(musicName)){
            musicView.setText(musicName);
        }
        else{
            musicView.setText(R.string.choose_background_music);
        }
        
        allowMessageView.setCompoundDrawables(null, null, 
                isCommentsAllowed? checkedDrawable : uncheckedDrawable, null);
    }


    /**
     * Copies every editable field from quanquan when it exists; with no model the fields keep
     * their current values. maopaoId is taken from the model only while it is still 0, so an id
     * created by an upload is not overwritten.
     */
    void loadFromQuanquan(){
        if(quanquan != null){
            if (maopaoId == 0){
                maopaoId = quanquan.id;
            }
            title = quanquan.title;
            
            // A song chosen on this screen wins over the model's music and is written into the
            // model, so a server reload that replaces the model still keeps the user's choice.
            if(music == null){
                musicId = quanquan.musicId;
                musicName = quanquan.musicName;
                musicUrl = quanquan.musicUrl;
            }
            else{
                musicId = music.recordId;
                musicUrl = music.songLink;
                musicName = music.songName;
                
                quanquan.musicId = musicId;
                quanquan.musicName = musicName;
                quanquan.musicUrl = musicUrl;
            }
            
            // A model without coordinates gives LatLng(0, 0) here rather than null.
            latLng = new LatLng(quanquan.latitude, quanquan.longitude);
            address = quanquan.address;
            content = quanquan.content;
            openToView = quanquan.openToView;
            allowComments = quanquan.allowComments;
            
            isOpenToView = openToView == 1? true : false;
            isCommentsAllowed = allowComments == 1? true : false;
        }
    }

    /**
     * Posts ylq.getMaopao only when a post id is known, taking it from the model when the model
     * has a positive id; the reply goes to maopaoLoadHandler. For a new post with maopaoId 0
     * nothing is sent and the grid keeps what onCreate built.
     */
    void fetchMaopao() {
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("cmd", "ylq.getMaopao");
        
        if(quanquan != null && quanquan.id > 0){
            maopaoId = quanquan.id;
        }
        
        if(maopaoId > 0){
            params.put("id", String.valueOf(maopaoId));
            ServerApi.postToGateway(this, params, maopaoLoadHandler);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ServerApi.setSecure(this, true);
    }
    
    /**
     * Releases the location manager only if startLocation created one.
     */
    @Override
    protected void onDestroy() {
        if(this.locationManager != null){
            this.locationManager.destory();
        }
        super.onDestroy();
    }

    /**
     * Request code 4 brings the selected photos back to onActivityResult case 4.
     */
    void openPhotoSelector() {
        com.photoselector.util.CommonUtils.launchActivityForResult(this, PhotoSelectorActivity.class, 4);
    }

    /**
     * Passes the current photo and post ids; the reply arrives with request code 1 and is handled
     * by its result code.
     */
    void openChoosePano(){
        Intent intent = new Intent(this, ChoosePano.class);
        intent.putExtra("photo_id", photoId);
        intent.putExtra("maopao_id", maopaoId);
        startActivityForResult(intent, 1);
    }

    /**
     * Position 0 is the placeholder cell and opens a two-item dialog: item 0 picks photos, item 1
     * opens ChoosePano. Other positions act by the id of the clicked view: the thumbnail or cell
     * opens ProcessPhotoActivity for that photo, and the delete view asks for confirmation before
     * calling ylq.deleteMaopaoPhoto.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
        Log.d(TAG, "photoView onItemClick: position: " + position);
        Log.i(TAG, "photo onClick:" + position);
        if (position == 0) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setItems(R.array.add_photo_operation, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,
                        int which) {
                    switch (which) {
                        case 0:
                            openPhotoSelector();
                            break;
                        case 1:
                            openChoosePano();
                            break;
                    }

                }
            });
            ad.create();
            ad.show();

        }
        else {
            switch (view.getId()) {
                case R.id.thumb_image:
                case R.id.grid_item:{
                    // maopaoId is refreshed from the model here, so this branch needs quanquan to
                    // be set whenever real photos are in the grid.
                    QuanquanPhoto photo = photos.get(position);
                    photoId = photo.id;
                    maopaoId = quanquan.id;

                    Log.d(TAG, "edit photo: " + photoId + ", " + photo.textStickers);
                    Intent intent = new Intent(QuanquanActivity.this.context, ProcessPhotoActivity.class);
                    intent.putExtra("photo_id", photoId);
                    intent.putExtra("maopao_id", maopaoId);
                    intent.putExtra("photo_url", photo.url);
                    intent.putExtra("maopao_photo", photo);

                    // Coordinates are passed only when at least one is non-zero, since 0/0 stands
                    // for no location throughout this class.
                    if(photo.latitude !=0 || photo.longitude != 0){
                        intent.putExtra("photo_lat_lng", new LatLng(photo.latitude, photo.longitude));
                    }

                    startActivityForResult(intent, 1);
                    break;
                }

                case R.id.delete: {
                    final QuanquanPhoto photo = photos.get(position);
                    // The position is recorded before the dialog, and deletePhotoHandler removes
                    // that index from photos once the server confirms.
                    pendingDeletePosition = position;
                    if(photo != null){
                        final long photoIdToDelete = photo.id;
                        AlertDialog.Builder ad = new AlertDialog.Builder(context);
                        ad.setTitle(R.string.confirm_delete_photo)
                                .setPositiveButton(R.string.delete_photo, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                                        // A photo without a server id is sent with no id
                                        // parameter.
                                        if (photoIdToDelete > 0) {
                                            params.add(new BasicNameValuePair("id", String.valueOf(photoIdToDelete)));
                                        }
                                        ServerApi.postCmd(context,"ylq.deleteMaopaoPhoto", params, deletePhotoHandler);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                        ad.create().show();
                    }
                    
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * RESULT_OK replies are dispatched by request code; every other result code is handled by its
     * value regardless of which request produced it, which is how the request-code-1 screens
     * report back. super is called last on every path except case 4 with no selected photos, which
     * returns early.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode,resultCode: " + requestCode + "," + resultCode);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Result of the single-photo crop; the cropped file at outputUri, the original and
                // the current form values go to ProcessPhotoActivity, whose own reply arrives
                // under request code 1.
                case 3: {
                    //use default cached place
                    Log.d(TAG, "saveFileUri: " + outputUri.toString());

                    //always pass outputUri to the edit activity
                    Intent intent = new Intent(this, ProcessPhotoActivity.class);
                    intent.putExtra("uri", outputUri);
                    intent.putExtra("orig_uri", originalUri);
                    intent.putExtra("title", title);
                    intent.putExtra("music_id", musicId);
                    intent.putExtra("music_name", musicName);
                    intent.putExtra("music_url", musicUrl);
                    intent.putExtra("latlng", latLng);
                    intent.putExtra("content", content);
                    intent.putExtra("open_to_view", openToView);
                    intent.putExtra("allow_comments", allowComments);
                    intent.putExtra("maopao_id", maopaoId);
                    startActivityForResult(intent, 1);
                    break;
                }
                
                case 4:{
                    if(data == null || data.getExtras() == null){
                        break;
                    }
                    // The selector returns a serializable list of PhotoModel under the "photos"
                    // key.
                    List<com.photoselector.model.PhotoModel> selectedPhotos = (List<com.photoselector.model.PhotoModel>) data.getExtras().getSerializable("photos");
                    if (selectedPhotos != null && !selectedPhotos.isEmpty()) {
                        //启动截图的图片数目
                        if (selectedPhotos.size() != 1) {
                            // Several photos are cropped in the background with each model's own
                            // crop settings and then uploaded; a single photo goes through the
                            // interactive crop screen instead.
                            new PhotoCropTask(this, selectedPhotos).execute();

                        } else {
                            for (com.photoselector.model.PhotoModel item : selectedPhotos) {
                                // startCrop reads the originalUri field, which is set here just
                                // before the call.
                                originalUri = Uri.parse("file://" + item.getOriginalPath());
                                startCrop(originalUri);
                            }
                        }
                    }
                    else {
                        return;
                    }
                    break;
                }
                case 6:{
                    // Tags from ChooseTags are appended without checking for duplicates, then the
                    // chips are rebuilt.
                    ArrayList<QuanquanTag> result = data.getExtras().getParcelableArrayList("tags");
                    tags.addAll(result);
                    updateTags();
                    break;
                }
            }
        }
        else if(resultCode == 201){
            // Result 201 carries a picked location; only the text view is updated here, and the
            // delete button's visibility is left as it was.
            if(data  != null){
                latLng = data.getParcelableExtra("latlng");
                address = data.getStringExtra("address");
                locationView.setText(address);
            }
        }
        else if(resultCode == 210){
            // Result 210 closes this screen as well.
            finish();
        }
        else if(resultCode == 217){
            // Result 217 returns a newly added photo and, optionally, the saved post. A returned
            // post replaces the model; otherwise the photo is appended to the current model. In
            // both cases the photo is appended to the grid after the placeholder and the earlier
            // photos.
            Quanquan savedQuanquan = data.getParcelableExtra("quanquan");
            QuanquanPhoto photo = data.getParcelableExtra("maopao_photo");
            
            if(savedQuanquan != null){
                quanquan = savedQuanquan;
                if(maopaoId == 0){
                    maopaoId = quanquan.id;
                }
            }
            else{
                if(quanquan != null){
                    quanquan.photos.add(photo);
                }
            }

            if(photo != null){
                photos.add(photo);
            }
            
            photoAdapter.notifyDataSetChanged();
        }
        else if (resultCode == 218){
            // Result 218 returns an edited photo; it replaces the entry with the same id in the
            // model and, starting after the placeholder, in the grid. Nothing changes when no
            // model exists.
            QuanquanPhoto photo = data.getParcelableExtra("maopao_photo");
            if(quanquan != null){
                int length = quanquan.photos.size();
                for(int i=0; i < length; i++){
                    if (quanquan.photos.get(i).id == photo.id){
                        quanquan.photos.set(i, photo);

                        Log.d(TAG, "return photo: " + photo.textStickers);
                        Log.d(TAG, "orig: " + quanquan.photos.get(i).textStickers);

                        break;
                    }
                }
                
                for(int i=1; i< photos.size(); i++){
                    if(photos.get(i).id == photo.id){
                        photos.set(i, photo);
                        break;
                    }
                }
                photoAdapter.notifyDataSetChanged();
            }
        }
        else if(resultCode == 200){
            // Result 200 reloads the post from the server.
            fetchMaopao();
        }
        else if(resultCode == 216){
            // Result 216 returns a chosen song. A positive recordId is applied at once; otherwise
            // only basic fields are known, so music.getSong is requested with the song id and api
            // name, and musicDetailHandler overwrites the fields when the reply arrives.
            music = (SongInfo)data.getSerializableExtra("music");
            if(music.recordId > 0){  
                musicId = music.recordId;
                musicUrl = music.songLink;
                musicName = music.songName;
                
                if(quanquan != null){
                    quanquan.musicId = musicId;
                    quanquan.musicUrl = musicUrl;
                    quanquan.musicName = musicName;
                }
            }
            else{
                String apiName = data.getStringExtra("apiName");
                //should fetch the song info, and only get basic information
                com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                params.put("cmd", "music.getSong");
                params.put("apiName", apiName);
                params.put("songId", music.songId);
                ServerApi.postToGateway(this, params, musicDetailHandler);
            }
            
            try {
                Log.d(TAG, "onAcitivtyResult:music: " + music.toJson().toString(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            // The song name is shown immediately in both cases, before any detail request
            // completes.
            musicView.setText(music.songName);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens CropPhotoActivity with request code 3, writing to outputUri with an hratio of 3 and a
     * wratio of 2; the input is the originalUri field, while the uri argument is only logged.
     */
    private void startCrop(Uri uri) {
        Log.d(TAG, "startCropPhoto uri " + uri);
        Intent i = new Intent(this, CropPhotoActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("out", outputUri);
        i.putExtra("hratio", 3.0f)
         .putExtra("wratio", 2.0f);
        i.setData(originalUri);
        startActivityForResult(i, 3);
    }

    /**
     * Handles the form's own views; nothing here reaches the server until saveMaopao runs, and the
     * pickers answer through onActivityResult.
     */
    @Override
    public void onClick(View target) {
        switch (target.getId()) {
            case R.id.allow_leave_message:
                // Toggles only the local flag and its icon; the server learns the value on the
                // next saveMaopao.
                isCommentsAllowed = !isCommentsAllowed;
                allowMessageView.setCompoundDrawables(null, null,
                        isCommentsAllowed ? checkedDrawable : uncheckedDrawable, null);
                break;

            case R.id.choose_location:{
                Intent intent = new Intent(QuanquanActivity.this, ChooseLocation.class);
                // The current point is passed only when it exists and is not 0/0, so otherwise the
                // picker opens at its own default.
                if(latLng != null && (latLng.latitude != 0 || latLng.longitude != 0)){
                    intent.putExtra("latlng", latLng);
                }
                
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);
                break;
            }
            case R.id.deleteLocation:
                // With address empty and latLng null, saveMaopao omits the address, latitude and
                // longitude parameters.
                address = "";
                latLng = null;
                locationView.setText(R.string.choose_location);
                deleteLocationButton.setVisibility(View.INVISIBLE);
                break;
                
            case R.id.choose_background_music:{
                Intent intent = new Intent(QuanquanActivity.this, ChooseMusic.class); 
                startActivityForResult(intent, 1);
                break;
            }

            case R.id.add_tag:{
                Intent intent = new Intent(QuanquanActivity.this, ChooseTags.class);
                startActivityForResult(intent, 6);
                break;
            }

            case R.id.previewButton:{
                // Preview saves without publishing; updateHandler then opens the preview because
                // isPreview is true.
                isPreview = true;
                saveMaopao(false);
                break;
            }
            default:
                break;
        }

    }
    
    /**
     * Sends ylq.updateMaopao with the whole form, or nothing at all when no post id exists yet.
     * finish selects publish=1 with saveHandler, which closes the screen on success, or publish=0
     * with updateHandler, which may open the preview. title is read from the edit box here, so
     * typed text reaches the server only through this call.
     */
    void saveMaopao(boolean finish){
        if(maopaoId == 0 && quanquan != null){
            maopaoId = quanquan.id;
        }
        
        if(maopaoId > 0){
            com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
            params.put("cmd", "ylq.updateMaopao");
            params.put("id", String.valueOf(maopaoId));
            
            title = topicEdit.getText().toString();
            // An empty title is omitted rather than sent as an empty value.
            if(!TextUtils.isEmpty(title)){
                params.put("title", title);
            }
            
            params.put("music_id", String.valueOf(musicId));
            params.put("music_name", musicName);
            params.put("music_url", musicUrl);
            
            if(latLng != null) {
                params.put("latitude", String.valueOf(latLng.latitude));
                params.put("longitude", String.valueOf(latLng.longitude)); 
            }
            if(!TextUtils.isEmpty(address)){
                params.put("address", address);
            }
            
            params.put("content", content);
            // isOpenToView is set only by loadFromQuanquan, while isCommentsAllowed also follows
            // the toggle in onClick.
            params.put("open_to_view", isOpenToView ? "1" : "0");
            params.put("allow_comments", isCommentsAllowed? "1" : "0");
            Log.d(TAG, "tags: " + buildTagsJson());
            // Tags go as a JSON object string built by buildTagsJson.
            params.put("tags",buildTagsJson());
            params.put("publish", finish? "1" : "0");
            
            ServerApi.postToGateway(this, params, finish ? saveHandler : updateHandler);
        }
    }

    /**
     * Opens the web preview of the saved post with its id, the current title text and the model's
     * content; does nothing unless the save came from the preview button.
     */
    void openPreview(){
        if(isPreview){
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("id", maopaoId);
            intent.putExtra("title", topicEdit.getText().toString());
            intent.putExtra("desc", quanquan.content);
            startActivity(intent);
        }
    }

    /**
     * Deletes local crop outputs after an upload: for each photo with id 0 whose url lies under
     * the app cache directory, the file is removed. Nothing is deleted when quanquan is null, and
     * the activity's photos list is read at the time the task runs.
     */
    class CacheCleanTask extends AsyncTask<Void, Integer, Integer> {

        Context context;

        CacheCleanTask(Context context){
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return deleteCachedPhotos(params);
        }

        protected Integer deleteCachedPhotos(Void... ps) {
            if(quanquan != null){
                if(photos.size() > 0){
                    for(QuanquanPhoto photo: photos){
                        if(photo.id == 0){
                            // Only paths under getCacheDir are removed, so image files elsewhere
                            // are left in place.
                            if(photo.url.startsWith(context.getCacheDir().getAbsolutePath())){
                                new File(photo.url).delete();
                            }
                        }
                    }
                }
            }

            return 0;
        }
    }


    // crops the selected photos, then uploads them
    class PhotoCropTask extends AsyncTask<Void, Integer, Integer> {
        private final String logTag = PhotoCropTask.class.getSimpleName();
        /**
         * Per-photo working state; cropPhotos reassigns these fields for each photo in turn.
         */
        private Uri inputUri;
        private Uri outputUri;

        private File tempFile;
        private File outCacheFile;

        // x,y是否互换由rotation决定，不互换的话x横向，y竖向。右和下为正数。
        private RectF cropRect;
        private  int imageWidth;
        private  int imageHeight;
        private  int rotation = 0;
        private Uri outUri;
        /**
         * Output bounds from each model's crop extras, defaulting to 640 by 960 with JPEG quality
         * 75.
         */
        private int maxWidth;
        private int maxHeight;
        private int quality;

        /**
         * With keepAspect and fixedRatio both true, an empty crop rectangle becomes the largest
         * centred 2:3 (width:height) region of the image.
         */
        private boolean keepAspect = true;
        private boolean fixedRatio = true;
        private float aspectWidth = 2;
        private float aspectHeight = 3;
        private String mimeType;

        private Context context;
        private Bundle extras;
        /**
         * PhotoModel items from the photo selector; this field shadows the activity's photos list,
         * which is reached as QuanquanActivity.this.photos.
         */
        List<com.photoselector.model.PhotoModel> photos;

        public PhotoCropTask(Context context, List<com.photoselector.model.PhotoModel> selectedPhotos) {
            this.context = context;
            this.photos = selectedPhotos;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            showProgress(progress);
        }

        /**
         * Runs on the UI thread through publishProgress; refreshing the adapter lets photos
         * appended by cropPhotos appear as each one finishes.
         */
        protected void showProgress(Integer... progress) {
            QuanquanActivity.this.photoAdapter.notifyDataSetChanged();
            Log.d(TAG, "loading..." + progress[0] + "%");
        }

        @Override
        protected void onPreExecute() {
            QuanquanActivity.this.showLoading(QuanquanActivity.this.getResources().getString(R.string.cropping_photos));
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return cropPhotos(params);
        }

        /**
         * For each selected photo: copies the source into a temp file, reads its size, type, EXIF
         * time and location, computes the crop rectangle in file coordinates, then writes the
         * cropped and scaled JPEG to a cache file, or copies the file when nothing would change. A
         * photo that throws or cannot be decoded is skipped with state 3; one that completes gets
         * state 2 and is appended to the grid, where PhotoUploadTask picks it up.
         */
        protected Integer cropPhotos(Void... params) {
            int count = photos.size();

            int done = 0;

            for (com.photoselector.model.PhotoModel item : photos) {
                QuanquanPhoto photo = new QuanquanPhoto();
                // uploadState values used here: 1 while cropping, 2 when ready to upload, 3 when
                // skipped; only state 2 is uploaded.
                photo.uploadState = 1;
                extras = item.getCropExtras();
                // A model without crop extras is skipped and never added to the grid.
                if (extras == null) {
                    photo.uploadState = 3;
                    continue;
                }

                // Cleared per photo so the block below allocates a fresh cache file for each one.
                outUri = null;

                inputUri = extras.getParcelable("data");
                cropRect = item.getCropRect();
                maxWidth = extras.getInt("maxwidth", 640);
                maxHeight = extras.getInt("maxheight", 960);
                quality = extras.getInt("quality", 75);
                rotation = item.getRotation();

                AssetFileDescriptor fd = null;
                AssetFileDescriptor outFd = null;
                InputStream in = null;
                OutputStream out = null;

                byte[] tmp = new byte[4096];

                try {
                    // The source is first copied into a temp file because ExifInterface and
                    // BitmapRegionDecoder below both work from a file path.
                    tempFile = AppUtils.getTempImageFile(((Activity)context));
                    outputUri = Uri.fromFile(tempFile);

                    fd = context.getContentResolver().openAssetFileDescriptor(inputUri, "r");
                    in = fd.createInputStream();
                    outFd = context.getContentResolver().openAssetFileDescriptor(outputUri, "w");
                    out = outFd.createOutputStream();
                    int n = in.read(tmp);
                    while (n >= 0) {
                        // Cancelling during the copy ends the whole task with result 1; photos
                        // already appended stay in the grid.
                        if (isCancelled()) {
                            photo.uploadState = 3;
                            return 1;
                        }
                        out.write(tmp, 0, n);
                        n = in.read(tmp);
                    }
                    in.close();
                    out.close();
                    fd.close();
                    outFd.close();

                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // A bounds-only decode reads width, height and MIME type without allocating
                    // the bitmap; a negative size means the file is not a decodable image.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(tempFile.getAbsolutePath(), opts);

                    if (opts.outWidth < 0 || opts.outHeight < 0) {
                        photo.uploadState = 3;
                        continue;
                    }
                    imageWidth = opts.outWidth;
                    imageHeight = opts.outHeight;
                    mimeType = opts.outMimeType;

                    if (!("image/jpeg".equals(mimeType) || "image/png".equals(mimeType))) {
                        photo.uploadState = 3;
                    }
                    
                    ExifInterface exifInterface = new ExifInterface(tempFile.getAbsolutePath());
                    String takeTime = com.photoselector.util.CommonUtils.getTakeTime(exifInterface);

                    photo.takeTime = takeTime;
                    LatLng latLng = CommonUtils.getExifLatLng(tempFile.getAbsolutePath());
                    if (latLng != null) {
                        photo.latitude = latLng.latitude;
                        photo.longitude = latLng.longitude;
                    }

                    Log.d(TAG, "take_time: " + takeTime);

                    // 确定方向
                    if (rotation == 90 || rotation == 270) {
                        // For a quarter-turn rotation the width and height are swapped, so
                        // imageWidth and imageHeight describe the image as displayed; cropRect is
                        // in those displayed coordinates.
                        int tmp_num = imageWidth;
                        imageWidth = imageHeight;
                        imageHeight = tmp_num;
                    }
                    if (cropRect == null) {
                        cropRect = new RectF();
                    }
                    // An empty crop rectangle means the whole image, narrowed to a centred 2:3
                    // region. Example: 4000x3000 displayed gives 4000*3/2 = 6000 > 3000, so fw =
                    // 3000*2/3 = 2000 and fh = 3000, giving left 1000, right 3000, top 0, bottom
                    // 3000.
                    if (cropRect.isEmpty()) {
                        cropRect.left = 0;
                        cropRect.top = 0;
                        cropRect.right = imageWidth;
                        cropRect.bottom = imageHeight;
                        if (keepAspect) {
                            float fw = imageWidth;
                            float fh = imageHeight;
                            if (fixedRatio) {
                                // Keeps the full width when the matching 2:3 height fits,
                                // otherwise keeps the full height and narrows the width.
                                if (imageWidth * aspectHeight / aspectWidth <= fh) {
                                    fh = imageWidth * aspectHeight / aspectWidth;
                                } else {
                                    fw = imageHeight * aspectWidth / aspectHeight;
                                }
                            }
                            Log.d(logTag, "fw:fh: " + fw + ":" + fh);
                            cropRect.left = (imageWidth - fw) / 2;
                            cropRect.right = cropRect.left + fw;
                            cropRect.top = (imageHeight - fh) / 2;
                            cropRect.bottom = cropRect.top + fh;

                            Log.d(logTag, "cropBounds: " + cropRect);
                        }
                    }

                    // Maps cropRect from displayed coordinates back into the stored file's
                    // coordinates, where BitmapRegionDecoder works. Example with rotation 90, file
                    // 4000x3000 (displayed 3000x4000) and crop left 167, top 0, right 2833, bottom
                    // 4000: the file rectangle is left 0, top 3000-2833 = 167, right 4000, bottom
                    // 3000-167 = 2833.
                    RectF uncroppedRect = new RectF(cropRect);
                    switch (rotation) {
                        case 90:
                            uncroppedRect.left = cropRect.top;
                            uncroppedRect.top = imageWidth - cropRect.right;
                            uncroppedRect.right = cropRect.bottom;
                            uncroppedRect.bottom = imageWidth - cropRect.left;
                            break;
                        case 180:
                            uncroppedRect.left = imageWidth - cropRect.right;
                            uncroppedRect.top = imageHeight - cropRect.bottom;
                            uncroppedRect.right = imageWidth - cropRect.left;
                            uncroppedRect.bottom = imageHeight - cropRect.top;
                            break;
                        case 270:
                            uncroppedRect.left = imageHeight - cropRect.bottom;
                            uncroppedRect.top = cropRect.left;
                            uncroppedRect.right = imageHeight - cropRect.top;
                            uncroppedRect.bottom = cropRect.right;
                            break;
                    }

                    // Full-image size as stored after rotation, used only to detect the no-change
                    // case below.
                    int rotatedWidth = rotation % 180 == 0 ? imageWidth : imageHeight;
                    int rotatedHeight = rotation % 180 == 0 ? imageHeight : imageWidth;
                    Matrix matrix = new Matrix();

                    // One uniform scale factor: first limit the file-space width to maxWidth, then
                    // shrink further if the scaled height still exceeds maxHeight. Example: a
                    // 2000x3000 region with 640x960 limits gives sx = 640/2000 = 0.32, and
                    // 3000*0.32 = 960 is not above 960, so the result is 640x960.
                    float sx = 1;
                    if (uncroppedRect.right - uncroppedRect.left > maxWidth) {
                        sx = maxWidth / (uncroppedRect.right - uncroppedRect.left);
                    }
                    if ((uncroppedRect.bottom - uncroppedRect.top) * sx > maxHeight) {
                        sx = maxHeight / (uncroppedRect.bottom - uncroppedRect.top);
                    }

                    // Output size in displayed orientation: for 90 or 270 the file-space height
                    // becomes the output width. In the rotation-90 example the 4000x2666 file
                    // region gives sx = 640/4000 = 0.16 and an output of 427x640.
                    int resultWidth = Math.round((rotation % 180 == 0 ? uncroppedRect.right - uncroppedRect.left
                            : uncroppedRect.bottom - uncroppedRect.top) * sx);
                    int resultHeight = Math.round((rotation % 180 == 0 ? uncroppedRect.bottom - uncroppedRect.top
                            : uncroppedRect.right - uncroppedRect.left) * sx);

                    int bitmapRegionLeft, bitmapRegionTop, bitmapRegionWidth, bitmapRegionHeight;
                    bitmapRegionWidth = Math.round(uncroppedRect.right - uncroppedRect.left);
                    bitmapRegionHeight = Math.round(uncroppedRect.bottom - uncroppedRect.top);
                    bitmapRegionLeft = Math.round(uncroppedRect.left);
                    bitmapRegionTop = Math.round(uncroppedRect.top);
                    // The matrix scales each tile, shifts it so that the rotation about the origin
                    // lands inside the output bitmap, then rotates. For rotation 90 the scaled
                    // region spans 0..640 by 0..427; translating by -427 in y and rotating 90
                    // degrees maps it onto 0..427 by 0..640, the output size.
                    matrix.postScale(sx, sx);
                    switch (rotation) {
                        case 90:
                            matrix.postTranslate(0, -resultWidth);
                            break;
                        case 180:
                            matrix.postTranslate(-resultWidth, -resultHeight);
                            break;
                        case 270:
                            matrix.postTranslate(-resultHeight, 0);
                            break;
                    }
                    matrix.postRotate(rotation);

                    // outUri was cleared at the top of the loop, so each photo gets its own cache
                    // file from AppUtils.getCroppedFile.
                    if (outUri == null) {
                        outCacheFile = AppUtils.getCroppedFile((Activity)context);
                        Log.d(logTag, "outCachePath: " + outCacheFile.getAbsolutePath());
                        outUri = Uri.fromFile(outCacheFile);
                    }

                    // When there is no rotation, the source is already JPEG and the output equals
                    // the full image size, the temp file is copied byte for byte instead of
                    // re-encoded. Example: a 640x960 JPEG with no crop keeps the full 2:3 area, sx
                    // stays 1, and the result 640x960 matches.
                    if (rotation == 0 && "image/jpeg".equals(mimeType) && rotatedWidth == resultWidth
                            && rotatedHeight == resultHeight) {
                        outFd = context.getContentResolver().openAssetFileDescriptor(outUri, "w");
                        in = new FileInputStream(tempFile);
                        out = outFd.createOutputStream();

                        n = in.read(tmp);
                        while (n >= 0) {

                            out.write(tmp, 0, n);
                            n = in.read(tmp);
                        }
                        in.close();
                        out.close();
                        outFd.close();
                        Log.i(logTag, "Took a shortcut and didn't crop");
                    } else {
                        BitmapFactory.Options o2 = new BitmapFactory.Options();
                        o2.inPreferQualityOverSpeed = true;
                        Rect rect = new Rect();
                        // Decodes the source region in 256-pixel tiles and draws each at its
                        // offset through the matrix, so the full-resolution image is never decoded
                        // in one piece; only the output bitmap is held whole.
                        BitmapRegionDecoder tempDecoder = BitmapRegionDecoder.newInstance(tempFile.getAbsolutePath(), true);
                        Bitmap bTile = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
                        Canvas bTileCanvas = new Canvas(bTile);
                        Paint tilePaint = new Paint();
                        tilePaint.setFilterBitmap(true);
                        bTileCanvas.concat(matrix);
                        for (int x = 0; x < bitmapRegionWidth; x += 256) {
                            for (int y = 0; y < bitmapRegionHeight; y += 256) {
                                rect.left = bitmapRegionLeft + x;
                                rect.top = bitmapRegionTop + y;
                                // Edge tiles are clipped to the region's width and height so
                                // decodeRegion never reads past the crop.
                                rect.right = Math.min(x + 256, bitmapRegionWidth) + bitmapRegionLeft;
                                rect.bottom = Math.min(y + 256, bitmapRegionHeight) + bitmapRegionTop;
                                Bitmap subset = tempDecoder.decodeRegion(rect, o2);
                                bTileCanvas.drawBitmap(subset, x, y, tilePaint);
                                // Cancellation is checked after each tile and ends the task with
                                // result 1.
                                if (isCancelled()) {
                                    return 1;
                                }
                            }
                        }

                        outFd = context.getContentResolver().openAssetFileDescriptor(outUri, "w");
                        out = outFd.createOutputStream();
                        // The result is written as JPEG at the extras' quality, whatever the
                        // source type.
                        bTile.compress(Bitmap.CompressFormat.JPEG, quality, out);

                        out.close();
                        outFd.close();
                    }

                } catch (IOException e) {
                    // Any failure marks the photo skipped and moves to the next one; the finally
                    // block still closes the streams first.
                    e.printStackTrace();
                    photo.uploadState = 3;
                    continue;
                } catch (Exception e) {

                    e.printStackTrace();
                    photo.uploadState = 3;
                    continue;
                }

                finally {
                    // Covers exits by continue, return or exception; errors while closing are
                    // ignored.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    if (outFd != null) {
                        try {
                            outFd.close();
                        } catch (IOException e) {
                        }
                    }
                    if (fd != null) {
                        try {
                            fd.close();
                        } catch (IOException e) {
                        }
                    }
                }

                // Reached only when cropping completed; the temp copy is no longer needed once the
                // cache file is written.
                if (tempFile != null) {
                    tempFile.delete();
                }

                photo.uploadState = 2;
                Log.d(logTag, "outCachePath: " + outCacheFile.getAbsolutePath());
                // url and thumbnailUrl both point at the local cache file; buildUploadParams later
                // relies on the leading slash of this absolute path.
                photo.url = outCacheFile.getAbsolutePath();
                photo.thumbnailUrl = outCacheFile.getAbsolutePath();
                // The list is changed on the UI thread because the grid adapter reads it there.
                runOnUiThread(() -> QuanquanActivity.this.photos.add(photo));
                done++;
                // Progress counts only completed photos. Example: with 3 photos, the values 33, 66
                // and 100 are published; if one is skipped, the last value is 66.
                publishProgress((int) ((float) done / count * 100.0f));
            }

            return 0;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Integer result) {

            onCropDone(result);
        }

        /**
         * Called from onPostExecute, so it does not run after a cancellation; it starts the upload
         * whatever result cropPhotos returned.
         */
        protected void onCropDone(Integer result) {
            Log.d(TAG, "crop done!, begin upload");
            QuanquanActivity.this.dismissLoading();
            //here we can start new thread to upload photos
            PhotoUploadTask uploader = new PhotoUploadTask();
            uploader.execute();
        }

        /**
         * Uploads each grid photo in state 2 with a synchronous request on the background thread,
         * then resets the grid from the model.
         */
        class PhotoUploadTask extends AsyncTask<Void, Integer, Integer> {
            String errorMessage = null;

            @Override
            protected void onPreExecute() {
                QuanquanActivity.this.showLoadingIndicator(R.string.uploading_photos);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                return uploadPhotos(params);
            }

            /**
             * Stops at the first IOException and returns 1 with its message; photos after it are
             * not uploaded in this run. Photos in any other state, including the placeholder, are
             * skipped.
             */
            protected Integer uploadPhotos(Void... params) {
                Integer ret = 0;
                for (QuanquanPhoto  photo : QuanquanActivity.this.photos) {
                    if (photo.uploadState != 2) {
                        continue;
                    }


                    try {
                        uploadPhoto(photo);

                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = e.getMessage();
                        ret = 1;
                        break;

                    }
                }
                return ret;
            }

            @Override
            protected void onPostExecute(Integer result) {
                onUploadDone(result);
            }

            /**
             * After a failure a toast shows the generic message, followed by the exception text
             * when there is one. The grid is then rebuilt from the placeholder plus
             * quanquan.photos, which uploadPhoto extended with each uploaded photo's server copy,
             * so local entries are replaced by server ones.
             */
            protected void onUploadDone(Integer result) {
                QuanquanActivity.this.dismissLoading();
                if (result != 0) {
                    String msg = getResources().getString(R.string.uploading_photos_failed);
                    Toast.makeText(context, TextUtils.isEmpty(errorMessage) ? msg : msg + "," + errorMessage, Toast.LENGTH_SHORT).show();
                }

                // The local entries are kept in uploadedPhotos, and CacheCleanTask is started to
                // remove cache files.
                QuanquanActivity.this.uploadedPhotos.addAll(QuanquanActivity.this.photos);
                new CacheCleanTask(QuanquanActivity.this.getBaseContext()).execute();

                //reset photos.
                QuanquanActivity.this.photos.clear();

                QuanquanActivity.this.photos.add(0, new QuanquanPhoto());
                if(quanquan != null){
                    QuanquanActivity.this.photos.addAll(quanquan.photos);
                }

                photoAdapter.notifyDataSetChanged();
                Log.d(TAG, "done upload");
            }

            /**
             * Builds the multipart body for one photo: batch=1, the post id when known, each
             * coordinate that is non-zero, address and take time when present, and the file part.
             * A url that is null or not an absolute path throws IOException, which stops the
             * upload loop.
             */
            private MultipartParams buildUploadParams(QuanquanPhoto photo) throws IOException{

                MultipartParams params = new MultipartParams();
                params.addPart("batch", "1");
                Log.d(TAG, "maopao_id: " + maopaoId);

                if(maopaoId > 0){
                    params.addPart("maopao_id", String.valueOf(maopaoId));
                }

                if(photo.latitude != 0){
                    params.addPart("latitude", String.valueOf(photo.latitude));
                }
                if(photo.longitude != 0){
                    params.addPart("longitude", String.valueOf(photo.longitude));
                }

                if(!TextUtils.isEmpty(photo.address)){
                    params.addPart("address", photo.address);
                }
                
                if(!TextUtils.isEmpty(photo.takeTime)){
                    params.addPart("take_time",photo.takeTime);
                }
                

                if(photo.url != null&& photo.url.startsWith("/")){
                    //use the cached photo
                    File file = new File(photo.url);
                    if(file !=null && file.exists() && file.getAbsolutePath() != null){
                        try{
                            // The file part is named after the cache file with ".jpg" appended and
                            // typed as image/jpeg.
                            params.addPart("photo", file.getName()+".jpg", new FileInputStream(new File(file.getAbsolutePath())), "image/jpeg", false);
                        }
                        catch(IOException e){
                            e.printStackTrace();
                        }
                    }
                }
                else{
                    throw new IOException();
                }

                return params;
            }
            /**
             * Posts one photo to the gateway URL with cmd=ylq.addMaopaoPhoto and the session
             * parameter in the query string, and the multipart body as entity. A non-200 HTTP
             * status, a ret other than "200", or a code other than 1 throws IOException carrying
             * the server text when there is any; a reply that is not valid JSON is only logged.
             */
            void uploadPhoto(QuanquanPhoto photo) throws IOException{
                MultipartParams params = buildUploadParams(photo);
                SyncUploadClient uploadClient = new SyncUploadClient();

                String url = ServerApi.getGatewayUrl();
                com.loopj.android.http.RequestParams queryParams = new com.loopj.android.http.RequestParams();
                queryParams.put("cmd", "ylq.addMaopaoPhoto");
                ServerApi.addSessionParam(QuanquanActivity.this, queryParams);
                url = ServerApi.client.getUrlWithQueryString(url, queryParams);
                Log.d(TAG, "url: " + url);
                String response  = uploadClient.postEntity(QuanquanActivity.this,
                        (DefaultHttpClient) ServerApi.client.getHttpClient(), ServerApi.client.getHttpContext(), url,params, params.getContentType().getValue());

                // A new SyncUploadClient is made per call and its code stays 0 when the request
                // throws, so a failed connection also takes the IOException branch.
                if(uploadClient.getResponseCode() == 200){
                    try {
                        JSONObject json = new JSONObject(response);
                        String ret = json.optString("ret");
                        Log.d(TAG, "response: " + json.toString(2));

                        if(ret != null && "200".equals(ret)){
                            JSONObject data = json.optJSONObject("data");

                            if(data != null && data.optInt("code") == 1){
                                String msg = data.optString("msg");
                                QuanquanPhoto uploadedPhoto = QuanquanPhoto.fromJson(data.optJSONObject("photo"));

                                // With no post yet, the first uploaded photo creates one: a new
                                // model takes the server's maopaoId, and later photos in the same
                                // run are attached to it through maopao_id.
                                if(0 == maopaoId){
                                    quanquan = new Quanquan();
                                    if(photo !=null){
                                        quanquan.photos.add(uploadedPhoto);
                                        quanquan.id = uploadedPhoto.maopaoId;
                                        maopaoId = uploadedPhoto.maopaoId;
                                    }
                                }
                                else{
                                    quanquan.photos.add(uploadedPhoto);
                                }
                            }
                            else{
                                String errMsg = data == null ? null : data.optString("value");
                                if(TextUtils.isEmpty(errMsg)){
                                    errMsg = getResources().getString(R.string.edit_failed);
                                }
                                throw new IOException(errMsg);
                            }
                        }
                        else{
                            JSONObject data = json.optJSONObject("data");
                            throw new IOException(data == null ? null : data.optString("value"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else{
                    throw new IOException();
                }
            }
        }
    }

    /**
     * Sends the current photo order as ylq.updateMaopao photoIds after a drag; isPreview is
     * cleared so the reply only shows the server message. Nothing is sent while no post id exists.
     */
    void updatePhotoIds(){
        if(maopaoId == 0 && quanquan != null){
            maopaoId = quanquan.id;
        }

        if(maopaoId > 0){
            com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
            params.put("cmd", "ylq.updateMaopao");
            params.put("id", String.valueOf(maopaoId));
            String ids = buildPhotoIds();
            Log.d(TAG, "ids: " + ids);
            
            params.put("photoIds", ids);
            isPreview = false;
            ServerApi.postToGateway(this, params, updateHandler);
        }
    }

    /**
     * Builds a JSON object of the selected tags: tags with a server id use it as key, new ones get
     * keys N0, N1 and so on. Example: [a (no id), b (id 7), c (no id)] gives
     * {"N0":"a","7":"b","N1":"c"} in HashMap order; two tags sharing an id keep only the later
     * one.
     */
    String buildTagsJson(){
        HashMap<String, String> data = new HashMap<String, String>();

        int nTags = 0;
        for(QuanquanTag tag : tags){
            if(tag.selected == 0){
                continue;
            }

            if (TextUtils.isEmpty(tag.id)){
                data.put("N"+ (nTags++), tag.tag);
            }
            else {
                data.put(tag.id, tag.tag);
            }
        }

        return new JSONObject(data).toString();
    }

    /**
     * Joins positive photo ids in list order with commas and drops the trailing comma. Example:
     * placeholder (id 0), 12, 15 gives "12,15"; with no positive ids the result is an empty
     * string.
     */
    String buildPhotoIds(){
        StringBuilder idString = new StringBuilder();

        for(QuanquanPhoto photo : photos){
            if(photo.id > 0){
                idString.append(String.valueOf(photo.id));
                idString.append(',');
            }
        }

        if (idString.length() > 0) idString.deleteCharAt(idString.length()-1);
        return idString.toString();
    }

    /**
     * Local photo entries kept after an upload run; filled in onUploadDone.
     */
    protected List<QuanquanPhoto> uploadedPhotos = new ArrayList<QuanquanPhoto>();
    /**
     * Grid contents shared with PhotoDragAdapter and the background tasks; index 0 holds the
     * placeholder add-photo cell, and every rebuild puts it there first.
     */
    protected List<QuanquanPhoto> photos = new ArrayList<QuanquanPhoto>();


    /**
     * These four callbacks are left empty; only the AMapLocation variant below acts on a fix.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * On the first fix without error, stores the point, releases the location manager so no
     * further fixes arrive, and starts an asynchronous reverse geocode with a radius of 200 whose
     * answer comes to onRegeocodeSearched.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if(aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0){
            latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            locationManager.destory();

            RegeocodeQuery regeocodeQuery = new RegeocodeQuery(GeoUtils.toLatLonPoint(latLng), 200.0f,
                    GeocodeSearch.AMAP);
            geocodeSearch.getFromLocationAsyn(regeocodeQuery);
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        // rCode 0 with a formatted address sets the address with a fixed suffix appended, shows it
        // and reveals the delete button; codes 27 and 32 map to the network and key error
        // messages, and any other code is shown after a generic error text.
        if (rCode == 0) {
            if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                            && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                address = regeocodeResult.getRegeocodeAddress().getFormatAddress()
                        + "附近";
                locationView.setText(address);
                deleteLocationButton.setVisibility(View.VISIBLE);
                ToastUtils.showToast(QuanquanActivity.this, address);
            } else {
                ToastUtils.showToastRes(this, R.string.no_result);
            }
        } else if (rCode == 27) {
            ToastUtils.showToastRes(this, R.string.error_network);
        } else if (rCode == 32) {
            ToastUtils.showToastRes(this, R.string.error_key);
        } else {
            ToastUtils.showToast(this, getString(R.string.error_other) + rCode);
        }
    }

    /**
     * Grid index of the photo awaiting a delete reply; set in onItemClick and set to 0 in
     * deletePhotoHandler's finally block.
     */
    private int pendingDeletePosition = -1;

    /**
     * Handles ylq.deleteMaopaoPhoto. On code 1 it removes the pending index from the grid and the
     * removed object from quanquan.photos, then refreshes; on other codes it shows the server msg,
     * and a missing key or any other exception shows a generic failure.
     */
    com.loopj.android.http.JsonHttpResponseHandler deletePhotoHandler = new JsonResponseHandler(){

        @Override
        public void onStart() {

        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onSuccess(JSONObject json) {
            super.onSuccess(json);

            try {
                String ret = json.getString("ret");
                if ("200".equals(ret)) { //success
                    JSONObject data = json.getJSONObject("data");
                    int code = data.getInt("code");
                    if(code == 1){
                        Toast.makeText(context, R.string.operation_success, Toast.LENGTH_SHORT).show();
                        Log.d(TAG, "deleting photo in " + pendingDeletePosition);
                        // photos.remove(int) returns the removed photo, which is then removed from
                        // the model by equals.
                        quanquan.photos.remove(photos.remove(pendingDeletePosition));

                        photoAdapter.notifyDataSetChanged();
                        pendingDeletePosition = -1;
                    }
                    else{
                        String value = data.getString("msg");
                        value = getResources().getString(R.string.operation_failed) + "," + value;


                        Toast.makeText(context,value, Toast.LENGTH_SHORT).show();
                    }
                }

            } catch (Exception e) {
                Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
            finally{
                pendingDeletePosition = 0;
            }
        }
    };
    /**
     * Clickable chip for one tag; a tap removes the tag at the stored index from tags and rebuilds
     * all chips, which renumbers the remaining spans.
     */
    class TagClickSpan extends ClickableSpan{
        private int position;

        TagClickSpan(int position){
            this.position = position;
        }
        @Override
        public void onClick(View widget) {
            Log.d(TAG, this.position + " widget onClick, " + ((TextView)widget).getSelectionStart() + ", " + ((TextView)widget).getSelectionEnd() );
            tags.remove(position);
            updateTags();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // White text on a translucent black background, without the default link underline.
            ds.setColor(Color.WHITE);
            ds.bgColor = Color.parseColor("#99000000");
            ds.setUnderlineText(false);
        }
    }

    @Override
    public void onItemDragStarted(int position) {
        
    }

    @Override
    public void onItemDragging(int position, float x, float y) {

    }

    /**
     * Every drop sends the photo order to the server, even when the position did not change.
     */
    @Override
    public void onItemDragEnded(int fromPosition, int position) {
        updatePhotoIds();
    }

    /**
     * Synchronous client used on PhotoUploadTask's background thread; it records the HTTP status
     * of the last request and returns the body, or null when the request throws.
     */
    class SyncUploadClient extends com.loopj.android.http.SyncHttpClient{
        private int responseCode;

        /** Posts the entity with the given client and context on the calling thread; answers the reply body. */
        public String postEntity(android.content.Context context, DefaultHttpClient client, org.apache.http.protocol.HttpContext httpContext,
                String url, org.apache.http.HttpEntity entity, String contentType) {
            org.apache.http.client.methods.HttpPost request = new org.apache.http.client.methods.HttpPost(url);
            request.setEntity(entity);
            request.addHeader("Content-Type", contentType);
            try {
                org.apache.http.HttpResponse response = client.execute(request, httpContext);
                responseCode = response.getStatusLine().getStatusCode();
                return org.apache.http.util.EntityUtils.toString(response.getEntity(), "UTF-8");
            } catch (IOException e) {
                return onRequestFailed(e, null);
            }
        }

        @Override
        public int getResponseCode() {
            return responseCode;
        }

        /**
         * Returning null makes postEntity answer null on failure while responseCode keeps its
         * previous value.
         */
        @Override
        public String onRequestFailed(Throwable error, String content) {
            return null;
        }
    }
}
