/*
 * Runs the app's main screen: a sliding left drawer with user info and a vertically paged menu,
 * over a content container that holds one fragment at a time. onCreate builds both layers, shows
 * IntroActivity on first launch and, when a network is connected, calls autoLogin. Login uses
 * either the stored weixin token or a stored username and password, and both end in loginHandler.
 * A successful login triggers the version check and background fetch, refreshes the drawer and
 * broadcasts LOGIN_STATE_CHANGED, which this activity's own receiver also answers with refresh.
 * The background passes from a gateway URL through a worker-thread download, a uiHandler message
 * and a pre-draw hook into BlurBackgroundTask, with the default-preference keys app_bg_url,
 * app_bg_cache and app_bg_blur_cache as the state those steps share.
 */
package cn.solviza.inn.domain;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.DirectionalViewPager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.YLQApp;
import cn.solviza.inn.adapter.TabFragmentAdapter;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.ContextHolder;
import cn.solviza.inn.common.LoginAwareFragment;
import cn.solviza.inn.common.SlidingMenuActivity;
import cn.solviza.inn.common.WebViewFragment;
import cn.solviza.inn.custom.CircleImageView;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.MenuPage;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tencent.smtt.sdk.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Acts as the click listener for the drawer's views and as the callback fragments use to swap the
 * content fragment (onMenuItemSelected) or rebuild the drawer (refresh).
 */
