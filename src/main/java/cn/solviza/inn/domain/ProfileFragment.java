/*
 * Lets the signed-in user view and edit their profile, change the avatar, pick a birth date and
 * sign out. On view creation it requests user.getUser. The reply replaces the shared
 * YLQApp.loginUser and is copied into the form. Saving compares the form against that object,
 * posts only when something differs, and reloads the user on success. The avatar flow chains
 * activity results: camera (request 1) or gallery (request 2) leads to a crop (request 3), and the
 * file at cropUri is then uploaded. The host activity must implement MenuItemSelectedListener and
 * UpdateUIListener, and the save handler also casts it to MainFragmentActivity for the loading
 * overlay.
 */
package cn.solviza.inn.domain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.YLQApp;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.CommonUtils;
import cn.solviza.inn.common.LoginAwareFragment.MenuItemSelectedListener;
import cn.solviza.inn.common.LoginAwareFragment.UpdateUIListener;
import cn.solviza.inn.common.MainFragment;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.UserInfo;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProfileFragment extends MainFragment implements View.OnClickListener {
	private static final String TAG = ProfileFragment.class.getSimpleName();
	NavigationBar navBar;
	ImageView avatar;
	EditText nickName;
	RadioButton male;
	RadioButton female;
	TextView birthDate;
	EditText signature;
	LinearLayout changeBackground;
	Button signOut;

	/**
	 * Host activity, cast in onAttach; logoutHandler uses it to switch the visible screen to
	 * CircleFragment after sign-out.
	 */
	MenuItemSelectedListener menuListener;
	/**
	 * Host activity, cast in onAttach; logoutHandler calls refresh on it once the server confirms
	 * the logout.
	 */
	UpdateUIListener uiListener;
	Context context;

	/**
	 * Holds the result of the last isProfileChanged check made by saveProfile.
	 */
	boolean profileChanged;
	// for avatar
	public Uri captureUri = null; // temp file for capture
	/**
	 * The crop intent writes its output here, and uploadAvatar reads the file behind it once
	 * request 3 returns.
	 */
	public Uri cropUri = null; // temp file for crop

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps the keyboard hidden when the screen opens and resizes the layout when it appears,
		// so the form fields stay reachable.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		View rootView = inflater.inflate(R.layout.my_info, container, false);
		applyBackground(rootView);
        // Both URIs are prepared before any picker runs, because the camera and crop intents need
        // their output targets at launch.
        captureUri = AppUtils.getCameraPhotoUri(getActivity());
        cropUri = AppUtils.getCameraPhotoUri(getActivity());

        navBar = (NavigationBar) rootView.findViewById(R.id.navigation_bar);
		avatar = (ImageView)rootView.findViewById(R.id.avatar);
		nickName = (EditText)rootView.findViewById(R.id.nick_name);
		male = (RadioButton)rootView.findViewById(R.id.male);
		female = (RadioButton)rootView.findViewById(R.id.female);
		birthDate = (TextView)rootView.findViewById(R.id.birth_date);
		signature = (EditText)rootView.findViewById(R.id.signature);
		changeBackground = (LinearLayout)rootView.findViewById(R.id.change_background);
		signOut = (Button)rootView.findViewById(R.id.signout);
		
		
		// Every clickable view routes to the single onClick method, which dispatches on view id.
		avatar.setOnClickListener(this);
		birthDate.setOnClickListener(this);
		changeBackground.setOnClickListener(this);
		signOut.setOnClickListener(this);
		rootView.findViewById(R.id.change_password).setOnClickListener(this);
		rootView.findViewById(R.id.switch_account).setOnClickListener(this);
		
		configureNavBar(navBar);
		// The right bar button becomes the save action; its id rightBtn is matched in onClick.
		navBar.setRightBtnText(R.string.save);
		navBar.getRightBtn().setVisibility(View.VISIBLE);
		navBar.getRightBtn().setOnClickListener(this);
		
		// The request is asynchronous, so the form stays empty until userInfoHandler fills it.
		loadUserInfo();
		// Seeds the date picker with today's date; the stored birth text is not parsed into these
		// fields.
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		return rootView;
	}

	/**
	 * Posts the user.getUser command to the gateway; it runs on creation and again after a
	 * successful save, so YLQApp.loginUser reflects the server.
	 */
	void loadUserInfo() {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("cmd", "user.getUser");
		ServerApi.postToGateway(getActivity(), params, userInfoHandler);
	}
	
	/**
	 * Copies YLQApp.loginUser into the form, so it must run after userInfoHandler has set that
	 * object; the avatar loads the medium picture with placeholder and error images.
	 */
	void bindUserInfo() {
		UserInfo userInfo = YLQApp.loginUser;
		Glide.with(getActivity()).load(userInfo.picMiddle).centerCrop()
				.placeholder(R.drawable.loading_square)
				.error(R.drawable.no_image_square).crossFade()
				.into(avatar);
		nickName.setText(userInfo.nick);
		// A sex of 1 checks male and 2 checks female; any other value leaves both radio buttons
		// untouched.
		switch (userInfo.sex) {
		case 1:
			male.setChecked(true);
			break;
		case 2: 
			female.setChecked(true);
			break;
		default: break;
		}
		birthDate.setText(userInfo.birth);
		signature.setText(userInfo.sign);
	}
	
	
	/**
	 * Handles the user.getUser reply; only a ret of 200 updates the shared user and shop status
	 * and rebinds the form.
	 */
	com.loopj.android.http.JsonHttpResponseHandler userInfoHandler = new JsonResponseHandler() {

		@Override
		public void onStart() { 
		}

		@Override
		public void onFinish() { 
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			JSONObject data = response.optJSONObject("data");
			if (200 == response.optInt("ret")) {
				// Replaces the shared user first, because bindUserInfo and isProfileChanged both
				// read YLQApp.loginUser.
				YLQApp.loginUser = UserInfo.fromJson(data);
				YLQApp.getInstance().shopStatus = data.optInt("shop_status");
				bindUserInfo();
			} else {
				data.optString("value");
			}
		}
	};
	
	/**
	 * Captures the host activity as both listeners and rethrows a descriptive ClassCastException
	 * if it lacks either interface.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = getActivity();
		Log.d(TAG, "onAttach");
		try {
			menuListener = (MenuItemSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnMenuItemSelectedListener");
		}
		try {
			uiListener = (UpdateUIListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnUpdateUIListener");
		}
	}

	@Override
	public void onDetach() { 
		super.onDetach();
		Log.d(TAG, "onDetach");
		// Drops the host references so they are not held after detach.
		uiListener = null;
		menuListener = null;
	}

	/**
	 * Dispatches by view id: save, the sign-out dialog, password change, account switch (request
	 * 1, started on the activity), the avatar picker, or a date picker seeded with year, month and
	 * day.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rightBtn: saveProfile(); break;
		case R.id.signout: showSignOutDialog(); break;
		case R.id.change_password: startActivity(new Intent(getActivity(), ChangePasswordActivity.class)); break;
		case R.id.switch_account: getActivity().startActivityForResult(new Intent(getActivity(), AccountManagementActivity.class), 1); break;
		case R.id.avatar: showAvatarPicker(); break;
		case R.id.birth_date: 
			new DatePickerDialog(getActivity(), dateSetListener, year, month, day).show();
			break;
		}
	}

	/**
	 * Save new profile if it has been changed.
	 */
	void saveProfile() {
		profileChanged = isProfileChanged();

		if (profileChanged) {
			// Sent as a multipart entity through the same user.setProfile command and
			// saveProfileHandler that uploadAvatar uses.
			MultipartParams params = new MultipartParams();
			String nick = nickName.getText().toString();
			String sign = signature.getText().toString();
			String birth = birthDate.getText().toString();
			// Empty text fields are left out of the request instead of being sent blank.
			if (!TextUtils.isEmpty(nick)) {
				params.addPart("nick", nick);
			}
			if (!TextUtils.isEmpty(sign)) {
				params.addPart("sign", sign);
			}
			if (!TextUtils.isEmpty(birth)) {
				params.addPart("birth", birth);
			}
			// Sex is always sent: 1 when male is checked, otherwise 2, including when neither
			// button is checked.
			params.addPart("sex", male.isChecked() ? "1" : "2");
			ServerApi.sendEntity(context, "user.setProfile", params, params.getContentType().getValue(), saveProfileHandler);
		} else {
			// When nothing differs, no request is made.
			Toast.makeText(context, R.string.no_change, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Check if something in the profile form has changed or not.
	 * 
	 * @return true if anyone item has been changed, otherwise false.
	 */
	boolean isProfileChanged() {
		// The result is "unchanged" only when nick, sign and birth text all equal the stored
		// values, the stored sex is non-zero and the radio selection does not contradict it. For
		// example, stored sex 1 with female checked makes the inner clause true, the conjunction
		// false, and the result true. A stored sex of 0 always counts as changed.
		return !(YLQApp.loginUser.nick.equals(nickName.getText()
				.toString())
				&& YLQApp.loginUser.sign.equals(signature.getText()
						.toString())
				&& YLQApp.loginUser.birth.equals(birthDate.getText()
						.toString())
				&& YLQApp.loginUser.sex != 0
				&& !((male.isChecked() == true && YLQApp.loginUser.sex == 2) || (female
						.isChecked() == true && YLQApp.loginUser.sex == 1))
				);
	}
	
	/**
	 * 上传裁剪后的头像
	 */
	void uploadAvatar() {
		// Attaches the cropped image as a JPEG part named avatar, read from the file path resolved
		// for cropUri. If opening that file throws, a toast is shown and nothing is sent.
		String filePath;
        MultipartParams params = new MultipartParams();
		if (cropUri != null) {
			try {
				filePath = CommonUtils.getRealPath(getActivity(), cropUri);
				Log.d(TAG, "filePath: " + filePath);
				params.addPart("avatar", filePath, new FileInputStream(new File(filePath)), "image/jpeg", false);
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(context, R.string.uploading_photos_failed, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		ServerApi.sendEntity(context, "user.setProfile", params, params.getContentType().getValue(), saveProfileHandler);
	}

	/**
	 * Shared by saveProfile and uploadAvatar; onStart and onFinish show and hide the host's
	 * loading overlay around each request.
	 */
	com.loopj.android.http.JsonHttpResponseHandler saveProfileHandler = new JsonResponseHandler() {

		@Override
		public void onStart() {
			((MainFragmentActivity)getActivity()).showLoading(getResources().getString(R.string.loading));
		}

		@Override
		public void onFinish() { 
			((MainFragmentActivity)getActivity()).dismissLoading();
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			// ret is read as a string and compared with "200". Only a data.code of 1 counts as
			// success, and it reloads the profile so later change checks compare against the saved
			// values.
			String ret = response.optString("ret");
			String msg;
			if (ret != null) {
				if ("200".equals(ret)) {
					JSONObject data = response.optJSONObject("data");
					if (data != null && data.optInt("code") == 1) {
						msg = data.optString("msg");
						loadUserInfo();
					} else {
						// On failure the message is data.value, or the generic edit-failed string
						// when data is absent.
						msg = data == null ? context.getString(R.string.edit_failed) : data.optString("value");
					}
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, R.string.edit_failed, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 显示上传头像的popup menu
	 */
	void showAvatarPicker() {
		// 0-camera, 1-gallery
		String names[] = new String[] {
				getResources().getString(R.string.camera),
				getResources().getString(R.string.album) };
		
		// The two names become rows of a custom ListView dialog, and their order fixes the
		// positions handled in the click switch below.
		LinearLayout lin = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.select_dialog, null);
		ListView lv = (ListView) lin.findViewById(R.id.listView);
		lv.setFadingEdgeLength(0);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < names.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("name", names[i]);
			list.add(item);
		}
		lv.setAdapter(new SimpleAdapter(context, list,
				R.layout.item_uploadphoto_select_name,
				new String[] { "name" },
				new int[] { R.id.tv_uploadphoto_select_name_item }));
		
		final AlertDialog dialog = new AlertDialog.Builder(context).setView(lin)
				.create();
		// A tap outside the dialog does not dismiss it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// 设置选择的事件
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "view" + view + "position | id " + position + "|"
						+ id);
				// Position 0 starts the camera, writing to captureUri with request 1. Position 1
				// opens a gallery pick of images with request 2. The dialog is cancelled after any
				// row.
				switch (position) {
				case 0:
					
					Intent captureIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					Log.d(TAG, "Temp file: " + cropUri);

					captureIntent.putExtra("return-data", false);
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
					// Started on the fragment, so the result comes back through this fragment's
					// onActivityResult.
					startActivityForResult(captureIntent, 1);
					break;
				case 1:
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.putExtra("return-data", false);
					intent.putExtra("outputFormat",
							Bitmap.CompressFormat.JPEG.toString());
					intent.putExtra("noFaceDetection", true);
					intent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					startActivityForResult(intent,
							2);
					break;

				default:
					break;
				}
				dialog.cancel();
			}
		});
	}

	/**
	 * 弹框选择是否注销账户
	 */
	void showSignOutDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage("确认注销此帐户吗？");
		// Confirming clears the locally stored login, switches ServerApi to secure mode and posts
		// user.logout with logoutHandler; cancelling only closes the dialog.
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 清除本地登录信息
				AppUtils.clearLoginData(getActivity().getApplicationContext());
				// The logout command goes out after local data is cleared, so the device is
				// already signed out locally whatever the server replies.
				ServerApi.setSecure(getActivity(), true);
				ServerApi.postCmd(getActivity().getApplicationContext(), "user.logout",
						null, logoutHandler);
			}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.create().show();
	
	}

	/**
	 * Sends the com.android.camera.action.CROP action for a square 280 by 280 image, written to
	 * cropUri rather than returned inline, with request 3.
	 */
	private void startCropPhoto(Uri data) {
		Log.d(TAG, "startCropPhoto uri " + data);
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");
		intent.putExtra("crop", "true");  
		intent.putExtra("aspectX", 280);  
		intent.putExtra("aspectY", 280);  
		intent.putExtra("outputX", 280);  
		intent.putExtra("outputY", 280);
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true); // no face detection  
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
		startActivityForResult(intent, 3);
	}
	
	/**
	 * Only RESULT_OK advances the chain. Request 1 crops the camera file at captureUri, since the
	 * camera wrote to EXTRA_OUTPUT and data may be null. Request 2 crops the picked image's URI
	 * and stops if no intent came back. Request 3 uploads the crop.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "requestCode,resultCode: " + requestCode + "," + resultCode);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
				if (data != null) {
					Log.d(TAG, "TAKEPHOTO data: " + data.getData());
				}
				startCropPhoto(captureUri);
				break;
			case 2:
				if (data == null)
					break;
				startCropPhoto(data.getData());
				break;
			case 3:
				uploadAvatar();
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	/**
	 * Current picker selection: set to today in onCreateView and updated by dateSetListener, so
	 * the picker reopens on the last choice.
	 */
	private int year;
	private int month;
	private int day;
	private DatePickerDialog.OnDateSetListener dateSetListener
	= new DatePickerDialog.OnDateSetListener(){
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
							  int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;
			// Calendar months are zero-based, so month + 1 is written. Values are not zero padded,
			// so month index 0 and day 7 produce year-1-7.
			birthDate.setText(new StringBuilder().append(year).append("-").append(month + 1).append("-")
					.append(day));  
		}
	};

	/**
	 * Acts only when ret is 200 and data.code is 1: it refreshes the host UI, broadcasts the
	 * cn.solviza.LOGIN_STATE_CHANGED action and switches the host to CircleFragment.
	 */
	com.loopj.android.http.JsonHttpResponseHandler logoutHandler = new JsonResponseHandler() {

		@Override
		public void onStart() {}

		@Override
		public void onFinish() {}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			JSONObject data = response.optJSONObject("data");
			if (200 == response.optInt("ret") && 1 == data.optInt("code")) {
				String msg = data.optString("msg");
				uiListener.refresh();
				getActivity().sendBroadcast(new Intent("cn.solviza.LOGIN_STATE_CHANGED"));
				menuListener.onMenuItemSelected(CircleFragment.class);
			} else {
				data.optString("value");
			}
		}
	};
}
