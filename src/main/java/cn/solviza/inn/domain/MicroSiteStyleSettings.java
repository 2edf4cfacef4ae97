/*
 * Lets the user edit a microsite style and upload it to the server: a style type, a text color and
 * a background color for each of six plates, and an optional background image. onCreate binds the
 * views and calls loadStyle; loadHandler fills the shared MyTipStyle and applyStyle paints the
 * views from it. Edits come back through onActivityResult from a color picker (request 1), the
 * photo album (300) or the camera (400), and the style dialog in onClick. Each edit updates style,
 * the views and the changed flag. saveStyle sends everything only after a style has loaded and
 * something has changed.
 */
package cn.solviza.inn.domain;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.YLQApp;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.CacheUtils;
import cn.solviza.inn.common.ColorUtil;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.custom.BorderTextView;
import cn.solviza.inn.model.MyTipStyle;

import com.loopj.android.image.SmartImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MicroSiteStyleSettings extends BaseActivity implements View.OnClickListener {

	private static final String TAG = MicroSiteStyleSettings.class
			.getSimpleName();
	NavigationBar navigationBar;
	TextView titleView;
	TextView siteStyle;
	SmartImageView uploadImage;

	/**
	 * Each plate has a container whose background shows the plate's background color, two
	 * clickable rows that open the color picker, and two swatches painted with the text and
	 * background colors.
	 */
	LinearLayout plate1Container;
	LinearLayout plate1Text;
	LinearLayout plate1Bg;
	BorderTextView plate1TextColor;
	BorderTextView plate1BgColor;

	LinearLayout plate2Container;
	LinearLayout plate2Text;
	LinearLayout plate2Bg;
	BorderTextView plate2TextColor;
	BorderTextView plate2BgColor;

	LinearLayout plate3Container;
	LinearLayout plate3Text;
	LinearLayout plate3Bg;
	BorderTextView plate3TextColor;
	BorderTextView plate3BgColor;

	LinearLayout plate4Container;
	LinearLayout plate4Text;
	LinearLayout plate4Bg;
	BorderTextView plate4TextColor;
	BorderTextView plate4BgColor;

	LinearLayout plate5Container;
	LinearLayout plate5Text;
	LinearLayout plate5Bg;
	BorderTextView plate5TextColor;
	BorderTextView plate5BgColor;
	
	LinearLayout plate6Container;
	LinearLayout plate6Text;
	LinearLayout plate6Bg;
	BorderTextView plate6TextColor;
	BorderTextView plate6BgColor;

	/**
	 * Stays null until loadHandler gets a response with code 1; saveStyle and the color rows in
	 * onClick refuse to work while it is null.
	 */
	MyTipStyle style;
	/**
	 * Set true by a new style type, a color picker result with a plate number, or a saved image;
	 * reset to false after each load; hasChanges reads it before a save.
	 */
	boolean changed = false;

	/**
	 * Where the camera writes its photo; kept in the saved instance state so a recreated activity
	 * can still decode the photo when request 400 returns.
	 */
	Uri tempImageUri = null;
	/**
	 * Path of the JPEG written by saveBitmap into the cache directory; a non-null value makes
	 * saveStyle attach the image to the upload.
	 */
	String imagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored before the views are built, so a camera result delivered to a recreated
		// activity finds the photo location.
		if (savedInstanceState != null)
			tempImageUri = savedInstanceState.getParcelable("tempImageUri");
		setContentView(R.layout.microsite_style_settings);

		navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
		titleView = (TextView) navigationBar.findViewById(R.id.titleView);
		siteStyle = (TextView) findViewById(R.id.site_style);
		uploadImage = (SmartImageView) findViewById(R.id.upload_image);

		plate1Container = (LinearLayout) findViewById(R.id.plate_1_container);
		plate1Text = (LinearLayout) findViewById(R.id.plate_1_text);
		plate1Bg = (LinearLayout) findViewById(R.id.plate_1_bg);
		plate1TextColor = (BorderTextView) findViewById(R.id.plate_1_text_color);
		plate1BgColor = (BorderTextView) findViewById(R.id.plate_1_bg_color);

		plate2Container = (LinearLayout) findViewById(R.id.plate_2_container);
		plate2Text = (LinearLayout) findViewById(R.id.plate_2_text);
		plate2Bg = (LinearLayout) findViewById(R.id.plate_2_bg);
		plate2TextColor = (BorderTextView) findViewById(R.id.plate_2_text_color);
		plate2BgColor = (BorderTextView) findViewById(R.id.plate_2_bg_color);

		plate3Container = (LinearLayout) findViewById(R.id.plate_3_container);
		plate3Text = (LinearLayout) findViewById(R.id.plate_3_text);
		plate3Bg = (LinearLayout) findViewById(R.id.plate_3_bg);
		plate3TextColor = (BorderTextView) findViewById(R.id.plate_3_text_color);
		plate3BgColor = (BorderTextView) findViewById(R.id.plate_3_bg_color);

		plate4Container = (LinearLayout) findViewById(R.id.plate_4_container);
		plate4Text = (LinearLayout) findViewById(R.id.plate_4_text);
		plate4Bg = (LinearLayout) findViewById(R.id.plate_4_bg);
		plate4TextColor = (BorderTextView) findViewById(R.id.plate_4_text_color);
		plate4BgColor = (BorderTextView) findViewById(R.id.plate_4_bg_color);

		plate5Container = (LinearLayout) findViewById(R.id.plate_5_container);
		plate5Text = (LinearLayout) findViewById(R.id.plate_5_text);
		plate5Bg = (LinearLayout) findViewById(R.id.plate_5_bg);
		plate5TextColor = (BorderTextView) findViewById(R.id.plate_5_text_color);
		plate5BgColor = (BorderTextView) findViewById(R.id.plate_5_bg_color);

		plate6Container = (LinearLayout) findViewById(R.id.plate_6_container);
		plate6Text = (LinearLayout) findViewById(R.id.plate_6_text);
		plate6Bg = (LinearLayout) findViewById(R.id.plate_6_bg);
		plate6TextColor = (BorderTextView) findViewById(R.id.plate_6_text_color);
		plate6BgColor = (BorderTextView) findViewById(R.id.plate_6_bg_color);
		
		titleView.setText(R.string.weixin_style_settings);
		navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
		navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
		navigationBar.setRightBtnText(R.string.save);
		navigationBar.getRightBtn().setVisibility(View.VISIBLE);

		uploadImage.setClickable(true);
		uploadImage.setOnClickListener(this);

		// Back closes the screen with the slide-out-to-bottom animation and saves nothing.
		navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MicroSiteStyleSettings.this.closeActivity();
				MicroSiteStyleSettings.this.overridePendingTransition(
						R.anim.stay, R.anim.slide_out_to_bottom);
			}
		});

		navigationBar.getRightBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveStyle();
			}
		});

		// The style label, the image and all twelve plate rows share the onClick(View) switch
		// below, keyed by view id.
		siteStyle.setOnClickListener(this);

		plate1Text.setClickable(true);
		plate1Bg.setClickable(true);
		plate1Text.setOnClickListener(this);
		plate1Bg.setOnClickListener(this);

		plate2Text.setClickable(true);
		plate2Bg.setClickable(true);
		plate2Text.setOnClickListener(this);
		plate2Bg.setOnClickListener(this);

		plate3Text.setClickable(true);
		plate3Bg.setClickable(true);
		plate3Text.setOnClickListener(this);
		plate3Bg.setOnClickListener(this);

		plate4Text.setClickable(true);
		plate4Bg.setClickable(true);
		plate4Text.setOnClickListener(this);
		plate4Bg.setOnClickListener(this);

		plate5Text.setClickable(true);
		plate5Bg.setClickable(true);
		plate5Text.setOnClickListener(this);
		plate5Bg.setOnClickListener(this);

		plate6Text.setClickable(true);
		plate6Bg.setClickable(true);
		plate6Text.setOnClickListener(this);
		plate6Bg.setOnClickListener(this);
		
		// Called last, once every listener is in place; the response arrives asynchronously and
		// fills the views through loadHandler.
		loadStyle();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera URI is the only state written here; style and imagePath are not saved in the
		// bundle.
		outState.putParcelable("tempImageUri", tempImageUri);
	}

	/**
	 * Posts the command user.getUserStyle to the gateway; loadHandler handles the reply.
	 */
	void loadStyle() {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams("cmd", "user.getUserStyle");
		ServerApi.postToInnGateway(this, params, loadHandler);
	}

	/**
	 * Stops with a toast if no style has loaded, and sends nothing if hasChanges reports no edits.
	 */
	void saveStyle() {
		if (style == null) {
			Toast.makeText(this, R.string.style_not_loaded, Toast.LENGTH_SHORT).show();
			return;
		}
		if (hasChanges()) {
			final String CMD = "user.setUserStyle";
			com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams("cmd", CMD);

			MultipartParams ps = new MultipartParams();
			String[] styleValues = this.getResources().getStringArray(
					R.array.weixin_style_array);
			// The style type comes from the label's text: if it equals the first entry of
			// weixin_style_array it is sent as "blue_style", and any other text, such as the
			// second entry, is sent as "btn_style".
			String styletype = null;
			if (siteStyle.getText().toString().equals(styleValues[0]))
				styletype = "blue_style";
			else
				styletype = "btn_style";

			ps.addPart("styletype", styletype);
			// All twelve colors are sent as the hex strings held in style, whether or not each one
			// was edited.
			ps.addPart("mytip_background1", style.getTipBackground1());
			ps.addPart("mytip_background2", style.getTipBackground2());
			ps.addPart("mytip_background3", style.getTipBackground3());
			ps.addPart("mytip_background4", style.getTipBackground4());
			ps.addPart("mytip_background5", style.getTipBackground5());
			ps.addPart("mytip_background6", style.getTipBackground6());
			ps.addPart("mytip_color1", style.getTipColor1());
			ps.addPart("mytip_color2", style.getTipColor2());
			ps.addPart("mytip_color3", style.getTipColor3());
			ps.addPart("mytip_color4", style.getTipColor4());
			ps.addPart("mytip_color5", style.getTipColor5());
			ps.addPart("mytip_color6", style.getTipColor6());

			// The image is attached only when a photo was picked and saved during this visit; if
			// the file cannot be opened, the request goes out without it.
			if (imagePath != null) {
				Log.d(TAG, "fileNameSaved: " + imagePath);
				try {
					ps.addPart("background_image", imagePath, new FileInputStream(
							new File(imagePath)), "image/jpeg", false);
				} catch (IOException e) {
				}
			}
			// The parts are sent under the same command name, with the content type taken from the
			// parts object so the server can split the body.
			ServerApi.sendEntityToInn(this, CMD, ps, ps.getContentType()
					.getValue(), saveHandler);
		}
	}

	/**
	 * Shows the no_change toast as a side effect when nothing was edited, then returns the flag.
	 */
	boolean hasChanges() {
		if (!changed)
			Toast.makeText(this, R.string.no_change, Toast.LENGTH_SHORT).show();
		return changed;
	}

	/**
	 * A save counts as done only when ret is "200" and data.code is 1; any other code, or a parse
	 * error, shows edit_failed, and a ret other than "200" shows nothing.
	 */
	com.loopj.android.http.JsonHttpResponseHandler saveHandler = new JsonResponseHandler() {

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
			try {
				if ("200".equals(response.getString("ret"))) {
					JSONObject data = response.getJSONObject("data");
					int code = data.getInt("code");
					if (code == 1) {
						Intent resultData = new Intent();
						// The caller sees result code 201 after a successful save; the intent
						// carries no extras.
						setResult(201, resultData);
						finish();
						Toast.makeText(MicroSiteStyleSettings.this,
								R.string.edit_success, Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(MicroSiteStyleSettings.this,
								R.string.edit_failed, Toast.LENGTH_SHORT)
								.show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(MicroSiteStyleSettings.this,
						R.string.edit_failed, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}

		};
	};

	/**
	 * On ret "200" and data.code 1, parses data.info into a new MyTipStyle and paints it; on any
	 * other reply style stays as it was, so before the first load the color rows stay locked.
	 */
	com.loopj.android.http.JsonHttpResponseHandler loadHandler = new JsonResponseHandler() {

		@Override
		public void onStart() {
			showLoading(getResources().getString(R.string.loading));
		};

		@Override
		public void onFinish() {
			dismissLoading();
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {
				if ("200".equals(response.getString("ret"))) {
					JSONObject data = response.getJSONObject("data");
					int code = data.getInt("code");
					if (code == 1) {
						JSONObject info = data.getJSONObject("info");
						style = MyTipStyle.fromJson(info);
						// The views are about to match the server copy, so earlier edits no longer
						// count as changes.
						changed = false;
						applyStyle();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	@Override
	public void onClick(View v) {
		// Choosing an image or a style type works before the style loads, but the color rows need
		// style because they read its current hex strings.
		if (style == null && v.getId() != R.id.upload_image && v.getId() != R.id.site_style) {
			Toast.makeText(this, R.string.style_not_loaded, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			switch (v.getId()) {
			case R.id.upload_image:
				showPhotoChooser();
				break;
			case R.id.site_style:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.click_to_change_style)
						.setItems(R.array.weixin_style_array,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String[] styleValues = MicroSiteStyleSettings.this
												.getResources()
												.getStringArray(
														R.array.weixin_style_array);
										// Only a different entry marks a change; choosing the
										// entry already shown leaves changed as it is.
										if (!siteStyle
												.getText()
												.toString()
												.equals(styleValues[which])) {
											changed = true;
											siteStyle
													.setText(styleValues[which]);
										}
									}
								});
				builder.create();
				builder.show();
				break;
			// Arguments are the current color, the kind (1 for text color, 2 for background) and
			// the plate number 1 to 6; onActivityResult reads the kind and plate back to choose
			// which field to update.
			case R.id.plate_1_text:
				openColorPicker(Color.parseColor(style.getTipColor1()), 1, 1);
				break;
			case R.id.plate_1_bg:
				openColorPicker(Color.parseColor(style.getTipBackground1()), 2, 1);
				break;
			case R.id.plate_2_text:
				openColorPicker(Color.parseColor(style.getTipColor2()), 1, 2);
				break;
			case R.id.plate_2_bg:
				openColorPicker(Color.parseColor(style.getTipBackground2()), 2, 2);
				break;
			case R.id.plate_3_text:
				openColorPicker(Color.parseColor(style.getTipColor3()), 1, 3);
				break;
			case R.id.plate_3_bg:
				openColorPicker(Color.parseColor(style.getTipBackground3()), 2, 3);
				break;
			case R.id.plate_4_text:
				openColorPicker(Color.parseColor(style.getTipColor4()), 1, 4);
				break;
			case R.id.plate_4_bg:
				openColorPicker(Color.parseColor(style.getTipBackground4()), 2, 4);
				break;
			case R.id.plate_5_text:
				openColorPicker(Color.parseColor(style.getTipColor5()), 1, 5);
				break;
			case R.id.plate_5_bg:
				openColorPicker(Color.parseColor(style.getTipBackground5()), 2, 5);
				break;
			case R.id.plate_6_text:
				openColorPicker(Color.parseColor(style.getTipColor6()), 1, 6);
				break;
			case R.id.plate_6_bg:
				openColorPicker(Color.parseColor(style.getTipBackground6()), 2, 6);
				break;
			default:
				break;
			}
		} catch (StringIndexOutOfBoundsException e) {
		}
	
	}

	/**
	 * Paints every view from style; called after each successful load.
	 */
	void applyStyle() {
		String imageUrl = style.getBackgroundImage();
		if (!TextUtils.isEmpty(imageUrl) && !imageUrl.startsWith("http://")) {
			imageUrl = YLQApp.staticUrl + imageUrl;
		}

		if (!TextUtils.isEmpty(imageUrl))
			uploadImage.setImageUrl(imageUrl, R.drawable.no_image, R.drawable.loading);
		else{
			Drawable drawable = getResources().getDrawable(R.drawable.no_image);
			uploadImage.setImageDrawable(drawable );
		}
		Log.d(TAG,"style.getStyleTypeName(): "+style.getStyleTypeName());
		siteStyle.setText(style.getStyleTypeName());
		// The container and the background swatch both show the plate's background color; an empty
		// color string stops painting at that plate, and the plates after it keep their earlier
		// colors.
		try{
		plate1Container.setBackgroundColor(Color.parseColor(style.getTipBackground1()));
		plate1TextColor.setBackgroundColor(Color.parseColor(style.getTipColor1()));
		plate1BgColor.setBackgroundColor(Color.parseColor(style.getTipBackground1()));

		plate2Container.setBackgroundColor(Color.parseColor(style.getTipBackground2()));
		plate2TextColor.setBackgroundColor(Color.parseColor(style.getTipColor2()));
		plate2BgColor.setBackgroundColor(Color.parseColor(style.getTipBackground2()));

		plate3Container.setBackgroundColor(Color.parseColor(style.getTipBackground3()));
		plate3TextColor.setBackgroundColor(Color.parseColor(style.getTipColor3()));
		plate3BgColor.setBackgroundColor(Color.parseColor(style.getTipBackground3()));

		plate4Container.setBackgroundColor(Color.parseColor(style.getTipBackground4()));
		plate4TextColor.setBackgroundColor(Color.parseColor(style.getTipColor4()));
		plate4BgColor.setBackgroundColor(Color.parseColor(style.getTipBackground4()));

		plate5Container.setBackgroundColor(Color.parseColor(style.getTipBackground5()));
		plate5TextColor.setBackgroundColor(Color.parseColor(style.getTipColor5()));
		plate5BgColor.setBackgroundColor(Color.parseColor(style.getTipBackground5()));

		plate6Container.setBackgroundColor(Color.parseColor(style.getTipBackground6()));
		plate6TextColor.setBackgroundColor(Color.parseColor(style.getTipColor6()));
		plate6BgColor.setBackgroundColor(Color.parseColor(style.getTipBackground6()));
		} catch (StringIndexOutOfBoundsException e) {
		}
	}

	/**
	 * Shows a two-entry list dialog; the entries are in the same order as the positions handled by
	 * the click listener, and touching outside the dialog does not close it.
	 */
	void showPhotoChooser() {
		String[] item = {
				getResources().getString(R.string.camera),
				getResources().getString(R.string.album)
		};
		LinearLayout mView = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.select_dialog, null);
		ListView listView = (ListView) mView.findViewById(R.id.listView);
		listView.setFadingEdgeLength(0);
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		for (int i = 0; i < item.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", item[i]);
			data.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, data,
				R.layout.item_uploadphoto_select_name, new String[] { "name" },
				new int[] { R.id.tv_uploadphoto_select_name_item });
		listView.setAdapter(adapter);

		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setView(mView).create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Log.d(TAG, "position | id " + position + "|" + id);
				switch (position) {
				case 0: {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The URI is stored before launch because the camera result intent is not read
					// for the photo; request 400 decodes the file at this URI's path instead.
					tempImageUri = AppUtils
							.getCameraPhotoUri(MicroSiteStyleSettings.this);
					Log.d(TAG, "Temp file: " + tempImageUri);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
					MicroSiteStyleSettings.this.startActivityForResult(intent,
							400);
					break;
				}
				case 1: // 本地相册
				{
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					MicroSiteStyleSettings.this.startActivityForResult(intent,
							300);
					break;
				}
				default:
					break;
				}
				// Runs after either launch, so the dialog closes whatever entry was tapped.
				alertDialog.cancel();
			}
		});

	}

	/**
	 * Sends color, type and position as extras and uses request code 1; the result must carry the
	 * same three keys, because a missing position reads as 0 and updates nothing.
	 */
	void openColorPicker(int colorCode, int type, int position) {
		Intent intent = new Intent(MicroSiteStyleSettings.this,
				ColorPickerActivity.class);
		intent.putExtra("color", colorCode);
		intent.putExtra("type", type);
		intent.putExtra("position", position);
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so style, imagePath and changed stay as they
		// were.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 300:
				if (data != null) {
					Uri selectedImageUri = data.getData();
					Log.d(TAG, "From Album, imageFileUri: "
							+ selectedImageUri.toString());
					// The album gives a content URI, so it is decoded through the content resolver
					// and scaled to the screen before being saved as a JPEG.
					saveBitmap(decodeBitmap(selectedImageUri));
				}
				break;
			case 400:
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				// The target size is the screen size converted to dp, and the photo at
				// tempImageUri is decoded at a sampled size from its file path.
				int width = (int) AppUtils.pxToDp(metrics.widthPixels, this);
				int height = (int) AppUtils.pxToDp(metrics.heightPixels, this);
				Bitmap cameraBitmap = CacheUtils.decodeSampledBitmap(tempImageUri.getPath(),
						width, height);
				saveBitmap(cameraBitmap);
				break;
			case 1: // color picker result
				int type = data.getIntExtra("type", 0);
				int color = data.getIntExtra("color", 0);
				int position = data.getIntExtra("position", 0);
				// A plate number marks a change even when the kind is neither 1 nor 2, in which
				// case no color is updated.
				if (position > 0)
					changed = true;
				switch (position) {
				case 1:
					if (type == 1) {
						// The model keeps the color as a hex string for upload, while the swatch
						// is painted directly with the int.
						style.setTipColor1(ColorUtil.toHexString(color));
						plate1TextColor.setBackgroundColor(color);
					} else if (type == 2) {
						// A background change paints both the swatch and the whole plate
						// container.
						style.setTipBackground1(ColorUtil.toHexString(color));
						plate1BgColor.setBackgroundColor(color);
						plate1Container.setBackgroundColor(color);
					}
					break;
				case 2:
					if (type == 1) {
						style.setTipColor2(ColorUtil.toHexString(color));
						plate2TextColor.setBackgroundColor(color);
					} else if (type == 2) {
						style.setTipBackground2(ColorUtil.toHexString(color));
						plate2BgColor.setBackgroundColor(color);
						plate2Container.setBackgroundColor(color);
					}
					break;
				case 3:
					if (type == 1) {
						style.setTipColor3(ColorUtil.toHexString(color));
						plate3TextColor.setBackgroundColor(color);
					} else if (type == 2) {
						style.setTipBackground3(ColorUtil.toHexString(color));
						plate3BgColor.setBackgroundColor(color);
						plate3Container.setBackgroundColor(color);
					}
					break;
				case 4:
					if (type == 1) {
						style.setTipColor4(ColorUtil.toHexString(color));
						plate4TextColor.setBackgroundColor(color);
					} else if (type == 2) {
						style.setTipBackground4(ColorUtil.toHexString(color));
						plate4BgColor.setBackgroundColor(color);
						plate4Container.setBackgroundColor(color);
					}
					break;
				case 5:
					if (type == 1) {
						style.setTipColor5(ColorUtil.toHexString(color));
						plate5TextColor.setBackgroundColor(color);
					} else if (type == 2) {
						style.setTipBackground5(ColorUtil.toHexString(color));
						plate5BgColor.setBackgroundColor(color);
						plate5Container.setBackgroundColor(color);
					}
					break;
				case 6:
					if (type == 1) {
						style.setTipColor6(ColorUtil.toHexString(color));
						plate6TextColor.setBackgroundColor(color);
					} else if (type == 2) {
						style.setTipBackground6(ColorUtil.toHexString(color));
						plate6BgColor.setBackgroundColor(color);
						plate6Container.setBackgroundColor(color);
					}

					break;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Decodes in two passes: the first reads only the image size, and the second decodes with a
	 * sample size that makes the image fit the screen size in dp.
	 */
	Bitmap decodeBitmap(Uri uri) {
		Bitmap result = null;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = (int) AppUtils.pxToDp(metrics.widthPixels, this);
		float height = AppUtils.pxToDp(metrics.heightPixels, this);

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			result = BitmapFactory.decodeStream(in, null, options);
			// The first pass uses up the stream, so a new stream is opened for the second decode.
			in.close();

			// Each ratio is rounded up, and the larger one is used. For a 3000x4000 image on a
			// 360x640 dp screen, wRatio is ceil(8.33) = 9 and hRatio is ceil(6.25) = 7, so
			// inSampleSize is 9; when both ratios are 1 the image is decoded at full size.
			int hRatio = (int) Math.ceil((float) options.outHeight / (int) height);
			int wRatio = (int) Math.ceil((float) options.outWidth / width);
			Log.d(TAG, "hRatio:" + hRatio + "  wRatio:" + wRatio);
			if (hRatio > 1 || wRatio > 1) {
				if (hRatio > wRatio) {
					options.inSampleSize = hRatio;
				} else {
					options.inSampleSize = wRatio;
				}
			}
			options.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(uri);
			result = BitmapFactory.decodeStream(in, null, options);
			in.close();
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Writes the bitmap as a JPEG at quality 75 to a new temporary file named img*.jpg in the
	 * cache directory, records its path, marks a change and shows it in the preview; returns the
	 * path now in use.
	 */
	private String saveBitmap(Bitmap bitmap) {
		Log.d(TAG,"saving");
		if (bitmap == null) {
			Toast.makeText(this, R.string.image_open_failed, Toast.LENGTH_SHORT).show();
			// A null bitmap shows image_open_failed and keeps any image picked before.
			return imagePath;
		}
		FileOutputStream fos = null;
		File tmpFile = null;
		try {
			tmpFile = File.createTempFile("img", ".jpg", getCacheDir());
			fos = new FileOutputStream(tmpFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos); // 将图片压缩到流中
            imagePath = tmpFile.getPath();
			changed = true;
			uploadImage.setImageURI(Uri.fromFile(new File(imagePath)));
			Log.d( TAG, "saved file: "+tmpFile.getPath() );
		} catch (IOException e) {
			e.printStackTrace();
			// On an I/O error imagePath is not updated by this call, so an earlier picked image,
			// if any, would still be uploaded.
			Toast.makeText(this, "保存失败!", Toast.LENGTH_SHORT).show();
		}finally {
			// The stream is closed in finally so the file handle is released whether or not the
			// write succeeded.
			try {
				if (fos != null)
					fos.close();
			} catch (Throwable ignored) {
				// ignore error when closing stream
			}
		}
		return imagePath;
	}
}