public class MainFragmentActivity extends SlidingMenuActivity implements
		View.OnClickListener, LoginAwareFragment.MenuItemSelectedListener,
		LoginAwareFragment.UpdateUIListener {
	private static final String TAG = MainFragmentActivity.class
			.getSimpleName();
	ImageView backgroundView;
	FrameLayout leftMenu;
	LinearLayout headerLayout, userInfoLayout, footerLayout;
	TextView signInView, signUpView, takeNoteView, postQuanquanView;
	ImageButton settingsButton;
	CircleImageView avatarView;
	TextView nicknameView, titleView;
	DirectionalViewPager viewPager;
	TabFragmentAdapter pagerAdapter;
	/**
	 * menuItems holds the real drawer pages; pagerItems is the adapter's list, rebuilt from
	 * menuItems by buildPagerItems with one wrap copy at each end, so it is two entries longer.
	 */
	List<MenuPage> menuItems = new ArrayList<MenuPage>();
	List<MenuPage> pagerItems = new ArrayList<MenuPage>();

	/**
	 * Set to this in onCreate; the download thread and BlurBackgroundTask read preferences through
	 * it, so it must not be used before onCreate.
	 */
	Context context;

	/**
	 * Built once in the static block and shared by every instance; it matches only the login-state
	 * action that loginHandler broadcasts.
	 */
	public static final IntentFilter loginStateFilter;
	private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
	private final LoginStateReceiver loginStateReceiver = new LoginStateReceiver();
	static {
		loginStateFilter = createLoginStateFilter();
	}

	private static IntentFilter createLoginStateFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("cn.solviza.LOGIN_STATE_CHANGED");
		return filter;
	}

	/**
	 * onCreate registers and onDestroy unregisters, so the two calls stay paired; unregistering a
	 * receiver that was never registered throws IllegalArgumentException.
	 */
	protected void registerLoginReceiver() {
		registerReceiver(loginStateReceiver, loginStateFilter);
	}

	protected void unregisterLoginReceiver() {
		unregisterReceiver(loginStateReceiver);
	}

	/**
	 * Returns true when connected. Otherwise it shows a non-cancelable dialog and returns false at
	 * once, because the dialog does not wait for a choice; the caller then skips autoLogin.
	 */
	private boolean ensureNetworkAvailable() {
		boolean networkAvailable = false;
		if (!YLQApp.isNetworkConnected(this.getApplicationContext())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("设置网络");
			builder.setMessage("网络错误，请设置网络");
			builder.setCancelable(false);
			builder.setPositiveButton("设置网络",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = null;
							// 判断手机系统的版本 即API大于10 就是3.0或以上版本
							int currentapiVersion = android.os.Build.VERSION.SDK_INT;
							System.out.println("currentapiVersion = "
									+ currentapiVersion);
							// Below Honeycomb the wireless settings screen is opened by explicit
							// component name; newer systems use the general settings action.
							if (currentapiVersion < android.os.Build.VERSION_CODES.HONEYCOMB) {
								intent = new Intent();
								intent.setClassName(
										"com.android.settings",
										"com.android.settings.WirelessSettings");
							} else {
								intent = new Intent(
										android.provider.Settings.ACTION_SETTINGS);
							}
							startActivity(intent);
						}
					});
			builder.setNegativeButton("取消", null);
			builder.create().show();
		} else
			networkAvailable = true;
		return networkAvailable;
	}

	/**
	 * Reports the local versionCode, the device model and a fixed apkname to "version.getVersion".
	 * versionCode stays 0 if the package lookup fails, and the reply is handled by
	 * versionCheckHandler.
	 */
	private void checkAppVersion() {
		// get local code
		int versionCode = 0;
		try {
			versionCode = getApplication().getPackageManager()
					.getPackageInfo(this.getApplication().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("apkname", "quhappy"));
		nameValuePairs.add(new BasicNameValuePair("model", android.os.Build.MODEL));
		nameValuePairs.add(new BasicNameValuePair("versionCode", String
				.valueOf(versionCode)));
		ServerApi.postCmd(getApplicationContext(), "version.getVersion",
				nameValuePairs, this.versionCheckHandler);
	}

	/**
	 * Acts only when ret is "200". It compares the installed versionName, not the versionCode,
	 * with the server's "version" string, ignoring case. Any difference, whether higher or lower,
	 * opens the dialog: local "1.2.0" against server "1.2.1" prompts, and "1.2.0" against "1.2.0"
	 * does nothing. A missing key throws JSONException, which the outer catch logs.
	 */
	final com.loopj.android.http.JsonHttpResponseHandler versionCheckHandler = new JsonResponseHandler() {
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {
				if (response.getString("ret").equals("200")) {
					Log.v(TAG, "response: " + response.toString(2));
					JSONObject dataObject = response.getJSONObject("data");
					JSONObject androidObj = dataObject.getJSONObject("android");
					String serverVersion = androidObj.getString("version");
					String note = androidObj.getString("content");
					// If the package lookup fails, this stays empty, which differs from any
					// non-empty server version and so still shows the dialog.
					String nowVersion = "";
					try {
						PackageInfo packageInfo = getPackageManager()
								.getPackageInfo(MainFragmentActivity.this.getPackageName(), 0);
						nowVersion = packageInfo.versionName;
					} catch (PackageManager.NameNotFoundException e) {
					}

					final String downloadUrl = androidObj
							.getString("download_url");
					Log.d(TAG, "version now: " + nowVersion + " new version: "
							+ serverVersion);
					if (nowVersion != null
							&& !nowVersion.equalsIgnoreCase(serverVersion)) {
						showUpdateDialog(serverVersion, note, downloadUrl);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};

	};

	/**
	 * Shows the server's release note inside the inflated layout. The dialog cannot be cancelled,
	 * so one button must be chosen: update hands the download URL to ACTION_VIEW, and later just
	 * dismisses.
	 */
	private void showUpdateDialog(final String version, String note,
			final String downloadUrl) {
		LayoutInflater factory = LayoutInflater.from(this);
		String title = "新版本:" + version;

		final View textEntryView = factory.inflate(
				R.layout.dialog_view_layout, null);
		TextView markTxt = (TextView) textEntryView.findViewById(R.id.mark_txt);
		markTxt.setText(note);

		new AlertDialog.Builder(this).setTitle(title)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setCancelable(false).setView(textEntryView)
				.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// 用默认浏览器打开下载地址
						Uri uri = Uri.parse(downloadUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						MainFragmentActivity.this.startActivity(intent);
					}
				})
				.setNegativeButton(R.string.update_later, null).create()
				.show();
	}

	/**
	 * A valid weixin token takes priority. It fetches the weixin user info with the stored
	 * access_token and open_id, which leads on to loginWithWeixin. Otherwise the "config"
	 * preferences decide: an empty username means no login, but the version check and background
	 * fetch still run here. A stored username logs in, and loginHandler runs those two calls only
	 * when the login succeeds.
	 */
	public void autoLogin() {
		if (YLQApp.getInstance().weixinToken.isValid()) {
			// check existing of weixin authorization
			SharedPreferences sharedPreferences = this.getApplicationContext()
					.getSharedPreferences("weixin", Context.MODE_PRIVATE);
			ServerApi.getWechatUserInfo(this,
					sharedPreferences.getString("access_token", ""),
					sharedPreferences.getString("open_id", ""),
					weixinLoginHandler);

		} else {
			SharedPreferences sharedPreferences = this
					.getApplicationContext()
					.getSharedPreferences("config", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				String account = sharedPreferences.getString(
						"username", "");
				String password = sharedPreferences.getString(
						"password", "");
				if(TextUtils.isEmpty(account)) {
					checkAppVersion();
					loadAppBackground();
				} else {
					YLQApp.login(this.getApplicationContext(), account, password,
							loginHandler);
				}
			}

		}
	}

	/**
	 * optInt gives 0 for a missing errcode, so a reply without one counts as success, and the
	 * whole JSON reply is passed on as the user info.
	 */
	com.loopj.android.http.JsonHttpResponseHandler weixinLoginHandler = new com.loopj.android.http.JsonHttpResponseHandler() {

		public void onSuccess(org.json.JSONObject response) {
			super.onSuccess(response);
			if (response.optInt("errcode") != 0)
				Toast.makeText(MainFragmentActivity.this,
						response.optString("errmsg"), Toast.LENGTH_LONG).show();
			else {
				loginWithWeixin(response.toString());
			}
		}

	};

	/**
	 * Builds a "user.open_login" gateway request from the raw user-info JSON, the stored open_id
	 * and access_token, and the device id. It reuses loginHandler so both login paths finish the
	 * same way.
	 */
	void loginWithWeixin(String userInfo) {
		String androidToken = AppUtils.getDeviceId(this);
		SharedPreferences sharedPreferences = this.getApplicationContext()
				.getSharedPreferences("weixin", Context.MODE_PRIVATE);
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("cmd", "user.open_login");
		params.put("type", "weixin");
		params.put("userinfo", userInfo);
		params.put("open_id",
				sharedPreferences.getString("open_id", ""));
		params.put("access_token",
				sharedPreferences.getString("access_token", ""));

		params.put("android_token", androidToken);
		ServerApi.postToGateway(this, params, loginHandler);
	}

	/**
	 * Shows the loading UI from onStart to onFinish. A success needs both ret 200 and data.code 1,
	 * and ret is read with optInt, so a numeric or string "200" both pass.
	 */
	com.loopj.android.http.JsonHttpResponseHandler loginHandler = new JsonResponseHandler() {
		@Override
		public void onStart() {
			showLoading(getResources().getString(
					R.string.login_progress_signing_in));
		}

		@Override
		public void onFinish() {
			dismissLoading();
		}

		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {
				if (200 == response.optInt("ret")) {
					JSONObject dataObject = response.optJSONObject("data");
					String message = dataObject.optString("msg");

					// YLQApp.onLoginSuccess runs before refresh, so the drawer and menu rebuild
					// against the new login state read through YLQApp.isLoggedIn.
					if (1 == dataObject.getInt("code")) {
						// 自动登录后，拉取最新的版本信息
						checkAppVersion();
						//自动登录后，拉取最新的app背景图片
						loadAppBackground();

						YLQApp.onLoginSuccess(
								MainFragmentActivity.this.getApplicationContext(),
								dataObject);
						refresh();
						// This broadcast also reaches this activity's LoginStateReceiver, which
						// calls refresh again, as well as any other receiver registered for the
						// action.
						sendBroadcast(new Intent(
								"cn.solviza.LOGIN_STATE_CHANGED"));
					} else {
						YLQApp.showLoginError(MainFragmentActivity.this, message);
					}
				} else {
					YLQApp.showLoginError(MainFragmentActivity.this, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Asks the gateway for the current background image URL; backgroundHandler decides whether it
	 * needs downloading.
	 */
	public void loadAppBackground() {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("cmd", "version.getAppBG");
		ServerApi.postToGateway(this.getApplicationContext(), params,
				backgroundHandler);
	}

	/**
	 * Downloads only when the stored app_bg_url is empty or differs from the reply's "data",
	 * ignoring case. If the stored URL matches, nothing happens and the cached files stay in use.
	 */
	final com.loopj.android.http.JsonHttpResponseHandler backgroundHandler = new JsonResponseHandler() {
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {
				if (response.getString("ret").equals("200")) {
					Log.v(TAG, "response for background: " + response.toString(2));
					final String bgUrl = response.optString("data");
					SharedPreferences sharedPreferences = PreferenceManager
							.getDefaultSharedPreferences(context);
					String url = sharedPreferences.getString(
							"app_bg_url", "");
					if (TextUtils.isEmpty(url)
							|| !url.equalsIgnoreCase(bgUrl)) {
						// The URL is saved before the download starts, so a repeated reply with
						// the same URL does not start a second download. The failure branches
						// clear the URL again so the next check retries.
						sharedPreferences.edit()
								.putString("app_bg_url", bgUrl)
								.commit();
						// download the new background image off the UI thread
						Thread thread = new Thread() {

							@Override
							public void run() {
								BufferedInputStream bis = null;
								FileOutputStream fos = null;
								BufferedOutputStream bos = null;
								File bgFile = AppUtils
										.getCameraPhotoFile(context);
								PreferenceManager
										.getDefaultSharedPreferences(context)
										.edit()
										.putString(
												"app_bg_url",
												bgUrl).commit();
								// Streams the image in 4096-byte chunks into the file given by
								// AppUtils.getCameraPhotoFile.
								try {
									URL url = new URL(bgUrl);
									bis = new BufferedInputStream(
											url.openStream());
									fos = new FileOutputStream(bgFile);

									byte[] buffer = new byte[4096];
									int length = -1;
									bos = new BufferedOutputStream(fos);
									while ((length = bis.read(buffer, 0,
											buffer.length)) != -1) {
										bos.write(buffer, 0, length);
									}
									bos.flush();
									bos.close();
									bis.close();
									// Only after the file is complete is its path published in
									// app_bg_cache. The blur cache is cleared at the same time, so
									// BlurBackgroundTask re-blurs the new image instead of
									// decoding the blur of the old one.
									PreferenceManager
											.getDefaultSharedPreferences(
													context)
											.edit()
											.putString(
													"app_bg_cache",
													bgFile.getAbsolutePath())
											.putString("app_bg_blur_cache", "")
											.commit();
									Log.d(TAG,
											"bg cache: "
													+ bgFile.getAbsolutePath());
									// The worker thread cannot touch views, so it hands off to
									// uiHandler, which belongs to the main thread that constructed
									// this activity.
									Message msg = uiHandler
											.obtainMessage(1);
									uiHandler.sendMessage(msg);
								} catch (IOException e) {
									e.printStackTrace();
									PreferenceManager
											.getDefaultSharedPreferences(
													context)
											.edit()
											.putString(
													"app_bg_url",
													"")
											.putString(
													"app_bg_blur_cache",
													"")
											.putString(
													"app_bg_cache",
													"").commit();
								} catch (NullPointerException e) {
									System.out.println("FAILED.\n["
											+ e.getMessage() + "]\n");
									PreferenceManager
											.getDefaultSharedPreferences(
													context)
											.edit()
											.putString(
													"app_bg_url",
													"")
											.putString(
													"app_bg_blur_cache",
													"")
											.putString(
													"app_bg_cache",
													"").commit();
								} finally {
									// Closes whichever streams were opened if an exception cut the
									// try block short; a close failure also clears the three keys.
									if (bos != null) {
										try {
											bos.close();
										} catch (IOException e) {
											PreferenceManager
													.getDefaultSharedPreferences(
															context)
													.edit()
													.putString(
															"app_bg_url",
															"")
													.putString(
															"app_bg_blur_cache",
															"")
													.putString(
															"app_bg_cache",
															"").commit();
										}
									}
									if (bis != null) {
										try {
											bis.close();
										} catch (IOException e) {
											PreferenceManager
													.getDefaultSharedPreferences(
															context)
													.edit()
													.putString(
															"app_bg_url",
															"")
													.putString(
															"app_bg_blur_cache",
															"")
													.putString(
															"app_bg_cache",
															"").commit();
										}
									}
								}
							}

						};
						thread.start();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};

	};

	/**
	 * what 1 means a new background file is cached; it schedules a fresh blur, and other codes are
	 * ignored.
	 */
	private Handler uiHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Log.d(TAG, "app bg updated");
				scheduleBlurBackground();
				break;
			}
		};

	};

	// check network connecting state
	public class ConnectivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only logs whether any network reports CONNECTED; no other state changes here.
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				try {
					ConnectivityManager connectivityManager = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo[] info = connectivityManager
							.getAllNetworkInfo();
					boolean connectingFlag = false;
					if (info != null) {
						for (int i = 0; i < info.length; i++) {
							if (info[i].getState() == NetworkInfo.State.CONNECTED) {
								connectingFlag = true;
								break;
							}
						}
					}
					Log.v(TAG, "connectingFlag: " + connectingFlag);
					if (connectingFlag) {
						Log.v(TAG, "have network");
					} else {
						Log.v(TAG, "have no network");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Rebuilds the drawer whenever any sender broadcasts the login-state action, including
	 * loginHandler in this activity.
	 */
	public class LoginStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"cn.solviza.LOGIN_STATE_CHANGED")) {
				refresh();
			}
		}

	}

	/**
	 * context is set first because initViews and the handlers depend on it. SquareFragment is
	 * added only on a fresh start, because on recreation the fragment manager restores the
	 * existing one and adding it again would stack a duplicate. The first-launch flag is read
	 * before it is overwritten, so the first run still sees true. The login receiver is registered
	 * last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		setContentView(R.layout.activity_main);
		setBehindContentView(R.layout.menu_left);
		// create view pager
		initViews();
		if (savedInstanceState == null) {
			Fragment fragment = Fragment.instantiate(context,
					SquareFragment.class.getName());
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment,
					SquareFragment.class.getSimpleName()).commit();
		}

		readFirstLaunchFlag();
		if (firstLaunch) {
			startActivity(new Intent(this, IntroActivity.class));
		}
		saveFirstLaunchFlag();

		if (ensureNetworkAvailable()) {
			autoLogin();
		}

		registerLoginReceiver();
	}

	boolean firstLaunch;

	/**
	 * A missing key defaults to true, so a fresh install counts as the first launch.
	 */
	private void readFirstLaunchFlag() {
		firstLaunch = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("FirstLaunch", true);
	}

	private void saveFirstLaunchFlag() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
				.edit();
		editor.putBoolean("FirstLaunch", false);
		editor.commit();
	}

	/**
	 * Binds the drawer views. The sign-in header stays visible and the user block hidden until
	 * updateUserInfo runs. It then sets up the vertical pager over pagerItems, starts the first
	 * background blur and builds the menu.
	 */
	void initViews() {
		backgroundView = (ImageView) findViewById(R.id.bg);
		leftMenu = (FrameLayout) findViewById(R.id.left_menu);
		headerLayout = (LinearLayout) leftMenu.findViewById(R.id.header);
		userInfoLayout = (LinearLayout) leftMenu.findViewById(R.id.user_info);
		avatarView = (CircleImageView) userInfoLayout.findViewById(R.id.avatar);
		nicknameView = (TextView) userInfoLayout.findViewById(R.id.user_nickname);
		settingsButton = (ImageButton) userInfoLayout.findViewById(R.id.settings);
		signInView = (TextView) leftMenu.findViewById(R.id.signin);
		signUpView = (TextView) leftMenu.findViewById(R.id.signup);
		footerLayout = (LinearLayout) leftMenu.findViewById(R.id.footer);
		takeNoteView = (TextView) leftMenu.findViewById(R.id.take_one_note);
		postQuanquanView = (TextView) leftMenu.findViewById(R.id.post_quanquan);

		viewPager = (DirectionalViewPager) getSlidingMenu().findViewById(R.id.pager);
		titleView = (TextView)getSlidingMenu().findViewById(R.id.titleView);

		getSlidingMenu().setMode(SlidingMenu.LEFT);
		getSlidingMenu().setBehindWidth(
				(int) AppUtils.getPopupWidth(this));
		getSlidingMenu().setShadowWidth(20);

		userInfoLayout.setOnClickListener(this);
		settingsButton.setOnClickListener(this);
		signInView.setOnClickListener(this);
		signUpView.setOnClickListener(this);
		takeNoteView.setOnClickListener(this);
		postQuanquanView.setOnClickListener(this);

		headerLayout.setVisibility(View.VISIBLE);
		userInfoLayout.setVisibility(View.INVISIBLE);

		viewPager.setOrientation(DirectionalViewPager.VERTICAL);
		pagerAdapter = new TabFragmentAdapter(this, getSupportFragmentManager(), pagerItems,
				R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);

		if (menuItems.size() > 1)
			viewPager.setCurrentItem(1);

		scheduleBlurBackground();

		initMenuItems();
	}

	/**
	 * Reads a resource id from menu_array and a title from menu_tag_array at the same index, so
	 * the tag array needs at least count entries. Logged-out users get count 2, which means the
	 * Travel and Merchant pages only. Indices 0 to 3 map to fragment classes, and the switch skips
	 * any higher index. For example, logged out gives menuItems [Travel, Merchant] and pagerItems
	 * [Merchant, Travel, Merchant, Travel].
	 */
	void initMenuItems() {
		menuItems.clear();
		TypedArray menuArray = getResources().obtainTypedArray(
				R.array.menu_array);
		String[] menuStrings = getResources().getStringArray(
				R.array.menu_tag_array);
		int count = menuArray.length();
		// logged-out users only get the first two menu pages
		if (!YLQApp.isLoggedIn()) {
			count = 2;
			Log.d(TAG, "menu_count: "+count);
		}

		for (int i = 0; i < count; i++) {
			int id = menuArray.getResourceId(i, 0);
			String title = menuStrings[i];
			switch (i) {
			case 0:
				MenuPage menu = new MenuPage(id, TravelMenuFragment.class, title);
				menuItems.add(menu);
				break;
			case 1:
				MenuPage merchant = new MenuPage(id,
						MerchantMenuFragment.class, title);
				menuItems.add(merchant);
				break;
			case 2:
				MenuPage setting = new MenuPage(id,
						SettingsMenuFragment.class, title);
				menuItems.add(setting);
				break;
			case 3:
				MenuPage conversation = new MenuPage(id,
						MessageMenuFragment.class, title);
				menuItems.add(conversation);
				break;
			}

		}

		// The ids are already read by this point, so the TypedArray can go back to the resource
		// pool.
		if (menuArray != null) {
			menuArray.recycle();
		}

		buildPagerItems();
		Log.d(TAG, "wrapper size: "+pagerItems.size());
		// pagerAdapter is null only if this runs before initViews creates it.
		if (pagerAdapter != null)
			pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Logged in: the user block and footer show, the header hides, the avatar loads from picMiddle
	 * with a loading placeholder, and the nickname falls back to username when nick is empty. If
	 * loginUser is null, only the visibility changes. Logged out reverses all three visibilities.
	 */
	void updateUserInfo() {
		Log.d(TAG, "updateUI");
		if (YLQApp.isLoggedIn()) {
			headerLayout.setVisibility(View.INVISIBLE);
			userInfoLayout.setVisibility(View.VISIBLE);
			footerLayout.setVisibility(View.VISIBLE);
			if (YLQApp.loginUser != null) {
				Glide.with(this)
						.load(YLQApp.loginUser.picMiddle)
						.asBitmap()
						.placeholder(R.drawable.loading)
						.into(new BitmapImageViewTarget(avatarView) {
							@Override
							public void onResourceReady(Bitmap resource,
									GlideAnimation anim) {
								super.onResourceReady(resource, anim);
							}
						});

				if (TextUtils.isEmpty(YLQApp.loginUser.nick))
					nicknameView.setText(YLQApp.loginUser.username);
				else
					nicknameView.setText(YLQApp.loginUser.nick);

			}
		} else {
			headerLayout.setVisibility(View.VISIBLE);
			userInfoLayout.setVisibility(View.INVISIBLE);
			footerLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Waits for the next pre-draw, when layout has given the view a measured size, because
	 * createBlurredBitmap needs that size. The listener removes itself first so each call blurs
	 * once, and returning true lets the frame draw.
	 */
	private void scheduleBlurBackground() {
		// wait until the background view is measured before blurring it
		backgroundView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						backgroundView.getViewTreeObserver()
								.removeOnPreDrawListener(this);
						backgroundView.setDrawingCacheEnabled(true);
						backgroundView.buildDrawingCache();
						new BlurBackgroundTask().execute();
						return true;
					}
				});
	}

	/**
	 * Runs off the main thread and chooses a source in order. A saved blur file is decoded as is.
	 * Otherwise it blurs the downloaded file from app_bg_cache. If that path is empty or the file
	 * is gone, it blurs the bundled login_bg.
	 */
	private class BlurBackgroundTask extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap result;
			String prefValue = PreferenceManager
					.getDefaultSharedPreferences(context).getString(
							"app_bg_blur_cache", "");
			if (!TextUtils.isEmpty(prefValue)
					&& new File(prefValue).exists()) {
				result = BitmapFactory.decodeFile(new File(prefValue)
						.getAbsolutePath());
			} else {
				String bgPath = PreferenceManager
						.getDefaultSharedPreferences(context).getString(
								"app_bg_cache", "");
				if (!TextUtils.isEmpty(bgPath)) {
					File bgFile = new File(bgPath);
					if (!bgFile.exists()) {
						final Bitmap originBitmap = BitmapFactory
								.decodeResource(getResources(),
										R.drawable.login_bg);
						result = createBlurredBitmap(originBitmap,
								backgroundView);
					} else {
						final Bitmap originBitmap = BitmapFactory
								.decodeFile(bgFile.getAbsolutePath());
						result = createBlurredBitmap(originBitmap,
								backgroundView);
					}
				} else {
					final Bitmap originBitmap = BitmapFactory
							.decodeResource(getResources(),
									R.drawable.login_bg);
					result = createBlurredBitmap(originBitmap,
							backgroundView);
				}
			}
			return result;
		}

		/**
		 * Runs on the main thread, so the view can be updated here; the drawing cache enabled
		 * before the task started is switched off again.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {
			Log.d(TAG, "result: " + result);
			backgroundView.setDrawingCacheEnabled(false);
			BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),
					result);

			backgroundView.setImageDrawable(bitmapDrawable);
		}

	}

	/**
	 * Returns null while the view is unmeasured. The output is the view size divided by 8 and
	 * truncated: a 1080x1920 view gives 135x240, and a side under 8 px gives 0, which
	 * Bitmap.createBitmap rejects. The canvas is shifted by the view's left and top over 8 and
	 * scaled by 1/8, so for a view at its parent's origin the full-size rect exactly fills the
	 * small bitmap before FastBlur.doBlur runs on it.
	 */
	private Bitmap createBlurredBitmap(Bitmap originBitmap, View backgroundView) {
		if (backgroundView.getMeasuredWidth() == 0
				|| backgroundView.getMeasuredHeight() == 0)
			return null;
		// draw at 1/8 scale before blurring
		Bitmap output = Bitmap.createBitmap((int) (backgroundView
				.getMeasuredWidth() / 8f),
				(int) (backgroundView.getMeasuredHeight() / 8f),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		canvas.translate(-backgroundView.getLeft() / 8f,
				-backgroundView.getTop() / 8f);
		canvas.scale(1 / 8f, 1 / 8f);
		Paint paint = new Paint();
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		RectF rect = new RectF();
		rect.set(0, 0, backgroundView.getMeasuredWidth(),
				backgroundView.getMeasuredHeight());
		canvas.drawBitmap(originBitmap, null, rect, paint);
		Bitmap result = fastblur.FastBlur.doBlur(output, 4, true);

		// Saves the blur as PNG, which ignores the quality value, and publishes its path in
		// app_bg_blur_cache so later runs decode it directly. Any failure clears the key, and the
		// next run blurs again.
		FileOutputStream fos = null;
		try {
			File blurFile = AppUtils.getCameraPhotoFile(this);
			fos = new FileOutputStream(blurFile);
			result.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();

			PreferenceManager
					.getDefaultSharedPreferences(context)
					.edit()
					.putString("app_bg_blur_cache",
							blurFile.getAbsolutePath()).commit();
			Log.d(TAG, "blurBg: " + blurFile.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString("app_bg_blur_cache", "")
					.commit();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					PreferenceManager.getDefaultSharedPreferences(context)
							.edit()
							.putString("app_bg_blur_cache",
									"").commit();
				}
			}
		}
		return result;
	}

	// the first and last pages are copies; jump to the real page for endless paging
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			Log.d("onPageSelected", "position:" + position);
			int nextPosition = position;
			if (position == 0) {
				nextPosition = menuItems.size();
			} else if (position == menuItems.size() + 1) {
				nextPosition = 1;
			}

			if (position != nextPosition) {
				viewPager.setCurrentItem(nextPosition, false);
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	/**
	 * Needs at least one menu item, because get(size - 1) on an empty list throws. With one item,
	 * the pager shows that page three times.
	 */
	void buildPagerItems() {
		// wrap the menu items with the last item in front and the first item at the end
		pagerItems.clear();
		pagerItems.addAll(menuItems);
		pagerItems.add(0, menuItems.get(menuItems.size() - 1));
		pagerItems.add(menuItems.get(0));
	}

	/**
	 * The menu key never shows an options menu: preparing it toggles the drawer and returns false,
	 * and closing it toggles the drawer as well.
	 */
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		getSlidingMenu().toggle();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		getSlidingMenu().toggle();
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Sign-in and sign-up both open WelcomeActivity for request 1, whose result arrives in
	 * onActivityResult. Tapping the user block puts ProfileFragment in the content container.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftBtn: {
			getSlidingMenu().toggle();
			break;
		}
		case R.id.signin:
		case R.id.signup: {
			Intent intent = new Intent(context, WelcomeActivity.class);
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);
			break;
		}
		case R.id.user_info: {
			onMenuItemSelected(ProfileFragment.class);
			break;
		}
		case R.id.settings: {
			startActivity(new Intent(this, SettingActivity.class));
			break;
		}
		case R.id.take_one_note: {
			Intent intent = new Intent(context, AddBalanceActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.post_quanquan: {
			Intent intent = new Intent(context, QuanquanActivity.class);
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Dispatches on resultCode only and ignores requestCode. 320 redraws the drawer's user block,
	 * 319 reruns autoLogin from the stored credentials, and any other code does nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "resultCode: " + resultCode);
		switch (resultCode) {
		case 320:
			updateUserInfo();
			break;
		case 319:
			autoLogin();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		unregisterLoginReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}

	/**
	 * Consumes back on key-up so the default back action never runs; all back handling happens in
	 * onKeyDown.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return true;
		} else
			return super.onKeyUp(keyCode, event);
	}

	/**
	 * Checks only the first fragment the manager lists. For a WebViewFragment, the web history
	 * goes back first; if there is none and the page's JS interface reports canGoBack, the page's
	 * own PG.back() runs. Otherwise the first press closes an open drawer or calls AppUtils
	 * goHome, and held-key repeats fall through to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			List<Fragment> fragments = fragmentManager
					.getFragments();
			if (fragments.size() > 0) {
				Fragment currentFragment = fragments.get(0);
				if (currentFragment != null
						&& currentFragment instanceof WebViewFragment) {
					Log.d(TAG, "back");
					WebView webView = ((WebViewFragment) currentFragment).webView;
					ContextHolder jsInterface = ((WebViewFragment) currentFragment).jsInterface;

					Log.d(TAG, "javascript:canGoBack:" + jsInterface.canGoBack);
					if (webView != null && webView.canGoBack()) {
						webView.goBack();

						return true;
					} else if (jsInterface != null && jsInterface.canGoBack) {
						webView.loadUrl("javascript:PG.back()");
						return true;
					}
				}
			}
			if (event.getRepeatCount() == 0) {
				if (getSlidingMenu().isMenuShowing()) {
					getSlidingMenu().toggle();
					return true;
				} else {
					AppUtils.getInstance().goHome();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Choosing SquareFragment also resets the pager to position 1, the first real page.
	 * executePendingTransactions applies the replace right away, before showContent closes the
	 * drawer.
	 */
	@Override
	public void onMenuItemSelected(Class<?> clazz) {
		Log.d(TAG, "onMenuItemSelected: " + clazz);
		if (clazz == SquareFragment.class) {
			viewPager.setCurrentItem(1, false);
		}
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.container,
						Fragment.instantiate(context, clazz.getName()),
						clazz.getSimpleName()).commit();
		getSupportFragmentManager().executePendingTransactions();
		getSlidingMenu().showContent();
	}

	/**
	 * Both lists are cleared and the adapter notified first, so it drops the pages of the old
	 * login state. initMenuItems then rebuilds and notifies again, and the pager lands on position
	 * 1, the first real page, without animation.
	 */
	@Override
	public void refresh() {
		updateUserInfo();
		pagerItems.clear();
		menuItems.clear();
		pagerAdapter.notifyDataSetChanged();
		initMenuItems();
		viewPager.setCurrentItem(1, false);
	}
}
