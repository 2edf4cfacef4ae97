/*
 * Previews one photo, given as a local file Uri or a remote URL, and lets the user apply an image
 * filter or pick an animation effect from a list served by the gateway, then uploads the photo or
 * returns only the chosen effect. onCreate shows the image and requests the effect list, and one
 * horizontal RecyclerView switches between the filter and effect adapters according to mode.
 * Worker threads do filtering and JPEG saving and report back through numbered messages to
 * StickerHandler, which touches views on the main thread. The screen finishes with result code
 * 219, carrying the effect's dir and, after an upload, the returned picture URLs.
 */
package cn.solviza.inn.domain;

import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.adapter.DividerItemDecoration;
import cn.solviza.inn.adapter.EffectAdapter;
import cn.solviza.inn.adapter.FilterAdapter;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.filter.ImageFilters;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.WebEffect;
import cn.solviza.inn.util.BitmapCache;
import cn.solviza.inn.util.BitmapUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class EditImageSticker extends BaseActivity implements View.OnClickListener,AdapterView.OnItemSelectedListener
{
	private final  static String TAG = EditImageSticker.class.getSimpleName();

    private NavigationBar navigationBar;
    private Uri imageUri;
    private String photoUrl;
    private ImageView imageView;
    private FilterAdapter filterAdapter;
    private EffectAdapter effectAdapter;

    @InjectView(R.id.recyclerView) private RecyclerView recyclerView;
    @InjectView(R.id.filters) private ImageButton filtersButton;
    @InjectView(R.id.web_effects) private ImageButton webEffectsButton;

    private Bitmap currentBitmap;
    
    /**
     * Sentinel for mode meaning no list is shown; toggleFilters and toggleEffects set it when the
     * active list is tapped again.
     */
    private final int noMode = -1;
    
    // 1: effect list shown, 2: filter list shown, noMode: neither
    private int mode = 2;

    /**
     * Directory name of the chosen effect, seeded from the intent, matched against the loaded
     * effects, replaced in uploadImage when a later effect is picked, and returned as the
     * "effectValue" result extra.
     */
    private String effectValue = null;
    /**
     * Index into effects; uploadImage only uses it to replace effectValue when it is above 0 and
     * in range, so index 0 leaves the incoming value untouched.
     */
    private int selectedEffect = 0;
    private List<WebEffect> effects = new ArrayList<WebEffect>();
    
    /**
     * Path of the filtered JPEG written by the save thread; when set, uploadImage sends this file
     * in preference to imageUri.
     */
    private String picturePath = null;
    
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and its handleMessage may update views.
     */
    private final StickerHandler handler = new StickerHandler(this);
    
    /**
     * Receives messages from worker threads and the Glide callback: 1 and 3 show a progress
     * indicator, 2 shows a filtered bitmap, 4 uploads a saved file, 5 reports a failed save and 6
     * installs a downloaded bitmap.
     */
    static class StickerHandler extends Handler
    {
    	/**
    	 * Held weakly so a pending message does not keep a finished activity in memory.
    	 */
    	WeakReference<EditImageSticker> activityRef;
    	
    	StickerHandler(EditImageSticker editImageSticker)
    	{
    		activityRef = new WeakReference<EditImageSticker>(editImageSticker);
    	}
    	
        @Override
        public void handleMessage(Message msg)
        {
        	final EditImageSticker activity = activityRef.get();
        	switch (msg.what)
        	{
        	case 1:
        		activity.showLoadingIndicator(R.string.processing_photo);
        		break;
        	case 2:
        		activity.dismissLoading();
        		// Null when the filter thread hit OutOfMemoryError and sent an empty message 2;
        		// the indicator is still dismissed in that case.
        		Bitmap bitmap = (Bitmap) msg.obj;
        		activity.imageView.setImageBitmap(bitmap);
        		break;
        	case 3:
        		activity.showLoadingIndicator(R.string.saving_photo);
        		break;
        	case 4:
        		activity.dismissLoading();
                // Stored before uploadImage runs so that it picks the filtered file rather than
                // the original Uri.
                activity.picturePath = (String) msg.obj;
                activity.uploadImage();
        		break;
        	case 6:
                // The full downloaded bitmap becomes the source for filtering, while the filter
                // list only gets a 96x96 copy for its thumbnails.
                activity.currentBitmap = (Bitmap)msg.obj;
		        Bitmap bm = BitmapUtils.scaleBitmap(activity.currentBitmap, 96, 96);
		        activity.filterAdapter.setSourceBitmap(bm);
                // Re-enables the button that onCreate disabled until the remote image arrived.
                activity.filtersButton.setEnabled(true);

                break;
    		case 5:
    			activity.dismissLoading();
    			Toast.makeText(activity, "保存失败!", Toast.LENGTH_SHORT).show();
    			break;
        	}
        }
    }
    
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.preview_photo);

        imageView = (ImageView) findViewById(R.id.imageView);

        navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
        navigationBar.getTitleView().setText(R.string.preview_edit);
        Button leftBtn = navigationBar.getLeftBtn();
        leftBtn.setBackgroundResource(R.drawable.back);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(this);
        
        navigationBar.setRightBtnText(R.string.done);
        Button rightBtn = navigationBar.getRightBtn();
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(this);
        
        Intent intent = getIntent();
        imageUri = intent.getParcelableExtra("uri");
        photoUrl = intent.getStringExtra("photo_url");
        
        effectValue = intent.getStringExtra("effectValue");

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        filtersButton.setOnClickListener(this);
        webEffectsButton.setOnClickListener(this);
        
        effectAdapter = new EffectAdapter(this, effects);
        effectAdapter.setOnItemSelectedListener(this);
        // Both adapters start with item 0 selected, which for filters means the unfiltered
        // original.
        effectAdapter.selectedPosition = 0;

        Log.d(TAG, "init adapter done");
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);

        filterAdapter = new FilterAdapter(this, imageUri);
        filterAdapter.setOnItemSelectedListener(this);
        filterAdapter.selectedPosition = 0;
        
        // effects is still empty here; loadEffects at the end of onCreate fills it asynchronously.
        effectAdapter.notifyDataSetChanged();
        
        if (imageUri != null)
        {
        	// Decodes the file at the Uri's path; a null result means it could not be read as an
        	// image, so the screen closes before any adapter work depends on currentBitmap.
        	Drawable drawable = Drawable.createFromPath(imageUri.getPath());
            if (drawable == null) {
                Toast.makeText(this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            imageView.setImageDrawable(drawable);
            // A drawable decoded from a file path is a BitmapDrawable, so the cast yields the
            // bitmap used for filtering and for the unfiltered restore.
            currentBitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        else 
        {
        	// Filtering needs currentBitmap, which for a remote photo only exists once message 6
        	// has been handled.
        	filtersButton.setEnabled(false);
        	Glide.with(this)
        		.load(photoUrl)
        		.asBitmap()
        		.centerCrop()
        		.placeholder(R.drawable.loading)
        		.into(new BitmapImageViewTarget(imageView)
        		{
        			@Override
        			public void onResourceReady(Bitmap resource,
        					GlideAnimation glideAnimation) 
        			{
        				handleBitmap(resource, glideAnimation);
        			}

        	        public void handleBitmap(Bitmap bitmap, GlideAnimation glideAnimation)
        	        {
        	        	 // The superclass call puts the bitmap into imageView; the message then
        	        	 // moves filter setup onto the handler.
        	        	 super.onResourceReady(bitmap,glideAnimation);
     			    	 Log.d(TAG, "onResourceReady: " + bitmap);
     			    	 Message message = new Message();
     			    	 message.obj = bitmap;
     			    	 message.arg1 = 0;
     			    	 message.what = 6;
     			    	 handler.sendMessage(message);
        	        }
        		});
        }
        
        loadEffects();
    }

    /**
     * Asks the gateway for the animation list; the asynchronous reply goes to effectsCallback,
     * which fills effects and refreshes the effect adapter.
     */
    void loadEffects()
    {
        com.loopj.android.http.RequestParams entityParams = new com.loopj.android.http.RequestParams();
        entityParams.put("cmd", "ylq.getAnimations");
        ServerApi.postToGateway(this, entityParams, effectsCallback);
    }
    
    private final com.loopj.android.http.JsonHttpResponseHandler effectsCallback = new JsonResponseHandler()
    {
    	@Override
    	public void onStart()
    	{
    		showLoading(getResources().getString(R.string.loading));
    	}
    	
    	@Override
        public void onFinish()
        {
    		dismissLoading();
        }
    	
        @Override
        public void onSuccess(JSONObject response)
        {
            super.onSuccess(response);
            String ret = response.optString("ret");
            // The server status is compared as a string; any other value leaves the list
            // unchanged.
            if ("200".equals(ret))
            {
                JSONObject dataObj = response.optJSONObject("data");
                effects.clear();
                JSONArray effectArray = dataObj.optJSONArray("effects");
                int length = effectArray.length();
                for (int i = 0; i < length; i++)
                {
                	WebEffect obj= WebEffect.fromJson(effectArray.optJSONObject(i));
                	effects.add(obj);
                }

                // Preselects the incoming effect by case-insensitive dir match; for dirs [a, b, c]
                // and effectValue "B" the loop stops at index 1, and with no match the selection
                // stays at 0.
                if (!TextUtils.isEmpty(effectValue)) {
                    boolean found = false;
                    int index=0;
                    for(WebEffect effect: effects) {
                        if(effectValue.equalsIgnoreCase(effect.dir)){
                            Log.d(TAG, "found effect: " + effectValue);
                            found = true;
                            break;
                        }
                        index++;
                    }

                    if (found) {
                        selectedEffect = index;
                        effectAdapter.selectedPosition = index;
                    }
                }
                
            	effectAdapter.notifyDataSetChanged();
            }
        }

	};
    
    final com.loopj.android.http.JsonHttpResponseHandler uploadCallback = new JsonResponseHandler()
    {
    	@Override
    	public void onStart()
    	{
    		showLoading(getResources().getString(R.string.loading));
    	}
    	
    	@Override
        public void onFinish()
        {
    		dismissLoading();
        }
    	
        @Override
        public void onSuccess(JSONObject response)
        {
            super.onSuccess(response);
            // On anything but "200" only a failure toast is shown and the screen stays open.
            String ret = response.optString("ret");
            if (!"200".equals(ret)) {
                Toast.makeText(EditImageSticker.this, R.string.uploading_photos_failed, Toast.LENGTH_SHORT).show();
            }
            else {
                switch (ret) {
                    case "200":
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            JSONObject imageObject = data.optJSONObject("picture_url");
                            Gson gson = new Gson();
                            // Gson turns the whole data object into a map, which is returned to
                            // the caller under "picture" together with the effect.
                            HashMap<String,String> imageUrls = (HashMap<String,String>) gson.fromJson(data.toString(), HashMap.class);
                            Intent intent = new Intent();
                            intent.putExtra("picture",imageUrls);
                            intent.putExtra("effectValue", effectValue);
                            setResult(219, intent);
                            finish();
                        }
                        // Shown for every "200" reply, including one without data, in which case
                        // the screen stays open.
                        Toast.makeText(EditImageSticker.this, R.string.uploading_photos_done, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }

	};

    /**
     * Chooses what to send in priority order: the filtered temp file, then the original local
     * file, then for a remote photo no upload at all. Effect choice is settled first so both the
     * upload path and the remote-only path return the current effectValue.
     */
    void uploadImage() {
        MultipartParams entityParams = new MultipartParams();

        entityParams.addPart("type", "maopao");

        // set animation dir
        if (selectedEffect>0 && effects.size()>selectedEffect) {
            this.effectValue = effects.get(selectedEffect).dir;
        }

        if (picturePath!=null) {
            try {
                InputStream is = new FileInputStream(new File(picturePath));
                entityParams.addPart("picture",picturePath,is,"image/jpeg",false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if (imageUri!=null) {
            try {
                String path = imageUri.getPath();
                // Only the part's file name gets the ".jpg" suffix; the stream still reads the
                // file at the unmodified path.
                if (!path.endsWith(".jpg")) {
                    path += ".jpg";
                }
                InputStream is = new FileInputStream(new File(imageUri.getPath()));
                entityParams.addPart("picture",path,is,"image/jpeg",false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if (photoUrl!=null) {
            // remote photo is not uploaded again, only the chosen effect is returned
            Intent intent = new Intent();
            Log.d(TAG,"effectValue: " + effectValue);
            intent.putExtra("effectValue", effectValue);
            setResult(219, intent);
            finish();
            return;
        }

        ServerApi.sendEntity(this, "ylq.uploadImage", entityParams, entityParams.getContentType().getValue(), uploadCallback);
    }

    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.rightBtn:
            	// Filter position 0 is the unfiltered image, so the original can be uploaded
            	// without re-encoding it.
            	if (filterAdapter.selectedPosition == 0)
            	{
            		uploadImage();
            		break;
            	}
            	
            	
            	// Encoding runs off the main thread; results return through the handler as message
            	// 4 with the file path or message 5 on failure.
            	new Thread()
            	{
            		@Override
            		public void run()
            		{
            			handler.sendEmptyMessage(3);
            			
            			// Reads whatever imageView displays, i.e. the last filtered bitmap
            			// delivered by message 2.
            			BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
            			FileOutputStream bos = null;
            			String fileName = "";
            			try
            			{
            				File file = File.createTempFile("img", ".jpg", getCacheDir());
            				bos = new FileOutputStream(file);
            				// JPEG at quality 75 into a fresh temp file under the cache directory.
            				bitmapDrawable.getBitmap().compress(Bitmap.CompressFormat.JPEG, 75, bos);
            				fileName = file.getPath();
            			}
            			catch (IOException e)
            			{
            				e.printStackTrace();
            				Message message = new Message();
            				message.obj = null;
            				message.arg1 = 0;
            				message.what = 5;
            				handler.sendMessage(message);
            				// The finally block still closes the stream before this return.
            				return;
            				
            			}
            			finally
            			{
            				if (bos != null)
            				{
            					try
            					{
            						bos.close();
            					}
            					catch (Throwable t)
            					{}
            				}
            			}
						 // Sent only after the finally block has closed the stream, so the file is
						 // complete when the handler starts the upload.
						 Message message = new Message();
						 message.obj =  fileName;
						 message.arg1 = 0;
						 message.what = 4;
						 handler.sendMessage(message);
            			
            		}
            	}.start();
            	break;
            case R.id.leftBtn:
            	closeActivity();
            	break;
            case R.id.filters:
                toggleFilters();
                break;
            case R.id.web_effects:
                toggleEffects();
                break;
        }
    }

    /**
     * Tapping the active filter list hides it; otherwise the full-size currentBitmap is handed to
     * the adapter and the filter list replaces whatever was shown. Since mode starts at 2, the
     * first tap takes the hide branch.
     */
    void toggleFilters() {
        if(mode==2){
            mode = noMode;
            recyclerView.setVisibility(View.GONE);
            filtersButton.setBackgroundResource(R.drawable.semi_black);
        }else{
            if (currentBitmap != null) {
                filterAdapter.setSourceBitmap(currentBitmap);
            }
            filterAdapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(filterAdapter);
            // Dims the effects button only if the effect list was the one being replaced.
            if (mode==1){
                webEffectsButton.setBackgroundResource(R.drawable.semi_black);
            }
            filtersButton.setBackgroundResource(R.drawable.semi_transparent);
            mode = 2;
        }
    }

    /**
     * Mirrors toggleFilters for the effect list; no source bitmap is needed because effects are
     * not rendered into the photo here.
     */
    void toggleEffects() {
        if(mode==1){
            mode = noMode;
            recyclerView.setVisibility(View.GONE);
            webEffectsButton.setBackgroundResource(R.drawable.semi_black);
        }else{
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(effectAdapter);
            if (mode==2){
                filtersButton.setBackgroundResource(R.drawable.semi_black);
            }
            webEffectsButton.setBackgroundResource(R.drawable.semi_transparent);
            mode = 1;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id)
    {
        Log.d(TAG, "onItemSelected: " + position);
        // mode decides which adapter the position belongs to; with noMode nothing is recorded.
        switch (mode){
            case 1:
                effectAdapter.selectedPosition = position;
                // Only recorded here; it takes effect when uploadImage copies its dir into
                // effectValue.
                selectedEffect = position;
                this.effectAdapter.notifyDataSetChanged();
                break;
            case 2:
                filterAdapter.selectedPosition = position;
                this.filterAdapter.notifyDataSetChanged();
                if (position == 0)
                {
                    // Position 0 restores the original bitmap directly, without a worker thread.
                    this.imageView.setImageBitmap(currentBitmap);
                }
                else
                {
                    new Thread()
                    {
                        public void run()
                        {
                            // Sent before filtering starts so the progress indicator appears while
                            // ImageFilters works.
                            handler.sendEmptyMessage(1);
                            try {
                                // The list position doubles as the filter index passed to
                                // ImageFilters.
                                Bitmap filteredBitmap = ImageFilters.applyFilter(currentBitmap, position);
                                Message message = new Message();
                                message.obj = filteredBitmap;
                                message.arg1 = position;
                                message.what = 2;
                                handler.sendMessage(message);

                            }catch (OutOfMemoryError outOfMemoryError) {
                                // Clears the shared bitmap cache to free memory after the failed
                                // attempt.
                                BitmapCache.clear();
                                outOfMemoryError.printStackTrace();
                                handler.sendEmptyMessage(2);
                            }
                        }
                    }.start();
                    break;
                }
        }
    }

    /**
     * Required by the listener interface; no selection state changes when nothing is selected.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
