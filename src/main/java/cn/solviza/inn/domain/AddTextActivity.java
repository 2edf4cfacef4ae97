/*
 * Lets the user place text stickers on one photo and upload the result as a multipart request.
 * onCreate shows the photo from a local file path. When no path is given it loads the image from
 * photo_url and redraws the stickers saved on the maopao_photo extra. The font and color choosers
 * return through onActivityResult, which writes their choice into the sticker MarkersView is
 * editing. submitPhoto sends the stickers as JSON with the photo's metadata, and commentHandler
 * passes the server's photo back to the caller with result code 217 or 218.
 */
package cn.solviza.inn.domain;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.ColorUtil;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.custom.MarkersView;
import cn.solviza.inn.model.Quanquan;
import cn.solviza.inn.model.QuanquanPhoto;
import cn.solviza.inn.model.TextSticker;
import cn.solviza.inn.model.WebEffect;
import cn.solviza.inn.model.YLQFontFamily;
import cn.solviza.inn.http.JsonResponseHandler;

import com.amap.api.maps2d.model.LatLng;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddTextActivity extends BaseActivity implements View.OnClickListener {
	private static final String logTag = AddTextActivity.class.getSimpleName();
	private NavigationBar navigationBar;
	private MarkersView markersView;
	private ImageView photoView;
	private String filePath;
	String title = "";
	long musicId = 0;
	String musicName = "";
	String musicUrl = "";
	LatLng latLng = null;
	String address = "";
	String content = "";
	int openToView = 1;
	int allowComments = 1;
	String effect = "";
	String effectConfig = "";
	String takeTime = "";
	LatLng photoLatLng = null;
	WebEffect webEffect = null;
	/**
	 * These ids pick the request. photoId > 0 updates an existing photo; otherwise maopaoId > 0
	 * adds a photo to an existing maopao. When both are 0, the reply's photo is wrapped in a new
	 * Quanquan.
	 */
	long maopaoId = 0, photoId = 0;
	String photoUrl = null;
	QuanquanPhoto photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_text);
		navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
		markersView = (MarkersView) findViewById(R.id.containerView);
		photoView = (ImageView) findViewById(R.id.imageView);
		navigationBar.getTitleView().setText(R.string.add_text);
		Button leftBtn = navigationBar.getLeftBtn();
		leftBtn.setBackgroundResource(R.drawable.back);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(this);

		navigationBar.setRightBtnText(R.string.done);
		Button rightBtn = navigationBar.getRightBtn();
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(this);

		Intent intent = getIntent();
		filePath = intent.getStringExtra("file");
		photoUrl = intent.getStringExtra("photo_url");
		title = intent.getStringExtra("title");
		musicId = intent.getLongExtra("music_id", 0);
		musicName = intent.getStringExtra("music_name");
		musicUrl = intent.getStringExtra("music_url");
		latLng = intent.getParcelableExtra("latlng");
		address = intent.getStringExtra("address");
		content = intent.getStringExtra("content");
		// open_to_view and allow_comments default to 1 when the extra is absent.
		openToView = intent.getIntExtra("open_to_view", 1);
		allowComments = intent.getIntExtra("allow_comments", 1);
		photoLatLng = intent.getParcelableExtra("photo_lat_lng");
		maopaoId = intent.getLongExtra("maopao_id", 0);
		photoId = intent.getLongExtra("photo_id", 0);

		webEffect = intent.getParcelableExtra("web_effect");
		if (webEffect != null) {
			this.effect = webEffect.dir;
			this.effectConfig = "";
		}

		// Without a local file, an uploaded photo is being edited: its saved stickers are restored
		// and Glide loads the image from photoUrl.
		if (filePath == null) {
			photo = intent.getParcelableExtra("maopao_photo");
			if (photo != null) {
				// 显示待编辑的文字样式
				List<TextSticker> savedSticker = photo.textStickers;
				if (savedSticker != null) {
					for (TextSticker tempSticker : savedSticker) {
						// Null entries in the saved list are skipped.
						if (tempSticker != null)
							markersView.addTextSticker(tempSticker);
					}
				}
			}
			Glide.with(this).load(photoUrl).centerCrop().placeholder(R.drawable.loading).crossFade().into(photoView);
		} else {
			// createFromPath returns null if the file cannot be decoded, and the view is then left
			// without an image.
			Drawable drawable = Drawable.createFromPath(filePath);
			photoView.setImageDrawable(drawable);
		}

		// Clicks on the container reach onClick but match none of its ids, so they fall to the
		// default case.
		markersView.setOnClickListener(this);
		Toast.makeText(this, getResources().getString(R.string.single_click_to_add_text), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftBtn:
			closeActivity();
			break;
		case R.id.rightBtn:
			submitPhoto();
			break;
		case R.id.font_type:
			Intent fontFamilyIntent = new Intent(this, ChooseFontFamily.class);
			// editingIndex is 1-based and 0 means no sticker is being edited; for example,
			// editingIndex 2 selects textStickers.get(1). The current font is passed so the
			// chooser can preselect it.
			if (markersView.textStickers != null && markersView.textStickers.size() > 0 && markersView.editingIndex > 0) {
				TextSticker textSticker = markersView.textStickers.get(markersView.editingIndex - 1);
				if (!TextUtils.isEmpty(textSticker.fontFamily))
					fontFamilyIntent.putExtra("selectedFont", textSticker.fontFamily);
			}
			startActivityForResult(fontFamilyIntent, 1);
			overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);
			break;
		case R.id.font_color:
			Intent intent = new Intent(this, ColorPickerActivity.class);
			// The edited sticker's color is parsed from its stored string. An empty or unparsable
			// value, or no sticker being edited, falls back to white.
			if (markersView.textStickers != null && markersView.textStickers.size() > 0 && markersView.editingIndex > 0) {
				TextSticker currentEditSticker = markersView.textStickers.get(markersView.editingIndex - 1);
				if (TextUtils.isEmpty(currentEditSticker.fontColor)) {
					intent.putExtra("color", Color.WHITE);
				} else {
					try {
						intent.putExtra("color", Color.parseColor(currentEditSticker.fontColor));
					} catch (IllegalArgumentException e) { // malformed
						intent.putExtra("color", Color.WHITE);
					}
				}
			} else {
				intent.putExtra("color", Color.WHITE);
			}
			// Request code 300 is the code onActivityResult checks for the color result.
			startActivityForResult(intent, 300);
			overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);
			break;
		default:
			break;
		}
	}

	/**
	 * Adds at most one of id or maopao_id. Location, address, effect and take time are added only
	 * when they are set.
	 */
	void submitPhoto() {
		MultipartParams params = new MultipartParams();
		if (photoId > 0) {
			params.addPart("id", String.valueOf(photoId));
		} else if (maopaoId > 0) {
			params.addPart("maopao_id", String.valueOf(maopaoId));
		}
		if (photoLatLng != null) {
			params.addPart("latitude", String.valueOf(photoLatLng.latitude));
			params.addPart("longitude", String.valueOf(photoLatLng.longitude));
		}
		if (!TextUtils.isEmpty(address)) {
			params.addPart("address", address);
		}
		if (!TextUtils.isEmpty(effect)) {
			params.addPart("effect", effect);
		}
		if (!TextUtils.isEmpty(effectConfig)) {
			params.addPart("effect_config", effectConfig);
		}
		if (!TextUtils.isEmpty(takeTime)) {
			params.addPart("take_time", takeTime);
		}

		// Each sticker is turned into JSON through toJson and the array is sent as comments. With
		// no stickers, an empty comments field is still sent.
		if (markersView.textStickers.size() > 0) {
			JSONArray stickerArray = new JSONArray();
			List<TextSticker> markers = markersView.textStickers;
			Log.d(logTag, "markers:count: " + markers.size());
			for (TextSticker marker : markers) {
				stickerArray.put(marker.toJson());
			}
			String comments = stickerArray.toString();
			Log.d(logTag, "commitChange:comments: " + comments);
			Log.d(logTag, "markers size: " + markers.size());
			params.addPart("comments", comments);
		} else {
			params.addPart("comments", "");
		}
		// The image part is added only for a local file. If opening the file fails, the error is
		// printed and the request goes out without the photo.
		if (filePath != null) {
			try {
				params.addPart("photo", filePath, new FileInputStream(new File(filePath)), "image/jpeg", false);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// photoId > 0 selects the update command, otherwise the add command. The multipart body's
		// own content type is passed with it.
		if (photoId > 0) {
			ServerApi.sendEntity(this, "ylq.updateMaopaoPhoto", params, params.getContentType().getValue(), commentHandler);
		} else {
			ServerApi.sendEntity(this, "ylq.addMaopaoPhoto", params, params.getContentType().getValue(), commentHandler);
		}
	}

	final com.loopj.android.http.JsonHttpResponseHandler commentHandler = new JsonResponseHandler() {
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
			// The opt getters return defaults instead of throwing, so a malformed reply ends in
			// the failure branches rather than in an exception.
			String retCode = response.optString("ret");
			if ("200".equals(retCode)) {
				if ("200".equals(retCode)) {
					JSONObject data = response.optJSONObject("data");

					String message = null;
					if (data != null && data.optInt("code") == 1) {
						message = data.optString("msg");
						JSONObject photoJson = data.optJSONObject("photo");
						QuanquanPhoto photo = QuanquanPhoto.fromJson(photoJson);
						Intent intent = new Intent();
						// With maopaoId 0, the returned photo is wrapped in a new Quanquan whose
						// id comes from the photo, and both are returned with result 217. Without
						// a photo object, only the message is shown.
						if (0 == maopaoId) {
							Quanquan quanquan = new Quanquan();
							if (photoJson != null) {
								quanquan.photos.add(photo);
								quanquan.id = photo.maopaoId;

								intent.putExtra("quanquan", quanquan);
								intent.putExtra("maopao_photo", photo);
								setResult(217, intent);
								AddTextActivity.this.finish();
							} else {
								Toast.makeText(AddTextActivity.this, message, Toast.LENGTH_SHORT).show();
							}
						} else {
							// For an existing maopao, 218 marks an edited existing photo and 217 a
							// newly added one.
							if (photoJson != null) {
								intent.putExtra("maopao_photo", photo);
								// 已编辑的图片，如果是编辑之前就有的photoId返回编辑结果
								if (photoId > 0) {
									setResult(218, intent);
								} else {
									setResult(217, intent);
								}
								AddTextActivity.this.finish();
							}
						}
					} else {
						// On failure the server's value text is used if present, otherwise
						// edit_failed.
						message = data != null ? data.optString("value") : null;
						if (TextUtils.isEmpty(message)) {
							message = getResources().getString(R.string.edit_failed);
						}
					}
					// This toast is shown on every 200 reply, including after finish has been
					// called.
					Toast.makeText(AddTextActivity.this, message, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(AddTextActivity.this, R.string.edit_failed, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker's color, or 0 if the extra is absent, is shown on fontColorView and stored as
		// a hex string on the sticker being edited, if there is one.
		if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
			int color = data.getIntExtra("color", 0);
			markersView.fontColorView.setTextColor(color);
			if (markersView.textStickers != null && markersView.textStickers.size() > 0 && markersView.editingIndex > 0) {
				TextSticker currentEditSticker = markersView.textStickers.get(markersView.editingIndex - 1);
				currentEditSticker.fontColor = ColorUtil.toHexString(color);
			}
		} else {
			// The other results are dispatched on resultCode alone; 231 is the font chooser's
			// reply.
			switch (resultCode) {
			case 231:
				if (data == null)
					return;
				YLQFontFamily fontFamily = data.getParcelableExtra("fontFamily");
				Log.d(logTag, "FontFamily: " + fontFamily);
				// The font is applied only if its .ttf.zip file exists in the fonts dir and has
				// exactly fontFileSize bytes; a file of any other size falls back to the default
				// typeface.
				File fontFile = new File(AppUtils.getFontsDir(this), fontFamily.enName + ".ttf.zip");
				if (fontFile.exists() && fontFile.length() == fontFamily.fontFileSize) {
					markersView.fontTypeView.setTypeface(Typeface.createFromFile(fontFile));
					markersView.fontTypeView.setText(fontFamily.demoText);
					markersView.fontFamily = fontFamily;
				} else {
					markersView.fontTypeView.setTypeface(Typeface.DEFAULT);
					markersView.fontTypeView.setText(R.string.default_font_family);
				}
				// The sticker records the chosen font's names even when its file could not be
				// used.
				if (markersView.textStickers != null && markersView.textStickers.size() > 0 && markersView.editingIndex > 0) {
					TextSticker currentEditSticker = markersView.textStickers.get(markersView.editingIndex - 1);
					currentEditSticker.fontFamily = fontFamily.enName;
					currentEditSticker.fontFamilyDes = fontFamily.name;
				}
				break;
			}
		}
	}
}
