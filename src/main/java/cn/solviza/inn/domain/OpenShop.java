/*
 * Activity that collects a shop application (name, hotel or food type, food subtype, contact
 * person and contact method) along with three photos: business license, ID front and ID back. On
 * creation it asks the server for the subtype list and for any existing application, and the
 * application response fills the form through showShopInfo. Tapping a photo records which slot it
 * is for in uploadTarget, then offers camera or album, crops the image into tempFileUri and
 * uploads it under the matching field name. After a successful upload the application info is
 * fetched again, which refreshes shopInfo. Submitting checks the text fields and the three picture
 * values held in shopInfo, posts the application, and opens ApplyShopStatus when the server
 * accepts it.
 */
package cn.solviza.inn.domain;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.CommonUtils;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.MerchantApply;

import com.bumptech.glide.Glide;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenShop extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	
	private static final String TAG = OpenShop.class.getSimpleName();

	NavigationBar navBar;
	
	EditText merchantName;
	
	RadioGroup shopTypeGroup;
	
	RadioButton hotelRadio;

	RadioButton foodRadio;
	
	FrameLayout subtypeContainer;
	
	Spinner subtypeSpinner;
		

	EditText contact;
	
	EditText contactMethod;

	ImageView businessLicenseView;
	
	ImageView idCopyFrontView;
	
	ImageView idCopyBackView;

	ArrayAdapter<String> subtypeAdapter;
	
	MerchantApply shopInfo;

	/**
	 * Camera capture target: the camera app writes the full photo here, and it is then handed to
	 * the cropper.
	 */
	public Uri photoUri = null;
	/**
	 * Crop output. This is the only file that uploadPhoto reads and sends.
	 */
	public Uri tempFileUri = null;

	/**
	 * Backing list of subtypeAdapter. The adapter was built on this same list object, so
	 * subtypeHandler clears and refills it in place and then calls notifyDataSetChanged instead of
	 * replacing it.
	 */
	List<String> subtypeNames = new ArrayList<String>();

	//selected subtype of food and beverage
	int selectedSubtypeIndex = 0;
	
	/**
	 * 0 nothing, 1 business license, 2 id front, 3 id back
	 */
	private int uploadTarget = 0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_shop);
		
		// Both URIs come from separate calls to the same helper, each made once per activity
		// creation.
		photoUri = AppUtils.getCameraPhotoUri(this);
		tempFileUri = AppUtils.getCameraPhotoUri(this);

		setBackground(findViewById(R.id.mainContent));

		navBar = (NavigationBar) findViewById(R.id.navigation_bar);
		navBar.getTitleView().setText(R.string.submenu_open_shop);
		navBar.getLeftBtn().setBackgroundResource(R.drawable.back);
		navBar.getLeftBtn().setVisibility(View.VISIBLE);
		navBar.getLeftBtn().setOnClickListener(this);
		navBar.setRightBtnText(R.string.done);
		navBar.getRightBtn().setVisibility(View.VISIBLE);
		navBar.getRightBtn().setOnClickListener(this);
		
		merchantName = (EditText) findViewById(R.id.merchant_name);
		shopTypeGroup = (RadioGroup) findViewById(R.id.shop_type);
		hotelRadio = (RadioButton) findViewById(R.id.hotel);
		foodRadio = (RadioButton) findViewById(R.id.food);
		
		subtypeContainer = (FrameLayout) findViewById(R.id.subtype);
		subtypeSpinner = (Spinner)findViewById(R.id.food_and_beverage_subtype);
		
		contact = (EditText) findViewById(R.id.contact);
		contactMethod = (EditText) findViewById(R.id.contact_method);

		businessLicenseView = (ImageView) findViewById(R.id.business_license);
		idCopyFrontView = (ImageView) findViewById(R.id.id_copy_front);
		idCopyBackView = (ImageView) findViewById(R.id.id_copy_back);
		
		// Checked before the listener is attached, so onCheckedChanged does not run for this
		// default and the subtype container keeps its layout visibility.
		hotelRadio.setChecked(true);
		shopTypeGroup.setOnCheckedChangeListener(this);
		
		businessLicenseView.setOnClickListener(this);
		idCopyFrontView.setOnClickListener(this);
		idCopyBackView.setOnClickListener(this);
		
		// The adapter must exist before loadSubtypes, because subtypeHandler calls
		// notifyDataSetChanged on it.
		setupSubtypeSpinner();
		loadSubtypes();
		
		loadApplyInfo();
		
	}
	
	void loadSubtypes() {
		// Sends no parameters; the subtype names arrive in subtypeHandler.
		ServerApi.postCmd(this, "shop.typeExt", null, subtypeHandler);
	}


	
	void setupSubtypeSpinner() {
	
		subtypeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, subtypeNames);
		
		subtypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
		subtypeSpinner.setAdapter(subtypeAdapter);
	
		subtypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				

				// The position is an index into subtypeNames and is sent unchanged as type_ext, so
				// the server's order of names gives each index its meaning. For example, choosing
				// the third entry sends "2".
				selectedSubtypeIndex = position;
				
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}

	@Override
	public void onClick(View view) {
		// Each photo view sets uploadTarget before opening the dialog, so that the later crop
		// result is uploaded under the right field.
		switch (view.getId()) {
		case R.id.rightBtn:	
			submitApplication();
			break;
		case R.id.leftBtn:
			closeActivity();
			break;
		case R.id.business_license:
			uploadTarget = 1;
			showPhotoSourceDialog();
			break;
		case R.id.id_copy_front:
			uploadTarget = 2;
			showPhotoSourceDialog();
			break;
		case R.id.id_copy_back:
			uploadTarget = 3;
			showPhotoSourceDialog();
			break;
		}
	}

	void loadApplyInfo() {
		ServerApi.postCmd(this, "shop.getApplyInfo", null, applyInfoHandler);
	}
	
	/**
	 * Requires shopInfo to be non-null; it is only called right after applyInfoHandler builds it.
	 * If both type flags are 1, food ends up checked, because it is set second and the RadioGroup
	 * keeps one selection.
	 */
	void showShopInfo() {
		merchantName.setText(shopInfo.title);
		
		if(shopInfo.isHotel == 1)
			hotelRadio.setChecked(true);
		if(shopInfo.isRestaurant == 1)
			foodRadio.setChecked(true);
		
		contact.setText(shopInfo.personName);
		contactMethod.setText(shopInfo.contact);
		
		// setChecked above already toggles the container through onCheckedChanged, but this branch
		// sets the visibility directly as well and requests a relayout.
		if(shopInfo.isRestaurant == 1){
			subtypeContainer.setVisibility(View.VISIBLE);
			// typeExt is used as a spinner position, mirroring how submitApplication sends
			// selectedSubtypeIndex.
			subtypeSpinner.setSelection(shopInfo.typeExt);
			findViewById(R.id.mainContent).requestLayout();
		}else{
			subtypeContainer.setVisibility(View.GONE);
			findViewById(R.id.mainContent).requestLayout();
		}
		
		// Glide shows the loading drawable while fetching and no_image if the value cannot be
		// loaded.
		Glide.with(this).load(shopInfo.businessLicensePic).centerCrop().placeholder(R.drawable.loading).error(R.drawable.no_image).crossFade().into(businessLicenseView);
		Glide.with(this).load(shopInfo.idCardFrontPic).centerCrop().placeholder(R.drawable.loading).error(R.drawable.no_image).crossFade().into(idCopyFrontView);
		Glide.with(this).load(shopInfo.idCardBackPic).centerCrop().placeholder(R.drawable.loading).error(R.drawable.no_image).crossFade().into(idCopyBackView);
	}
	
	/**
	 * Every check runs before deciding, so all empty fields get their error marks and each missing
	 * photo gets its own toast in a single tap. If no application info was loaded, shopInfo is
	 * null and all three photo toasts appear. The photos themselves are not sent here; they must
	 * already have been uploaded and reloaded into shopInfo.
	 */
	void submitApplication() {
		boolean submit = true;
		
		String title = merchantName.getText().toString();
		int isHotel = hotelRadio.isChecked() ? 1 : 0;
		int isRestaurant = foodRadio.isChecked() ? 1 : 0;
		
		String person = contact.getText().toString();
		String mContact = contactMethod.getText().toString();
		
		if (TextUtils.isEmpty(title)) {
			merchantName.setError(AppUtils.buildColoredText(this, R.color.black, R.string.empty_value_not_allow));
			submit = false;
		}
		
		if(TextUtils.isEmpty(person)){
			contact.setError(AppUtils.buildColoredText(this, R.color.black, R.string.empty_value_not_allow));
			submit = false;
		}
		
		if(TextUtils.isEmpty(mContact)){
			contactMethod.setError(AppUtils.buildColoredText(this, R.color.black, R.string.empty_value_not_allow));
			submit = false;
		}
		
		if(shopInfo == null || TextUtils.isEmpty(shopInfo.businessLicensePic)){
			Toast.makeText(this, getResources().getString(R.string.upload_business_license), Toast.LENGTH_SHORT).show();
			submit = false;
		}
		
		if(shopInfo == null || TextUtils.isEmpty(shopInfo.idCardFrontPic)){
			Toast.makeText(this, getResources().getString(R.string.upload_id_front), Toast.LENGTH_SHORT).show();
			submit = false;
		}
		
		if(shopInfo == null || TextUtils.isEmpty(shopInfo.idCardBackPic)){
			Toast.makeText(this, getResources().getString(R.string.upload_id_back), Toast.LENGTH_SHORT).show();
			submit = false;
		}
		
		if (submit) {
			RequestParams params = new RequestParams();
			params.put("cmd", "shop.applyShop");
			params.put("title", title);
			// The type is sent as two indexed flags: hotel gives "1" and "0", food gives "0" and
			// "1".
			params.put("shop_type[0]", String.valueOf(isHotel));
			params.put("shop_type[1]", String.valueOf(isRestaurant));
			
			// type_ext is only included for food; hotel applications omit it.
			if(foodRadio.isChecked())
				params.put("type_ext", String.valueOf(selectedSubtypeIndex));
			
			params.put("person", person);
			params.put("contact", mContact);
			
			ServerApi.postToGateway(this, params, applySubmitHandler);
			
		}

	}
	
	/**
	 * Resolves the cropped image at tempFileUri to a file path and attaches it as a JPEG part. The
	 * field name is picked by uploadTarget: 1 is the license, 2 is the ID front, 3 is the ID back.
	 * If uploadTarget is 0 or opening the file throws, no part is added, but the request below is
	 * still sent.
	 */
	void uploadPhoto() {
		MultipartParams params = new MultipartParams();
		
		if(tempFileUri != null){
			try {
				String filePath = CommonUtils.getRealPath(this, tempFileUri);
				
				Log.d(TAG, "filePath: " + filePath);
				
				switch(uploadTarget){
					case 1:
						params.addPart("gongshang_pic", filePath, new FileInputStream(new File(filePath)), "image/jpeg", false);
						break;
					case 2:
						params.addPart("shenfen_pic1", filePath, new FileInputStream(new File(filePath)), "image/jpeg", false);
						break;
					case 3:
						params.addPart("shenfen_pic2", filePath, new FileInputStream(new File(filePath)), "image/jpeg", false);
						break;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The content type is taken from the multipart params themselves, so the header matches
		// how the body is encoded.
		ServerApi.sendEntity(this, "shop.uploadPhoto", params, params.getContentType().getValue(), uploadPhotoHandler);
		
	}
	

	
	/**
	 * Lists two choices, where position 0 is the camera and position 1 is the album, matching the
	 * order of names. Tapping outside does not dismiss the dialog.
	 */
	void showPhotoSourceDialog() {
		String[] names = { getResources().getString(R.string.camera),
				getResources().getString(R.string.album) };
		
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.select_dialog, null);
		ListView list = (ListView) layout.findViewById(R.id.listView);
		list.setFadingEdgeLength(0);

		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < names.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", names[i]);
			data.add(map);

		}

		SimpleAdapter adapter = new SimpleAdapter(OpenShop.this, data,
				R.layout.item_uploadphoto_select_name, new String[] { "name" },
				new int[] { R.id.tv_uploadphoto_select_name_item });

		list.setAdapter(adapter);

		final AlertDialog dialog = new AlertDialog.Builder(this).setView(layout).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "view" + view + "position | id " + position
						+ "|" + id);
				
				switch (position) {
				case 0:
					Intent captureIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					
					Log.d(TAG, "Temp file: " + tempFileUri);
					
					// The camera writes the image to photoUri instead of returning a bitmap, and
					// the result comes back with request code 1.
					captureIntent.putExtra("return-data", false);
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

					startActivityForResult(captureIntent, 1);
					break;
				case 1:
					// Album pick: the chosen image's URI comes back in the result intent's data,
					// with request code 2.
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.putExtra("return-data", false);
					intent.putExtra("outputFormat",
							Bitmap.CompressFormat.JPEG.toString());
					intent.putExtra("noFaceDetection", true);
					intent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					startActivityForResult(intent, 2);
					break;
				}
				
				// The dialog is closed after either choice, once the chosen activity has been
				// started.
				dialog.cancel();
			}
		});
	}
	
	
	/**
	 * Both sources end here. The cropper writes to tempFileUri and replies with request code 3,
	 * which triggers uploadPhoto. The full chain is 1 or 2, then 3, then the upload.
	 */
	private void startCropPhoto(Uri uri) {
		Log.d(TAG, "startCropPhoto uri " + uri);
		
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
		startActivityForResult(intent, 3);
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(TAG, "requestCode,resultCode: " + requestCode + "," + resultCode);
		
		// Results other than OK are ignored, so a cancelled pick or crop uploads nothing.
		// uploadTarget keeps its value until the next photo tap.
		if (resultCode == RESULT_OK) {
				
			switch (requestCode) {
			case 1:
				if (intent != null) {
					Log.d(TAG, "TAKEPHOTO data: " + intent.getData());
				}
				
				// The camera stored the image at photoUri, so the returned intent is only logged
				// and photoUri is cropped.
				startCropPhoto(photoUri);
					
				break;
			case 2:
				if (intent != null) {
					// Without result data there is no image URI, so the crop step is skipped.
					startCropPhoto(intent.getData());
				}
		
				break;
			case 3:
				uploadPhoto();
				
				break;

			default:
				break;
			}
		}
		// The superclass is notified for every request code and result.
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	
	JsonHttpResponseHandler subtypeHandler = new JsonResponseHandler() {

		@Override
		public void onStart() {
			showLoadingIndicator(R.string.loading);
		}

		@Override
		public void onFinish() {
			dismissLoading();
		}

		@Override
		public void onSuccess(JSONObject obj) {
			super.onSuccess(obj);
			
			// Here ret is read as an int, while the other handlers compare it as the string "200".
			int code = obj.optInt("ret");
			
			if (200 == code) {
				JSONArray arr = obj.optJSONArray("data");
				
				// The old names are cleared first, so repeated loads replace the list instead of
				// appending to it.
				subtypeNames.clear();
				
				int len = arr.length();
				
				for(int i = 0; i < len; i++){
					subtypeNames.add(arr.optString(i));
				}
				
				
				subtypeAdapter.notifyDataSetChanged();
				
			} else {
				JSONObject data = obj.optJSONObject("data");
				String msg = data.optString("value");
			}

		}
	};
	
	JsonHttpResponseHandler applyInfoHandler = new JsonResponseHandler() {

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

			String ret = response.optString("ret");	
			
			if(ret != null &&  "200".equals(ret)){
				JSONObject data = response.optJSONObject("data");
				
				if(data != null){
					// Replaces shopInfo entirely. submitApplication checks its three picture
					// values, so a successful reload is what makes submission possible.
					shopInfo = MerchantApply.fromJson(data);
					showShopInfo();
				}
			}	

		}
	};
	
	
		
	JsonHttpResponseHandler applySubmitHandler = new JsonResponseHandler() {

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

			String ret = response.optString("ret");
			
			if (ret != null) {
				if ("200".equals(ret)) {
										
					JSONObject data = response.optJSONObject("data");
					String msg;
					// A data code of 1 means the application was accepted: the status screen opens
					// and this activity finishes. The toast below is shown in both the accepted
					// and the rejected case.
					if (data != null && data.optInt("code") == 1) {
						msg = data.optString("msg");
						
						Intent intent = new Intent(OpenShop.this, ApplyShopStatus.class);
						startActivity(intent);
						finish();

					} else {
						// On rejection the server's value text is shown, or the generic failure
						// string if data is missing.
						msg = data != null ? data.optString("value") : getString(R.string.edit_failed);
					}
					
					Toast.makeText(OpenShop.this, msg, Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(OpenShop.this, R.string.edit_failed, Toast.LENGTH_SHORT).show();
			}
		}
	};

	

	JsonHttpResponseHandler uploadPhotoHandler = new JsonResponseHandler() {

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

			String ret = response.optString("ret");
			
			if (ret != null) {
				if ("200".equals(ret)) {
										
					JSONObject data = response.optJSONObject("data");
					String msg;
					if (data != null && data.optInt("code") == 1) {
						msg = data.optString("msg");
						
						//reload shop info
						loadApplyInfo();

					} else {
						// Same handling as a rejected submission: the server's value text, or the
						// generic failure string when data is missing.
						msg = data != null ? data.optString("value") : getString(R.string.edit_failed);
					}
					
					Toast.makeText(OpenShop.this, msg, Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(OpenShop.this, R.string.edit_failed,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * The food subtype chooser is only visible while food is selected; choosing hotel hides it.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		switch (checkedId) {
		case R.id.hotel:
			subtypeContainer.setVisibility(View.GONE);
			break;
		case R.id.food:
			subtypeContainer.setVisibility(View.VISIBLE);
			break;
		}
		
	}	

}
