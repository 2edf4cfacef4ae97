/*
 * Adds a new inn room or edits an existing one. onCreate reads the mode, room count and room from
 * the launching Intent, wires the views, and ends with loadRoom, which fetches full room info when
 * the room has an id. The bed type and device dialogs write selectedRoomType and deviceChecked,
 * and saveRoom turns these, plus the name, description and the files in the static imagePaths
 * list, into one multipart request. Camera (400) and album (300) results are downsampled, written
 * as JPEG to the cache dir and appended to both imagePaths and the photos list behind the adapter.
 * Four JSON handlers process server replies; a successful delete or save finishes the activity
 * with result 200 or 201.
 */
package cn.solviza.inn.domain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.YLQApp;
import cn.solviza.inn.adapter.PhotoGridAdapter;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.BaseFragmentActivity;
import cn.solviza.inn.common.CacheUtils;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.Room;

import com.devsmart.android.ui.HorizontalListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class EditRoomActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = EditRoomActivity.class.getSimpleName();

	Button deleteButton;

	LinearLayout devicesRow;

	LinearLayout bedTypeRow;

	RelativeLayout promptLayout;

	TextView devicesText;

	TextView bedTypeText;

	TextView titleView;

	NavigationBar navigationBar;

	EditText roomNameInput;

	EditText roomDescInput;

	HorizontalListView roomPhotoList;

	TextView promptTel;

	Button closeButton;

	Context context;

	PhotoGridAdapter photoAdapter;

	/**
	 * Screen mode, overwritten in onCreate from the "request" extra: 100 means adding a room and
	 * any other value means editing. Only the value 200 makes saveRoom send the room id.
	 */
	private int requestCode = 200;

	private final int limit = 3;

	/**
	 * Output Uri handed to the camera intent. It is kept across recreation through
	 * onSaveInstanceState and onCreate, so the 400 result can still find the captured file.
	 */
	public Uri cameraImageUri = null;

	/**
	 * Index into photos of the server photo last tapped. deletePhotoHandler removes that entry
	 * when the server confirms the delete; -1 means none.
	 */
	private int selectedPhotoPosition = -1;

	/**
	 * Static, so it is shared by every instance and cleared in each onCreate. It holds only local
	 * JPEG paths written by saveBitmap, and each one is uploaded as a pic_N part.
	 */
	public static final List<String> imagePaths = new ArrayList<String>();

	/**
	 * Taken from the "room_count" extra. In add mode, 0 makes the first-launch prompt visible.
	 */
	private int roomCount = 0;

	/**
	 * the room: in case of edit a room: it's an exist room.(roid is required at
	 * least.) in case of add a room: it's a new room. ( required attribute
	 * maybe not fill it.)
	 */
	private Room room = null;

	/**
	 * Index into YLQApp.roomTypes, or -1 until the user picks one or loadRoomHandler matches one.
	 * saveRoom and updateRoomTypeText both fall back to index 0 while it is negative.
	 */
	private int selectedRoomType = -1;

	/**
	 * Backing list of photoAdapter, shared by reference, so every add or remove must be followed
	 * by notifyDataSetChanged. Each map's first entry key is read as the server photo id in
	 * onItemClick.
	 */
	private List<HashMap<String, String>> photos = new ArrayList<HashMap<String, String>>();

	/**
	 * One flag per entry of YLQApp.devices, in the same order. It is sized once when the activity
	 * object is built, and the multi-choice dialog edits it in place.
	 */
	private boolean[] deviceChecked = new boolean[YLQApp.devices.size()];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// extract parameters.
		Intent intent = getIntent();
		// A missing "request" extra falls back to 100, which is add mode.
		requestCode = intent.getIntExtra("request", 100);
		roomCount = intent.getIntExtra("room_count", 0);
		// May be null in add mode; saveRoom creates a Room in that case.
		room = (Room) intent.getSerializableExtra("room");
		if (savedInstanceState != null) {
			cameraImageUri = savedInstanceState.getParcelable("camera_image_uri");
		}

		// 清空以前选择的imgdata
		imagePaths.clear();
		Log.d(TAG, "request: " + requestCode);

		setContentView(R.layout.edit_room);

		navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
		promptLayout = (RelativeLayout) findViewById(R.id.prompt_at_first_launch);
		closeButton = (Button) promptLayout.findViewById(R.id.btn_close);
		promptTel = (TextView) promptLayout.findViewById(R.id.prompt_tel);

		roomNameInput = (EditText) findViewById(R.id.room_name);

		roomDescInput = (EditText) findViewById(R.id.room_desc);

		roomPhotoList = (HorizontalListView) findViewById(R.id.room_pics);
		bedTypeRow = (LinearLayout) findViewById(R.id.bed_type_row);
		bedTypeText = (TextView) findViewById(R.id.bed_type);

		devicesRow = (LinearLayout) findViewById(R.id.devices_row);
		devicesText = (TextView) findViewById(R.id.devices);

		deleteButton = (Button) findViewById(R.id.delete_room);

		titleView = navigationBar.getTitleView();

		roomPhotoList.mAlwaysOverrideTouch = false;

		// The adapter receives the same photos list that saveBitmap, loadRoomHandler and
		// deletePhotoHandler change later.
		photoAdapter = new PhotoGridAdapter(this, photos);
		roomPhotoList.setAdapter(photoAdapter);
		roomPhotoList.setOnItemClickListener(this);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				promptLayout.setVisibility(View.GONE);

			}
		});

		promptTel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The number comes from the tapped view's own text and is shown as the dialog
				// message too. An empty text opens no dialog, and confirming starts ACTION_CALL,
				// which dials without a further prompt.
				final String tel = ((TextView) v).getText().toString();
				if (!TextUtils.isEmpty(tel)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							EditRoomActivity.this);
					builder.setTitle(R.string.call_phone)
							.setMessage(((TextView) v).getText().toString())
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(
													Intent.ACTION_CALL,
													Uri.parse("tel:" + tel));
											startActivity(intent);

										}
									})
							.setNegativeButton(R.string.cancel, null);
					builder.create().show();
				}

			}
		});

		// In add mode, the prompt shows only for the first room (roomCount 0), the delete button
		// is hidden, and the bed type label shows the default first type. Edit mode reads room
		// directly, so the launching Intent must supply one there.
		if (100 == requestCode) {

			if (0 == roomCount) {
				promptLayout.setVisibility(View.VISIBLE);
			} else {
				promptLayout.setVisibility(View.GONE);
			}

			titleView.setText(R.string.add_room);
			deleteButton.setVisibility(View.INVISIBLE);

			updateRoomTypeText();
		} else {
			promptLayout.setVisibility(View.GONE);

			titleView.setText(R.string.edit_room);
			deleteButton.setVisibility(View.VISIBLE);

			// from room list, regain the information again.
			roomNameInput.setText(room.getName());
			roomDescInput.setText(room.getDescription());
		}

		bedTypeRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = getResources().getString(
						R.string.select_bed_type);
				showBedTypeDialog(title, YLQApp.roomTypes);
			}
		});

		devicesRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String title = getResources()
						.getString(R.string.select_devices);
				showDeviceDialog(title, YLQApp.devices);
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						EditRoomActivity.this);

				// Fills the current room name into the delete_this_room pattern through
				// MessageFormat before the user confirms.
				builder.setMessage(MessageFormat.format(
						getResources().getString(R.string.delete_this_room),
						room.getName()));
				builder.setTitle(R.string.delete);
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								deleteRoom();
							}
						});
				builder.setNegativeButton(R.string.cancel, null);

				AlertDialog dialog = builder.create();
				dialog.show();

			}
		});

		navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
		navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
		navigationBar.setRightBtnText(R.string.save);
		navigationBar.getRightBtn().setVisibility(View.VISIBLE);

		navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});

		navigationBar.getRightBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				saveRoom();

			}
		});

		// Called last so every view, the adapter and the handlers exist before the server reply
		// updates them.
		loadRoom();

	}

	void loadRoom() {

		// Sends nothing unless a room with a positive id was passed. So a new room, whether null
		// or without an id, keeps the empty form.
		if (null != room && room.getId() > 0) {
			List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>(1);
			pairs.add(new BasicNameValuePair("roid", String.valueOf(room
					.getId())));
			ServerApi.postCmdToInn(EditRoomActivity.this, "inn.getRoomInfo",
					pairs, loadRoomHandler);
		}

	}

	/**
	 * Reached only from the delete button, which is visible only outside add mode, where room was
	 * read from the Intent.
	 */
	void deleteRoom() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(1);
		params.add(new BasicNameValuePair("roid", String
				.valueOf(room.getId())));
		ServerApi.postCmdToInn(this, "inn.delRoom", params, deleteRoomHandler);
	}

	/**
	 * Builds the multipart body in this order: text fields, device parts, image files, then roid
	 * in edit mode. It updates the local room before sending, so saveRoomHandler can return it.
	 */
	void saveRoom() {
		if (validateInput()) {

			String name = roomNameInput.getText().toString();
			String description = roomDescInput.getText().toString();

			if (null == room) {
				room = new Room();
			}

			// typeid carries the name of the chosen room type pair, not its label. With no
			// selection (-1), the first type's name is sent, matching the label updateRoomTypeText
			// shows.
			String[] keys = new String[] { "roname", "description", "typeid" };
			Log.d(TAG, "" + YLQApp.roomTypes.toString());
			String[] values = new String[] {
					name,
					description,
					String.valueOf(YLQApp.roomTypes.get(
							selectedRoomType < 0 ? 0 : selectedRoomType).getName()) };

			int i = 0;
			for (String value : values) {
				Log.d(TAG, "key:value " + keys[i] + ":" + value);
				i++;
			}

			MultipartParams params = new MultipartParams();

			for (int keyIndex = 0; keyIndex < keys.length; keyIndex++) {
				params.addPart(keys[keyIndex], values[keyIndex]);
			}

			// Walks YLQApp.devices in order, copying each flag into room.getDevices() and adding
			// one "devices[]" part with the device name for each checked entry. For example, flags
			// {true,false,true} add two parts.
			int selectedDeviceIndex = 0;
			for (BasicNameValuePair deviceItem : YLQApp.devices) {
				room.getDevices()[selectedDeviceIndex] = deviceChecked[selectedDeviceIndex];
				if (deviceChecked[selectedDeviceIndex]) {
					params.addPart("devices[]", deviceItem.getName());
					Log.d(TAG, "devices[]: " + deviceItem.getName());
				}
				selectedDeviceIndex++;
			}

			// Parts are numbered from 1 in imagePaths order. A file that fails to open adds no
			// part, but the counter still advances, so names can skip a number.
			int imageCount = 1;
			for (String imagePath : imagePaths) {
				String paramKey = "pic_" + String.valueOf(imageCount);
				try {
					params.addPart(paramKey, imagePath,
							new FileInputStream(new File(imagePath)),
							"image/jpeg", false);
				} catch (IOException e) {
				}

				Log.d(TAG, paramKey + ":" + imagePath);
				imageCount++;
			}

			// Only edit mode with request 200 carries the id; add mode sends none.
			if (requestCode == 200) {
				params.addPart("roid", String.valueOf(room.getId()));
			}

			room.setName(name);
			room.setDescription(description);

			// Sends the multipart entity itself, together with the value of its own content type
			// header.
			ServerApi.sendEntityToInn(this, "inn.setRoom", params, params
					.getContentType().getValue(), saveRoomHandler);
		}
	}

	/**
	 * Checks the name first and shows at most one toast per call. TextUtils.isEmpty only tests for
	 * null or zero length, so whitespace-only text passes.
	 */
	boolean validateInput() {

		String name = roomNameInput.getText().toString();
		String description = roomDescInput.getText().toString();

		boolean result = true;

		if (TextUtils.isEmpty(name)) {
			result = false;
			Toast.makeText(EditRoomActivity.this, R.string.room_name_empty,
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(description)) {
			result = false;

			Toast.makeText(EditRoomActivity.this, R.string.room_desc_empty,
					Toast.LENGTH_SHORT).show();
		}

		return result;

	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
	}

	void showBedTypeDialog(String title, List<BasicNameValuePair> items) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				EditRoomActivity.this);
		builder.setTitle(title);
		builder.setCancelable(true);
		// Dialog labels are the pair values, while saveRoom sends the pair names; both use the
		// same index.
		String[] bedTypes = new String[items.size()];
		int index = 0;
		for (BasicNameValuePair item : items) {
			bedTypes[index] = item.getValue();
			index++;
		}
		// selectedRoomType marks the checked item, and -1 checks none. A tap stores the index,
		// refreshes the label and closes the dialog at once.
		builder.setSingleChoiceItems(bedTypes, selectedRoomType,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedRoomType = which;
						updateRoomTypeText();
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();

		dialog.show();

	}

	void showDeviceDialog(String title, List<BasicNameValuePair> items) {
		Log.d(TAG, "selectDevices: " + items.size());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setCancelable(true);
		int index = 0;

		String[] devicesTypes = new String[items.size()];
		for (BasicNameValuePair item : items) {
			devicesTypes[index] = item.getValue();
			index++;
		}

		// The listener writes straight into deviceChecked, so toggles stay in effect even if the
		// dialog is cancelled. OK only refreshes the label.
		builder.setMultiChoiceItems(devicesTypes, deviceChecked,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int index,
							boolean isChecked) {
						deviceChecked[index] = isChecked;
					}
				});

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						updateDevicesText();

					}
				});

		AlertDialog dialog = builder.create();

		dialog.show();

	}

	/**
	 * Joins the labels of the checked devices with commas. For example, flags {true,false,true}
	 * over labels A, B, C give "A,C", and no checked flags give an empty label.
	 */
	void updateDevicesText() {
		// update the devices label
		int deviceIndex = 0;
		StringBuffer deviceString = new StringBuffer();
		for (BasicNameValuePair item : YLQApp.devices) {
			if (deviceChecked[deviceIndex++]) {
				if (0 < deviceString.length()) {
					deviceString.append(",");
				}
				deviceString.append(item.getValue());
			}
		}

		Log.d(TAG, "devices: " + deviceString);
		devicesText.setText(deviceString);
	}

	void updateRoomTypeText() {

		// Does nothing while the room type list is empty. Otherwise it shows the first type's
		// label unless a valid selection exists.
		if (YLQApp.roomTypes.size() > 0) {
			String selectedRoomTypeString = YLQApp.roomTypes.get(0).getValue();
			if (selectedRoomType >= 0) {
				Log.d(TAG, "selectedRoomTypeIndex: " + selectedRoomType);
				selectedRoomTypeString = YLQApp.roomTypes.get(selectedRoomType)
						.getValue();
			}

			bedTypeText.setText(selectedRoomTypeString);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("camera_image_uri", cameraImageUri);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "requestCode,resultCode: " + requestCode + "," + resultCode);
		// Results that are not OK, and request codes other than 400 and 300, are ignored here but
		// still passed to super.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 400:
					DisplayMetrics dm = getResources().getDisplayMetrics();
					// Target bounds come from AppUtils.pxToDp of the screen pixel size, truncated
					// to int.
					int w = Float.valueOf(AppUtils.pxToDp(dm.widthPixels, this)).intValue();
					int h = Float.valueOf(AppUtils.pxToDp(dm.heightPixels, this)).intValue();
					// A camera result has no data Intent, so the file is read from the Uri saved
					// before launch.
					Bitmap cameraImgBitmap = CacheUtils.decodeSampledBitmap(cameraImageUri.getPath(), w, h);
					saveBitmap(cameraImgBitmap);
					break;
				case 300:
					if (data != null) {
						Uri photoUri = data.getData();
						Log.d(TAG, "From Album, imageFileUri: " + photoUri.toString());
						Bitmap photoImgBitmap = decodeSampledBitmap(photoUri);
						saveBitmap(photoImgBitmap);
					}
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Decodes in two passes. The first pass reads only the bounds; its ratios are
	 * ceil(image/target), and the larger one becomes inSampleSize only if either exceeds 1. For
	 * example, a 4000x3000 image against 360x640 gives wRatio 12 and hRatio 5, so 12 is used. Any
	 * exception returns whatever bitmap holds at that point.
	 */
	Bitmap decodeSampledBitmap(Uri uri) {
		Bitmap bitmap = null;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int w = Float.valueOf(AppUtils.pxToDp(dm.widthPixels, this)).intValue();
		int h = Float.valueOf(AppUtils.pxToDp(dm.heightPixels, this)).intValue();
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream is = getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(is, null, options);
			int hRatio = (int) Math.ceil((float) options.outHeight / h);
			int wRatio = (int) Math.ceil((float) options.outWidth / w);
			Log.d(TAG, "hRatio:" + hRatio + "  wRatio:" + wRatio);
			if ((hRatio > 1) || (wRatio > 1)) {
				if (hRatio > wRatio) {
					options.inSampleSize = hRatio;
				} else {
					options.inSampleSize = wRatio;
				}
			}

			options.inJustDecodeBounds = false;
			is = getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(is, null, options);
		} catch (Exception e) {
		}
		return bitmap;
	}

	/** 保存bitmap位置 */
	private String saveBitmap(Bitmap bitmap) {
		// A null bitmap shows the failure toast and returns "" without touching imagePaths or
		// photos.
		if (bitmap == null) {
			Toast.makeText(this, "保存失败!", Toast.LENGTH_SHORT).show();
			return "";
		}
		Log.d(TAG, "saving bitmap: " + bitmap.getWidth() + "*" + bitmap.getHeight());
		String pathName = "";
		FileOutputStream out = null;
		try {
			// createTempFile gives each shot a unique name in the app cache dir, and the JPEG is
			// written at quality 75.
			File file = File.createTempFile("img", ".jpg", getCacheDir());
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
			pathName = file.getPath();
			imagePaths.add(pathName);
			HashMap<String, String> map = new HashMap<String, String>();
			// The empty key makes Long.valueOf fail in onItemClick, so photoId stays 0 and tapping
			// a local photo opens no delete dialog.
			map.put("", pathName);
			photos.add(map);
			photoAdapter.notifyDataSetChanged();
			Log.d(TAG, "saved file: " + file.getPath());
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "保存失败!", Toast.LENGTH_SHORT).show();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Throwable ignore) {
				}
			}
		}
		return pathName;
	}

	/**
	 * Asks the server to delete the image by imgid. The local list entry is removed only in
	 * deletePhotoHandler when the server reports success.
	 */
	void confirmDeletePhoto(final long photoId) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(R.string.confirm_delete_photo).setPositiveButton(
				R.string.delete_photo, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						List<BasicNameValuePair> query = new ArrayList<BasicNameValuePair>();
						if (photoId > 0) {
							query.add(new BasicNameValuePair("imgid", String.valueOf(photoId)));
						}
						ServerApi.postCmdToInn(context, "inn.delRoomImg", query,
								deletePhotoHandler);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialogBuilder.create().show();
	}

	/**
	 * Position 0 starts the camera with request 400 and position 1 the album picker with 300,
	 * matching the cases in onActivityResult. The dialog closes after any choice.
	 */
	void showPhotoSourceDialog() {
		String[] choiceStrings = new String[] {
				getResources().getString(R.string.camera),
				getResources().getString(R.string.album) };

		LinearLayout choiceDialogLayout = (LinearLayout) LayoutInflater
				.from(context).inflate(R.layout.select_dialog, null);
		ListView choiceListView = (ListView) choiceDialogLayout
				.findViewById(R.id.listView);
		choiceListView.setFadingEdgeLength(0);
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < choiceStrings.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", choiceStrings[i]);
			list.add(map);
		}
		choiceListView.setAdapter(new SimpleAdapter(context, list,
				R.layout.item_uploadphoto_select_name, new String[] { "name" },
				new int[] { R.id.tv_uploadphoto_select_name_item }));

		final AlertDialog dialog = new AlertDialog.Builder(context).setView(
				choiceDialogLayout).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		choiceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "position | id " + position + "|" + id);
				switch (position) {
				case 0:
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// Stored before launch so onActivityResult and onSaveInstanceState can reach
					// the output file.
					cameraImageUri = AppUtils
							.getCameraPhotoUri(EditRoomActivity.this);
					Log.d(TAG, "Temp file: " + cameraImageUri);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
					startActivityForResult(intent, 400);
					break;
				case 1:
					intent = new Intent(Intent.ACTION_PICK, null);
					intent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					startActivityForResult(intent, 300);
					break;
				}
				dialog.cancel();
			}

		});
	}

	/**
	 * Empty onStart and onFinish, so no loading indicator appears. On ret 200 with code 1, it
	 * removes photos[selectedPhotoPosition] and refreshes the adapter; otherwise it shows the
	 * server msg after the failure text.
	 */
	com.loopj.android.http.JsonHttpResponseHandler deletePhotoHandler = new JsonResponseHandler() {
		@Override
		public void onStart() {}

		@Override
		public void onFinish() {}

		@Override
		public void onSuccess(JSONObject jsonObject) {
			super.onSuccess(jsonObject);
			if (200 == jsonObject.optInt("ret")) {
				JSONObject subData = jsonObject.optJSONObject("data");
				if (1 == subData.optInt("code")) {
					Toast.makeText(context, R.string.operation_success, Toast.LENGTH_SHORT).show();
					photos.remove(selectedPhotoPosition);
					photoAdapter.notifyDataSetChanged();
					selectedPhotoPosition = -1;
				} else {
					String msg = subData.optString("msg");
					String info = getResources().getString(R.string.operation_failed) + "," + msg;
					Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
				}
			}
			selectedPhotoPosition = 0;
		}
	};

	/**
	 * Positions below photos.size() are photos: a positive numeric key offers a server delete. Any
	 * position at or past that count opens the photo source dialog.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Log.d(TAG, "photoView onItemClick: position: " + position);

		Log.i(TAG, "photo onClick:" + position);
		long photoId = 0;
		if (position < photos.size()) {
			Map<String, String> itemMap = photos.get(position);
			// only the first entry's key is taken as the photo id
			Iterator<Map.Entry<String, String>> entries = itemMap.entrySet().iterator();
			if (entries.hasNext()) {
				Map.Entry<String, String> entry = entries.next();
				try {
					photoId = Long.valueOf(entry.getKey());
				} catch (NumberFormatException e) {
				}
			}
			selectedPhotoPosition = position;
			if (photoId > 0) {
				confirmDeletePhoto(photoId);
			}
		} else {
			showPhotoSourceDialog();
		}

	}

	/**
	 * Replaces room with the parsed data.roominfo, appends its images to photos, copies its device
	 * flags, and selects the room type whose name equals the type id as a string. For example,
	 * type id 3 matches a pair named "3". Without a match, selectedRoomType keeps its value.
	 */
	com.loopj.android.http.JsonHttpResponseHandler loadRoomHandler = new JsonResponseHandler() {
		@Override
		public void onStart() {
			showLoading(getResources().getString(R.string.deleting));
		}

		@Override
		public void onFinish() {
			dismissLoading();
		}

		@Override
		public void onSuccess(JSONObject jsonObject) {
			super.onSuccess(jsonObject);
			try {
				if ("200".equals(jsonObject.getString("ret"))) {
					room = Room.fromFullJson(jsonObject.getJSONObject("data").getJSONObject("roominfo"));
					List<HashMap<String, String>> images = room.getImages();

					Log.d(TAG, "images count:" + images.size());

					if (null != images && images.size() > 0) {
						photos.addAll(images);
					}

					Log.d(TAG, "after add all , images count:" + photos.size());

					// Copies room.getDevices().length flags by index into deviceChecked.
					for (int i = 0; i < room.getDevices().length; i++) {
						deviceChecked[i] = room.getDevices()[i];
					}

					boolean foundIndex = false;
					int roomTypeIndex = 0;
					for (BasicNameValuePair roomTypeItem : YLQApp.roomTypes) {
						if (roomTypeItem.getName().equals(String.valueOf(room.getTypeId()))) {
							Log.d(TAG, "found in pos: " + roomTypeIndex + roomTypeItem.getName());
							foundIndex = true;
							break;
						}
						roomTypeIndex++;
					}

					if (foundIndex) {
						selectedRoomType = roomTypeIndex;
					}

					updateDevicesText();
					updateRoomTypeText();
					photoAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Compares ret as the string "200". Code 1 sets result 200 and finishes, while any other code
	 * or an exception shows the delete failure toast.
	 */
	com.loopj.android.http.JsonHttpResponseHandler deleteRoomHandler = new JsonResponseHandler() {
		@Override
		public void onStart() {
			showLoading(getResources().getString(R.string.deleting));
		}

		@Override
		public void onFinish() {
			dismissLoading();
		}

		@Override
		public void onSuccess(JSONObject jsonObject) {
			super.onSuccess(jsonObject);
			try {
				if ("200".equals(jsonObject.getString("ret"))) {
					if (jsonObject.getJSONObject("data").getInt("code") == 1) {
						setResult(200);
						finish();
						Toast.makeText(EditRoomActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(EditRoomActivity.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(EditRoomActivity.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	};

	/**
	 * Reads ret with optInt. Code 1 returns the updated room in the "room" extra with result 201,
	 * and the toast prefix depends on whether requestCode is 100. A ret other than 200 shows
	 * nothing.
	 */
	com.loopj.android.http.JsonHttpResponseHandler saveRoomHandler = new JsonResponseHandler() {
		@Override
		public void onStart() {
			showLoading(getResources().getString(R.string.loading));
		}

		@Override
		public void onFinish() {
			dismissLoading();
		}

		@Override
		public void onSuccess(JSONObject jsonObject) {
			super.onSuccess(jsonObject);
			JSONObject subData = jsonObject.optJSONObject("data");
			if (200 == jsonObject.optInt("ret")) {
				String info = subData.optString("msg");
				if (1 == subData.optInt("code")) {
					Intent intent = new Intent();
					intent.putExtra("room", room);
					setResult(201, intent);
					finish();

					if (100 == requestCode) {
						info = getResources().getString(R.string.add_success) + "," + info;
					} else {
						info = getResources().getString(R.string.edit_success) + "," + info;
					}
				} else {
					info = getResources().getString(R.string.edit_failed) + "," + info;
				}
				Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
			}
		}
	};

}
