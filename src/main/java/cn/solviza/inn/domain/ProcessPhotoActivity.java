/*
 * Lets the user edit one photo before uploading it. The image comes either from a local file URI
 * or from a remote URL loaded with Glide. The user can apply a local filter, pick a server-side
 * effect, set a location, and add text and image stickers on the MarkersView. A mode extra chooses
 * between the full editor (0) and a reduced one (1), which hides filters, effects and location and
 * instead fetches the photo's coordinates from the server by panoId. Filtering and JPEG saving run
 * on worker threads that report back through a Handler using message codes; a finished save
 * triggers submitPhoto, which builds a multipart request and, on a successful reply, returns the
 * photo to the caller with a result code and closes. Results from the pickers and editors it
 * launches arrive in onActivityResult, dispatched mostly by result code rather than request code.
 */
package cn.solviza.inn.domain;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.adapter.DividerItemDecoration;
import cn.solviza.inn.adapter.EffectAdapter;
import cn.solviza.inn.adapter.FilterAdapter;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.ColorUtil;
import cn.solviza.inn.common.CommonUtils;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.custom.MarkersView;
import cn.solviza.inn.filter.ImageFilters;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.ImageSticker;
import cn.solviza.inn.model.Quanquan;
import cn.solviza.inn.model.QuanquanPhoto;
import cn.solviza.inn.model.TextSticker;
import cn.solviza.inn.model.WebEffect;
import cn.solviza.inn.model.YLQFontFamily;
import cn.solviza.inn.util.BitmapCache;
import cn.solviza.inn.util.BitmapUtils;
import cn.solviza.inn.util.GeoUtils;
import cn.solviza.inn.util.ToastUtils;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ProcessPhotoActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, GeocodeSearch.OnGeocodeSearchListener {
    private static final String TAG = ProcessPhotoActivity.class.getSimpleName();
    private final int initialMode = -1;
    /**
     * Message codes for uiHandler. Worker threads send a start and a complete or failed code, so
     * the loading dialog is shown and dismissed on the UI thread.
     */
    private static final int MSG_START_FILTER = 1;
    private static final int MSG_FILTER_COMPLETE = 2;
    private static final int MSG_START_SAVE = 3;
    private static final int MSG_SAVE_COMPLETE = 4;
    private static final int MSG_SAVE_FAILED = 5;
    private static final int MSG_BITMAP_READY = 6;
    /**
     * Which list the shared recyclerView currently shows: -1 none, 1 web effects, 2 filters.
     * toggleFilters, toggleWebEffects, onItemSelected and the text launchers all branch on it.
     */
    private int panelState = -1;

    /**
     * Crop source and destination, both taken from AppUtils.getCroppedUri in onCreate.
     * cropInputUri is replaced by the picked photo before cropping starts.
     */
    public Uri cropInputUri = null;
    public Uri cropOutputUri = null;

    @InjectView(R.id.location)
    private LinearLayout locationLayout;
    @InjectView(R.id.address)
    private TextView addressView;
    @InjectView(R.id.marker)
    private ImageButton markerButton;
    @InjectView(R.id.auto_marker)
    private ImageButton autoMarkerButton;
    @InjectView(R.id.sticker)
    private ImageButton stickerButton;
    /**
     * Visible only while a location is set; tapping it clears the location.
     */
    @InjectView(R.id.remove_location)
    ImageView removeLocationView;

    private GeocodeSearch geocodeSearch;
    /**
     * Photo location. It comes from the intent, the EXIF data, the pano info reply or the location
     * picker, and is cleared by remove_location. submitPhoto sends latitude and longitude only
     * when it is non-null.
     */
    private LatLng photoLatLng = null;
    /**
     * Readable location text, filled by reverse geocoding or the location picker; submitted only
     * when non-empty.
     */
    private String address = "";
    private FilterAdapter filterAdapter;
    private EffectAdapter webEffectAdapter;

    /**
     * Unfiltered bitmap that every filter is applied to and that filter position 0 restores. It
     * stays null until the local drawable is decoded or Glide delivers the remote image.
     */
    private Bitmap originalBitmap;

    private Uri photoUri;
    private Intent intent;
    /**
     * Effect fields sent with the upload in mode 0. effectName is overwritten from webEffects when
     * an effect above index 0 is selected.
     */
    private String effectName = "";
    private String effectConfig = "";

    private String takeTime = "";
    /**
     * maopaoId 0 makes submitHandler wrap the returned photo in a new Quanquan. panoId is read
     * only in mode 1.
     */
    private long maopaoId = 0, panoId;

    /**
     * photoId above 0 means an existing photo is updated. It selects the update command and is
     * sent as id in place of maopao_id.
     */
    private long photoId = 0;
    /**
     * savedPhotoPath is set only after a filtered image has been written to the cache.
     * initialEffect holds the effect of a re-edited photo and is matched against the effect list
     * once that list loads.
     */
    private String photoUrl = null, savedPhotoPath = null, initialEffect = null;
    /**
     * Index into webEffects. submitPhoto and the add-text launcher use it only when it is above 0,
     * so 0 acts as no effect.
     */
    private int selectedEffectIndex = 0;
    private List<WebEffect> webEffects = new ArrayList<WebEffect>();
    QuanquanPhoto photo;
    /**
     * 0 is the full editor and 1 the reduced pano mode, read from the "mode" extra with 0 as
     * default.
     */
    private int mode = 0;

    private TextView titleView;

    @InjectView(R.id.imageView)
    private ImageView imageView;
    @InjectView(R.id.recyclerView)
    private RecyclerView recyclerView;

    @InjectView(R.id.containerView)
    private MarkersView markersView;

    @InjectView(R.id.filters)
    private ImageButton filtersButton;

    @InjectView(R.id.web_effects)
    private ImageButton webEffectsButton;

    @InjectView(R.id.navigation_bar)
    private NavigationBar navigationBar;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the photo source and ids from the intent and wires the navigation bar and buttons.
        // It then takes either the local-file or the remote-URL path. Finally it sets up the mode
        // 0 editing tools or the mode 1 pano lookup. Injected views are touched only after
        // setContentView.
        super.onCreate(savedInstanceState);

        cropInputUri = AppUtils.getCroppedUri(this);
        cropOutputUri = AppUtils.getCroppedUri(this);
        intent = getIntent();
        mode = intent.getIntExtra("mode", 0);
        if (mode == 1) {
            panoId = intent.getLongExtra("panoId", 0);

        }
        photoUri = intent.getParcelableExtra("uri");
        maopaoId = intent.getLongExtra("maopao_id", 0);
        photoId = intent.getLongExtra("photo_id", 0);
        photoUrl = intent.getStringExtra("photo_url");

        photoLatLng = intent.getParcelableExtra("photo_lat_lng");
        context = this;
        setContentView(R.layout.process_photo_activity);
        titleView = navigationBar.getTitleView();
        titleView.setText(R.string.process_photo);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // horizontal orientation
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // One RecyclerView serves both the filter list and the web effect list; toggleFilters and
        // toggleWebEffects swap its adapter.
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
        navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
        navigationBar.getLeftBtn().setOnClickListener(this);
        navigationBar.setRightBtnText(R.string.save);
        navigationBar.getRightBtn().setOnClickListener(this);
        navigationBar.getRightBtn().setVisibility(View.VISIBLE);
        // Mode 1 hides the filter, effect and location controls. Their click listeners are also
        // set only in mode 0.
        if (mode == 1) {
            filtersButton.setVisibility(View.GONE);
            webEffectsButton.setVisibility(View.GONE);
            locationLayout.setVisibility(View.GONE);
        }
        markerButton.setOnClickListener(this);
        // A long press opens AddTextActivity instead of the inline dialog. It carries over every
        // extra of this activity's own intent, plus the local file path, the current address and
        // the selected web effect when one above index 0 exists.
        markerButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent addText = new Intent(getIntent()).setClass(context, AddTextActivity.class);
                addText.putExtra("file", photoUri == null ? null : photoUri.getPath()).putExtra("address", address);
                if (selectedEffectIndex > 0 && webEffects.size() > selectedEffectIndex) {
                    addText.putExtra("web_effect", webEffects.get(selectedEffectIndex));
                }
                startActivityForResult(addText, 1);
                return true;
            }
        });
        autoMarkerButton.setOnClickListener(this);
        stickerButton.setOnClickListener(this);
        markersView.setOnClickListener(this);
        // A local file takes priority over photo_url; only one of the two branches runs.
        if (photoUri != null) {
            // Coordinates passed in the intent win; EXIF coordinates are read only when none were
            // passed.
            if (photoLatLng == null) {
                photoLatLng = CommonUtils.getExifLatLng(photoUri.getPath());
            }
            Log.d(TAG, "uri: " + photoUri.toString());
            Drawable drawable = Drawable.createFromPath(photoUri.getPath());
            // A file that cannot be decoded ends the screen at once. The return keeps the rest of
            // the setup from running on a finishing activity.
            if (drawable == null) {
                Toast.makeText(this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            imageView.setImageDrawable(drawable);
            // This bitmap is kept as the unfiltered source for the filters.
            originalBitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (photoUrl != null) {
            Log.d(TAG, "photo_url: " + photoUrl);
            // The stickers of the photo being re-edited are restored onto the marker view; null
            // lists and null entries are skipped.
            photo = intent.getParcelableExtra("maopao_photo");
            if (photo != null) {
                List<TextSticker> markers = photo.textStickers;
                if (markers != null) {
                    for (TextSticker textSticker : markers) {
                        if (textSticker != null) {
                            markersView.addTextSticker(textSticker);
                        }
                    }
                }
                List<ImageSticker> stickers = photo.imageStickers;
                if (stickers != null) {
                    for (ImageSticker sticker : stickers) {
                        if (sticker != null) {
                            markersView.addImageSticker(sticker);
                        }
                    }
                }
                // When re-editing in mode 0, the stored effect is remembered for preselection.
                // Filters stay disabled until the remote bitmap arrives through MSG_BITMAP_READY.
                if (mode == 0) {
                    initialEffect = photo.effect;
                    filtersButton.setEnabled(false);
                }

                // Glide loads the remote image center-cropped into imageView. The bitmap is also
                // posted to uiHandler so the filter adapter gets a source.
                Glide.with(context).load(photoUrl).asBitmap().centerCrop().placeholder(R.drawable.loading).into
                        (new BitmapImageViewTarget(imageView) {

                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                                onBitmapReady(resource, glideAnimation);
                            }

                            public void onBitmapReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                                // The super call puts the bitmap into imageView; the message
                                // follows, so the handler runs after the image is displayed.
                                super.onResourceReady(bitmap, glideAnimation);
                                Log.d(TAG, "onResourceReady: " + bitmap);
                                uiHandler.obtainMessage(MSG_BITMAP_READY, bitmap).sendToTarget();
                            }
                        });

            }
        }

        // The adapters, the location controls and the effect download exist only in mode 0. The
        // save button and MSG_BITMAP_READY paths check mode before touching filterAdapter.
        if (mode == 0) {
            filtersButton.setOnClickListener(this);
            webEffectsButton.setOnClickListener(this);
            locationLayout.setOnClickListener(this);
            removeLocationView.setOnClickListener(this);

            webEffectAdapter = new EffectAdapter(this, webEffects);
            webEffectAdapter.setOnItemSelectedListener(this);
            // Both adapters start at position 0, which stands for no effect and no filter.
            webEffectAdapter.selectedPosition = 0;
            Log.d(TAG, "init adapter done");
            DividerItemDecoration divider = new DividerItemDecoration(this);
            recyclerView.addItemDecoration(divider);
            // The filter adapter receives photoUri, which is null for remote photos; it gets a
            // source bitmap later through setSourceBitmap.
            filterAdapter = new FilterAdapter(this, photoUri);
            filterAdapter.setOnItemSelectedListener(this);
            filterAdapter.selectedPosition = 0;
            // Reverse geocoding runs only for coordinates that are not both zero. For example,
            // (0.0, 0.0) is skipped, while (31.2, 0.0) is queried with radius 10. The reply
            // arrives in onRegeocodeSearched.
            if (photoLatLng != null && (photoLatLng.latitude != 0.0 || photoLatLng.longitude != 0.0)) {
                geocodeSearch = new GeocodeSearch(this);
                geocodeSearch.setOnGeocodeSearchListener(this);
                RegeocodeQuery query = new RegeocodeQuery(GeoUtils.toLatLonPoint(photoLatLng), 10f, GeocodeSearch
                        .AMAP);
                geocodeSearch.getFromLocationAsyn(query);
            }
            loadEffects();
        } else {

            // In mode 1 the image is loaded here only for display. MSG_BITMAP_READY is still
            // posted, but the handler ignores it in mode 1.
            Glide.with(context).load(photoUrl).asBitmap().centerCrop().placeholder(R.drawable.loading).into
                    (new BitmapImageViewTarget(imageView) {

                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                            onBitmapReady(resource, glideAnimation);
                        }

                        public void onBitmapReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                            super.onResourceReady(bitmap, glideAnimation);
                            Log.d(TAG, "onResourceReady: " + bitmap);
                            Message msg = new Message();
                            msg.obj = bitmap;
                            msg.arg1 = 0;
                            msg.what = MSG_BITMAP_READY;
                            uiHandler.sendMessage(msg);
                        }
                    });

            // Mode 1 takes its coordinates from the server rather than from the intent or EXIF.
            loadPanoInfo(panoId);
        }

    }

    void loadPanoInfo(long panoId) {
        // Posts a gateway command with the pano id as a string. panoInfoHandler parses the reply
        // and starts reverse geocoding.
        com.loopj.android.http.RequestParams args = new com.loopj.android.http.RequestParams();
        args.put("cmd", "ylqa.getInfoBypanoid");
        args.put("panoId", String.valueOf(panoId));
        ServerApi.postToGateway(this, args, panoInfoHandler);
    }

    /**
     * Shows a loading dialog for the life of the request. A reply counts only when ret is "200"
     * and data.data.code is 1; the coordinates arrive as strings and are parsed into doubles.
     */
    private final com.loopj.android.http.JsonHttpResponseHandler panoInfoHandler = new JsonResponseHandler() {
        @Override
        public void onStart() {
            showLoading(getResources().getString(R.string.loading));
        }

        @Override
        public void onFinish() {
            dismissLoading();
        }

        @Override
        public void onSuccess(JSONObject body) {
            super.onSuccess(body);
            String ret = body.optString("ret");
            if (!"200".equals(ret)) {

                return;
            }
            JSONObject data = body.optJSONObject("data");

            JSONObject photoJson = data.optJSONObject("data");
            int code = photoJson.optInt("code");
            if (code == 1) {
                double latitude = Double.valueOf(photoJson.optString("latitude"));
                double longitude = Double.valueOf(photoJson.optString("longitude"));

                Log.d(TAG, "latitude, longitude " + latitude + ", " + longitude);
                // Coordinates that are both zero count as no location and leave photoLatLng
                // unchanged.
                if (latitude != Double.NaN && longitude != Double.NaN && (latitude != 0.0
                        || longitude != 0.0)) {
                    // photoLatLng is replaced before reverse geocoding starts, so the coordinates
                    // are submitted even if the address lookup fails.
                    photoLatLng = new LatLng(latitude, longitude);
                    if (photoLatLng != null && (photoLatLng.latitude != 0.0 || photoLatLng.longitude != 0.0)) {
                        geocodeSearch = new GeocodeSearch(ProcessPhotoActivity.this);
                        geocodeSearch.setOnGeocodeSearchListener(ProcessPhotoActivity.this);
                        RegeocodeQuery query = new RegeocodeQuery(GeoUtils.toLatLonPoint(photoLatLng), 10f,
                                GeocodeSearch.AMAP);
                        geocodeSearch.getFromLocationAsyn(query);
                    }
                }
            }
        }
    };


    /**
     * 从服务器获取特效列表
     */
    void loadEffects() {
        // The command carries no other parameters; effectsHandler fills webEffects from the reply.
        com.loopj.android.http.RequestParams args = new com.loopj.android.http.RequestParams();
        args.put("cmd", "ylq.getEffects");

        ServerApi.postToGateway(this, args, effectsHandler);
    }

    /**
     * Created as a field, so it binds to the looper of the thread constructing the activity, which
     * is the main thread. Worker threads post to it whenever views must change.
     */
    private final MessageHandler uiHandler = new MessageHandler(this);

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * alive. Each message code maps to one UI step.
     */
    static class MessageHandler extends Handler {
        WeakReference<ProcessPhotoActivity> activityRef;

        MessageHandler(ProcessPhotoActivity activity) {
            activityRef = new WeakReference<ProcessPhotoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ProcessPhotoActivity activity = activityRef.get();

            switch (msg.what) {
                case MSG_START_FILTER:
                    activity.showLoadingIndicator(R.string.processing_photo);
                    break;
                case MSG_FILTER_COMPLETE:
                    activity.dismissLoading();
                    Bitmap bitmap = (Bitmap) msg.obj;
                    activity.imageView.setImageBitmap(bitmap);
                    break;
                case MSG_START_SAVE:
                    activity.showLoadingIndicator(R.string.saving_photo);
                    break;
                // A finished save stores the JPEG path where submitPhoto looks first, then uploads
                // at once.
                case MSG_SAVE_COMPLETE:
                    activity.dismissLoading();
                    activity.savedPhotoPath = (String) msg.obj;
                    activity.submitPhoto();
                    break;
                case MSG_SAVE_FAILED:
                    activity.dismissLoading();
                    Toast.makeText(activity, "保存失败!", Toast.LENGTH_SHORT).show();
                    break;
                // Ignored in mode 1, where filterAdapter does not exist. Otherwise the remote
                // bitmap becomes the filter source, BitmapUtils.scaleBitmap with 96, 96 makes the
                // adapter's preview source, and filters are enabled. The case then falls into
                // default, which does nothing.
                case MSG_BITMAP_READY:
                    if (activity.mode != 1) {
                        activity.originalBitmap = (Bitmap) msg.obj;
                        Bitmap thumbnail = BitmapUtils.scaleBitmap(activity.originalBitmap, 96, 96);
                        activity.filterAdapter.setSourceBitmap(thumbnail);
                        activity.filtersButton.setEnabled(true);

                    }
                default:
                    break;
            }
        }
    }


    /**
     * Replaces webEffects with the server list only when ret is "200"; a failed reply leaves the
     * previous list in place.
     */
    private final com.loopj.android.http.JsonHttpResponseHandler effectsHandler = new JsonResponseHandler() {
        @Override
        public void onStart() {
            showLoading(getResources().getString(R.string.loading));
        }

        @Override
        public void onFinish() {
            dismissLoading();
        }

        @Override
        public void onSuccess(JSONObject body) {
            super.onSuccess(body);
            String ret = body.optString("ret");
            if (!"200".equals(ret)) {

                return;
            }
            webEffects.clear();
            JSONObject data = body.optJSONObject("data");
            JSONArray effects = data.optJSONArray("effects");
            int size = effects.length();

            for (int i = 0; i < size; i++) {
                JSONObject effectJson = effects.optJSONObject(i);
                WebEffect effect = WebEffect.fromJson(effectJson);
                webEffects.add(effect);
            }

            // Preselects the re-edited photo's effect by comparing it case-insensitively with each
            // effect's dir. For example, the list [a, b, c] with initialEffect "B" stops the loop
            // at selectedIndex 1. With no match, the selection stays at 0.
            if (!TextUtils.isEmpty(initialEffect)) {
                int selectedIndex = 0;
                boolean found = false;
                for (WebEffect effect : webEffects) {
                    if (initialEffect.equalsIgnoreCase(effect.dir)) {
                        Log.d(TAG, "found effect: " + initialEffect);
                        found = true;
                        break;
                    }
                    selectedIndex++;
                }
                if (found) {
                    selectedEffectIndex = selectedIndex;
                    webEffectAdapter.selectedPosition = selectedIndex;
                }
            }
            // Notified even when nothing was preselected, so the new list is shown.
            webEffectAdapter.notifyDataSetChanged();
        }
    };

    private void startCropPhoto(Uri saveFileUri) {
        // Crops cropInputUri into cropOutputUri; the parameter is only logged. The result returns
        // with request code 3, which opens the sticker editor on the cropped file.
        Log.d(TAG, "startCropPhoto uri " + saveFileUri);
        Intent cropIntent = new Intent(this, CropPhotoActivity.class);
        cropIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        cropIntent.putExtra("out", cropOutputUri);
        cropIntent.setData(cropInputUri);
        startActivityForResult(cropIntent, 3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Dispatches on resultCode first. RESULT_OK is then split by request code, while the
        // custom codes are handled whichever request started the screen; this is why most launches
        // use request code 1.
        switch (resultCode) {
            case RESULT_CANCELED:
                break;
            case RESULT_OK:
                Intent intent;
                switch (requestCode) {
                    // Crop finished: the cropped image goes to EditImageSticker, whose result
                    // comes back through this same method.
                    case 3:
                        Log.d(TAG, "cropped saveFileUri: " + cropOutputUri.toString());
                        intent = new Intent(this, EditImageSticker.class);
                        intent.putExtra("uri", cropOutputUri);
                        startActivityForResult(intent, 1);
                        break;
                    // The photo picker was limited to one item. Only a list of exactly one photo
                    // is cropped; empty or larger lists are ignored.
                    case 4:
                        if (data != null && data.getExtras() != null) {
                            List<PhotoModel> photoItemList = (List<PhotoModel>) data.getExtras()
                                    .getSerializable("photos");
                            if (photoItemList != null && !photoItemList.isEmpty()) {
                                if (photoItemList.size() == 1) {
                                    for (PhotoModel photoItem : photoItemList) {
                                        String photoPath = photoItem.getOriginalPath();
                                        cropInputUri = Uri.parse("file://" + photoPath);
                                        startCropPhoto(cropInputUri);
                                    }
                                }
                            }
                        }
                        break;
                    // Color picker result. The sample view always takes the color; the edited
                    // sticker stores it as a hex string only when stickers exist and editingIndex
                    // is above 0.
                    case 300:
                        int color = data.getIntExtra("color", 0);
                        markersView.fontColorView.setTextColor(color);
                        if (markersView.textStickers != null && markersView.textStickers.size() > 0 && markersView
                                .editingIndex > 0) {
                            TextSticker selectedSticker = (TextSticker) markersView.getChildAt(markersView.editingIndex).getTag();
                            selectedSticker.fontColor = ColorUtil.toHexString(color);

                        }
                        break;
                }
                break;
            // 217 and 218 are the codes this activity sets itself after a submit. A screen
            // launched from here that returns them is passed straight up to this activity's
            // caller.
            case 218:
            case 217:
                setResult(resultCode, data);
                finish();
                break;
            // Location picked: the coordinates and address replace the current ones, and the
            // remove control is shown.
            case 201:

                if (data != null) {
                    photoLatLng = data.getParcelableExtra("latlng");
                    address = data.getStringExtra("address");
                    addressView.setText(address);
                    removeLocationView.setVisibility(View.VISIBLE);
                }
                break;
            // Font chosen. The preview uses the downloaded font only when its file exists with
            // exactly the expected size; for example, fontFileSize 204800 needs a 204800-byte
            // file. Otherwise the default font is shown. The edited sticker takes the font names
            // either way.
            case 231:
                if (data != null) {
                    YLQFontFamily fontFamily = data.getParcelableExtra("fontFamily");
                    Log.d(TAG, "FontFamily: " + fontFamily);
                    File fontfile = new File(AppUtils.getFontsDir(this), fontFamily.enName + ".ttf.zip");
                    if (fontfile.exists() && fontfile.length() == fontFamily.fontFileSize) {
                        markersView.fontTypeView.setTypeface(Typeface.createFromFile(fontfile));
                        markersView.fontTypeView.setText(fontFamily.demoText);
                        markersView.fontFamily = fontFamily;

                    } else {
                        markersView.fontTypeView.setTypeface(Typeface.DEFAULT);
                        markersView.fontTypeView.setText(R.string.default_font_family);
                    }
                    if (markersView.textStickers != null && markersView.textStickers.size() > 0 && markersView
                            .editingIndex > 0) {
                        TextSticker selectedSticker = (TextSticker) markersView.getChildAt(markersView.editingIndex).getTag();
                        selectedSticker.fontFamily = fontFamily.enName;
                        selectedSticker.fontFamilyDes = fontFamily.name;

                    }
                }
                break;
            // Closes this screen without setting a result.
            case 210:
                finish();
                break;
            // Text stickers returned as a list are added one by one; null entries are skipped.
            case 240:
                Bundle param = data.getExtras();
                ArrayList<TextSticker> commentList = param
                        .getParcelableArrayList("comments");

                if (commentList != null) {
                    for (TextSticker comment : commentList) {
                        if (comment != null) {
                            markersView.addTextSticker(comment);
                        }
                    }
                }
                break;

            // Image sticker result. With no picture map, the effect value goes to the sticker
            // being edited, found from the child at editingIndex and its position among the image
            // stickers. With a map, a new sticker is built from picture and picture_url and added.
            case 219:
                String effectValue = data.getStringExtra("effectValue");
                HashMap<String, Object> map = (HashMap<String, Object>) data.getSerializableExtra("picture");
                if (map == null) {
                    View v = markersView.getChildAt(markersView.editingIndex);
                    int index = markersView.indexOfSameType(v);
                    markersView.imageStickers.get(index).effectValue = effectValue;
                } else {
                    String picture = map.get("picture").toString();
                    String pictureUrl = map.get("picture_url").toString();
                    ImageSticker sticker = new ImageSticker();
                    sticker.picture = picture;
                    sticker.pictureUrl = pictureUrl;
                    sticker.effectValue = effectValue;

                    if (sticker != null) {
                        markersView.addImageSticker(sticker);
                    }
                }
                break;
            default:
                break;
        }


    }

    @Override
    public void onClick(View v) {
        Intent pickerIntent;

        switch (v.getId()) {
            case R.id.leftBtn:
                closeActivity();
                break;
            case R.id.rightBtn:
                // Uploads directly in mode 1 or when no filter is applied (filter position 0). The
                // mode test comes first because filterAdapter exists only in mode 0. With a filter
                // applied, the displayed bitmap is first written to a temporary JPEG.
                if (mode == 1 || filterAdapter.selectedPosition == 0) {
                    submitPhoto();
                } else {
                    // Runs off the UI thread. Writes whatever bitmap imageView currently shows as
                    // a JPEG of quality 75 into a new temp file in the cache directory.
                    new Thread() {
                        @Override
                        public void run() {
                            uiHandler.sendEmptyMessage(MSG_START_SAVE);

                            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                            FileOutputStream out = null;
                            File file = null;
                            String fileName = "";
                            try {
                                file = File.createTempFile("img", ".jpg", getCacheDir());
                                out = new FileOutputStream(file);
                                drawable.getBitmap().compress(Bitmap.CompressFormat.JPEG, 75, out);
                                fileName = file.getPath();

                            } catch (IOException e) {
                                e.printStackTrace();
                                Message msg = new Message();
                                msg.obj = null;
                                msg.arg1 = 0;
                                msg.what = MSG_SAVE_FAILED;
                                uiHandler.sendMessage(msg);
                                return;
                            } finally {
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                            }
                            // On success the temp file path goes to the UI thread, which uploads
                            // it.
                            Message msg = new Message();
                            msg.obj = fileName;
                            msg.arg1 = 0;
                            msg.what = MSG_SAVE_COMPLETE;
                            uiHandler.sendMessage(msg);
                        }
                    }.start();
                }
                break;
            case R.id.filters:
                toggleFilters();
                break;
            case R.id.web_effects:
                toggleWebEffects();
                break;
            case R.id.marker:
                openAddText();
                break;
            case R.id.auto_marker:
                openRandomText();
                break;
            case R.id.sticker:
                // The picker is limited to one photo. Its result comes back with request code 4
                // and starts the crop.
                Intent i = new Intent(this, PhotoSelectorActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.putExtra("maxAllow", 1);
                startActivityForResult(i, 4);
                break;
            case R.id.font_type:
                // Opens the font picker with the edited sticker's current font preselected when it
                // has one.
                pickerIntent = new Intent(this, ChooseFontFamily.class);
                if (markersView.textStickers != null && markersView.textStickers.size() > 0 && markersView
                        .editingIndex > 0) {
                    TextSticker selectedSticker = (TextSticker) markersView.getChildAt(markersView.editingIndex).getTag();
                    if (!TextUtils.isEmpty(selectedSticker.fontFamily)) {
                        pickerIntent.putExtra("selectedFont", selectedSticker.fontFamily);
                    }
                }

                startActivityForResult(pickerIntent, 1);
                overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);

                break;
            case R.id.font_color:
                // Opens the color picker with the edited sticker's color. White is used when no
                // color is set, the value cannot be parsed, or no sticker is being edited. The
                // result returns with request code 300.
                pickerIntent = new Intent(this, ColorPickerActivity.class);
                if (markersView.textStickers != null && markersView.textStickers.size() > 0 && markersView
                        .editingIndex > 0) {
                    TextSticker selectedSticker = (TextSticker) markersView.getChildAt(markersView.editingIndex).getTag();
                    if (TextUtils.isEmpty(selectedSticker.fontColor)) {
                        pickerIntent.putExtra("color", Color.WHITE);
                    } else {
                        try {
                            pickerIntent.putExtra("color", Color.parseColor(selectedSticker.fontColor));
                        } catch (IllegalArgumentException e) { // malformed
                            pickerIntent.putExtra("color", Color.WHITE);
                        }
                    }
                } else {
                    pickerIntent.putExtra("color", Color.WHITE);
                }
                startActivityForResult(pickerIntent, 300);
                overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);
                break;
            case R.id.location:
                Intent locIntent = new Intent(this, ChooseLocation.class);
                startActivityForResult(locIntent, 1);
                break;
            case R.id.remove_location:
                // With the location cleared, submitPhoto skips latitude and longitude (null
                // photoLatLng) and the address (empty string).
                photoLatLng = null;
                address = "";
                addressView.setText(R.string.location);
                removeLocationView.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    void submitPhoto() {
        // Builds a multipart request from the current state and sends it to the add or update
        // command; submitHandler handles the reply. Called directly for unfiltered saves, or from
        // MSG_SAVE_COMPLETE after a filtered image was written.
        MultipartParams p = new MultipartParams();
        p.addPart("batch", "0");
        // An existing photo id wins over maopao_id. At most one of the two is sent, and neither
        // when both are 0.
        if (photoId > 0) {
            p.addPart("id", String.valueOf(photoId));
        } else if (maopaoId > 0) {
            p.addPart("maopao_id", String.valueOf(maopaoId));
        }
        if (photoLatLng != null) {
            p.addPart("latitude", String.valueOf(photoLatLng.latitude));
            p.addPart("longitude", String.valueOf(photoLatLng.longitude));
        }

        if (!TextUtils.isEmpty(address)) {
            p.addPart("address", address);
        }
        // In mode 0, a selected effect above index 0 overrides effectName with its dir. Effect,
        // effect_config and take_time are each sent only when non-empty.
        if (mode == 0) {
            if (selectedEffectIndex > 0 && webEffects.size() > selectedEffectIndex) {
                effectName = webEffects.get(selectedEffectIndex).dir;
            }
            if (!TextUtils.isEmpty(effectName)) {
                p.addPart("effect", effectName);
            }

            if (!TextUtils.isEmpty(effectConfig)) {
                p.addPart("effect_config", effectConfig);
            }

            if (!TextUtils.isEmpty(takeTime)) {
                p.addPart("take_time", takeTime);
            }


        } else if (panoId > 0) {
            // Pano mode sends the id as its own part and again inside effect_config; for example,
            // panoId 42 gives {"panoId":"42"}.
            p.addPart("panoId", String.valueOf(panoId));
            p.addPart("effect", "pano");
            p.addPart("effect_config", String.format("{\"panoId\":\"%s\"}", panoId));
        }

        // Text stickers are serialized as a JSON array. With none, an empty string is still sent,
        // so the field is always present; stickers below follow the same rule.
        if (markersView.textStickers.size() > 0) {
            JSONArray array = new JSONArray();
            List<TextSticker> markers = markersView.textStickers;
            Log.d(TAG, "markers:count: " + markers.size());
            for (TextSticker sticker : markers) {
                array.put(sticker.toJson());
            }
            String str = array.toString();
            Log.d(TAG, "commitChange:comments: " + str);
            Log.d(TAG, "markers size: " + markers.size());
            p.addPart("comments", str);
        } else {
            p.addPart("comments", "");
        }

        if (markersView.imageStickers.size() > 0) {
            JSONArray array = new JSONArray();
            List<ImageSticker> markers = markersView.imageStickers;
            Log.d(TAG, "markers:count: " + markers.size());
            for (ImageSticker sticker : markers) {
                Log.d(TAG, "sticker,rel_width: " + sticker.relativeWidth);
                array.put(sticker.toJson());
            }
            String str = array.toString();
            Log.d(TAG, "commitChange:stickers: " + str);
            Log.d(TAG, "stickers size: " + markers.size());

            p.addPart("stickers", str);
        } else {
            p.addPart("stickers", "");
        }

        // Only mode 0 uploads image data: a saved filtered file first, otherwise the original
        // local file. A remote photo without a filter sends no photo part.
        if (mode == 0) {
            if (savedPhotoPath != null) {
                try {
                    p.addPart("photo", savedPhotoPath, new FileInputStream(new File(savedPhotoPath)), "image/jpeg",
                            false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (photoUri != null) {
                try {
                    String filename = photoUri.getPath();
                    // Only the part's file name gets .jpg appended while the stream reads the
                    // original path. For example, /x/a.png is read as is but named /x/a.png.jpg.
                    if (!filename.endsWith(".jpg")) {
                        filename = filename + ".jpg";
                    }
                    p.addPart("photo", filename, new FileInputStream(new File(photoUri.getPath())), "image/jpeg",
                            false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // photoId above 0 selects the update command, otherwise a new photo is added. The content
        // type comes from the multipart builder.
        ServerApi.sendEntity(this, (photoId > 0) ? "ylq.updateMaopaoPhoto" : "ylq.addMaopaoPhoto", p,
                p.getContentType().getValue(), submitHandler);
    }

    /**
     * Success requires ret "200" and data.code 1. Otherwise a toast shows data.value, or the
     * edit_failed string when that is empty.
     */
    final com.loopj.android.http.JsonHttpResponseHandler submitHandler = new JsonResponseHandler() {
        @Override
        public void onStart() {
            showLoading(getResources().getString(R.string.loading));
        }

        @Override
        public void onFinish() {
            dismissLoading();
        }

        @Override
        public void onSuccess(JSONObject body) {
            super.onSuccess(body);
            String ret = body.optString("ret");
            if (!"200".equals(ret)) {
                Toast.makeText(ProcessPhotoActivity.this, R.string.edit_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!"200".equals(ret)) {
                return;
            }
            String message = getResources().getString(R.string.edit_failed);

            JSONObject data = body.optJSONObject("data");

            if (data == null) {
                Toast.makeText(ProcessPhotoActivity.this, message, Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            int code = data.optInt("code");
            if (code != 1) {
                message = data.optString("value");
                if (TextUtils.isEmpty(message)) {
                    message = getResources().getString(R.string.edit_failed);
                }

                Toast.makeText(ProcessPhotoActivity.this, message, Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // data.msg is shown as the closing toast on every path past this point.
            message = data.optString("msg");

            JSONObject json = data.optJSONObject("photo");
            QuanquanPhoto photo = QuanquanPhoto.fromJson(json);
            Intent intent = new Intent();
            // For a new group (maopaoId 0), the returned photo is wrapped in a new Quanquan whose
            // id is the photo's maopaoId, and the result is 217. Without a photo object only the
            // toast appears.
            if (0 == maopaoId) {
                Quanquan quanquan = new Quanquan();

                if (json != null) {
                    quanquan.photos.add(photo);
                    quanquan.id = photo.maopaoId;
                    intent.putExtra("quanquan", quanquan);
                    intent.putExtra("maopao_photo", photo);
                    setResult(217, intent);
                    finish();
                } else {
                    Toast.makeText(ProcessPhotoActivity.this, message, Toast.LENGTH_SHORT)
                            .show();
                }


            } else {
                // For an existing group, the result is 218 when an existing photo was updated and
                // 217 when one was added.
                if (json != null) {
                    intent.putExtra("maopao_photo", photo);
                    if (photoId > 0) {
                        setResult(218, intent);
                    } else {
                        setResult(217, intent);
                    }
                    finish();
                }

            }

            Toast.makeText(ProcessPhotoActivity.this, message, Toast.LENGTH_SHORT)
                    .show();
        }
    };

    void openRandomText() {
        // Hides an open filter or effect list before launching ChooseRandomText; its reply is
        // handled in onActivityResult by result code.
        if (panelState == 2) {
            recyclerView.setVisibility(View.GONE);
            filtersButton.setBackgroundResource(R.drawable.semi_black);
            filtersButton.setSelected(true);
        }
        if (panelState == 1) {
            recyclerView.setVisibility(View.GONE);
            webEffectsButton.setBackgroundResource(R.drawable.semi_black);
            webEffectsButton.setSelected(true);

        }
        Intent openRandomTextIntent = new Intent(this, ChooseRandomText.class);
        startActivityForResult(openRandomTextIntent, 1);
    }

    void openAddText() {
        // Collapses an open list the same way, resets panelState to -1 and shows MarkersView's
        // inline add-text dialog.
        if (panelState == 2) {
            recyclerView.setVisibility(View.GONE);
            filtersButton.setBackgroundResource(R.drawable.semi_black);
            filtersButton.setSelected(true);
        }
        if (panelState == 1) {
            recyclerView.setVisibility(View.GONE);
            webEffectsButton.setBackgroundResource(R.drawable.semi_black);
            webEffectsButton.setSelected(true);

        }
        panelState = -1;

        if (markersView != null) {
            markersView.showAddTextDialog();
        }
    }

    void toggleFilters() {
        // A second press hides the list. Otherwise the filter adapter gets the full original
        // bitmap when available and is shown in the shared list; the effect button is reset if its
        // list was open.
        if (panelState == 2) {
            panelState = -1;
            recyclerView.setVisibility(View.GONE);
            filtersButton.setBackgroundResource(R.drawable.semi_black);
        } else {
            if (originalBitmap != null) {
                filterAdapter.setSourceBitmap(originalBitmap);
            }
            filterAdapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(filterAdapter);
            if (panelState == 1) {
                webEffectsButton.setBackgroundResource(R.drawable.semi_black);
            }
            filtersButton.setBackgroundResource(R.drawable.semi_transparent);
            panelState = 2;
        }
    }

    void toggleWebEffects() {
        // A second press hides the list. Otherwise the effect adapter is shown in the shared list,
        // and the filter button is reset if its list was open.
        if (panelState == 1) {
            panelState = -1;
            recyclerView.setVisibility(View.GONE);
            webEffectsButton.setBackgroundResource(R.drawable.semi_black);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(webEffectAdapter);
            if (panelState == 2) {
                filtersButton.setBackgroundResource(R.drawable.semi_black);
            }
            webEffectsButton.setBackgroundResource(R.drawable.semi_transparent);
            panelState = 1;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
        Log.d(TAG, "onItemSelected: " + position);
        // Both adapters report here, so panelState tells which list was tapped. An effect only
        // records its index for submit; a filter is rendered at once.
        switch (panelState) {
            case 1:
                webEffectAdapter.selectedPosition = position;
                selectedEffectIndex = position;
                webEffectAdapter.notifyDataSetChanged();
                break;
            case 2:
                filterAdapter.selectedPosition = position;
                filterAdapter.notifyDataSetChanged();
                // Position 0 restores the unfiltered bitmap without starting a thread.
                if (position == 0) {
                    imageView.setImageBitmap(originalBitmap);
                } else {
                    // Filtering always starts from originalBitmap, so filters never stack; the
                    // result is posted with its position in arg1.
                    new Thread() {
                        @Override
                        public void run() {

                            uiHandler.sendEmptyMessage(MSG_START_FILTER);


                            Bitmap output = null;
                            try {
                                output = ImageFilters.applyFilter(originalBitmap, position);
                                Message complete = new Message();
                                complete.obj = output;
                                complete.arg1 = position;
                                complete.what = MSG_FILTER_COMPLETE;
                                uiHandler.sendMessage(complete);
                            } catch (OutOfMemoryError err) {
                                BitmapCache.clear();
                                err.printStackTrace();
                                uiHandler.sendEmptyMessage(MSG_FILTER_COMPLETE);
                            }
                        }
                    }.start();
                }
            // Case 2 falls into default, which does nothing.
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * No forward geocoding is requested here, so this callback has nothing to do.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // rCode 0 is success. An empty formatted address hides the address and remove views; a
        // non-empty one gets a fixed suffix, is stored, shown and toasted. 27 and 32 show the
        // error_network and error_key strings; any other code is appended to error_other.
        if (rCode == 0) {
            if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress()
                    .getFormatAddress()
                    != null) {
                if (TextUtils.isEmpty(result.getRegeocodeAddress().getFormatAddress())) {
                    addressView.setVisibility(View.INVISIBLE);
                    removeLocationView.setVisibility(View.INVISIBLE);
                } else {
                    address = result.getRegeocodeAddress().getFormatAddress()
                            + "附近";
                    addressView.setText(address);
                    removeLocationView.setVisibility(View.VISIBLE);
                    ToastUtils.showToast(this,
                            address);
                }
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
}
