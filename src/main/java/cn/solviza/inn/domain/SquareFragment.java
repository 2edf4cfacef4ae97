/*
 * Runs a feed screen with three parts: a list whose header is an auto-rotating ad pager, a pinned
 * tab row (recommend, latest, nearby) as its section header, and keyword search with tag
 * suggestions. Each request goes through ServerApi.postToGateway with a "cmd" parameter, and its
 * JSON reply lands in one of the handler fields. That handler refills the shared list (adItems,
 * feedItems or tagNames) in place and notifies the matching adapter. The paging fields currentPage
 * and totalPages are shared by all feed loads: pull-down resets them, pull-up advances currentPage
 * and appends, and a failed append rolls it back. While searchedKeyword is non-null, every
 * loadFeeds call is routed to the search command, and a location fix taken in onCreate supplies
 * coordinates for the nearby tab.
 */
package cn.solviza.inn.domain;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solviza.inn.R;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.CommonUtils;
import cn.solviza.inn.common.MainFragment;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.common.SlidingMenuActivity;
import cn.solviza.inn.custom.CircleImageView;
import cn.solviza.inn.http.JsonResponseHandler;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps2d.model.LatLng;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshPinnedHeaderListView;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Acts as the listener for ad page changes, button and tab clicks, list row clicks and location
 * updates, so each callback below dispatches on view id or source.
 */
public class SquareFragment extends MainFragment
        implements ViewPager.OnPageChangeListener, View.OnClickListener, AdapterView.OnItemClickListener,
                AMapLocationListener {

  /**
   * Log tag shared by the fragment and its inner classes.
   */
  private static final String TAG = SquareFragment.class.getSimpleName();
  /**
   * The ad views below are created in onViewCreated, not injected, because they live in a header
   * layout inflated by hand.
   */
  AdPagerAdapter adAdapter;
  ViewPager adPager;
  PageIndicator pageIndicator;
  FrameLayout adHeader;
  //header
  public TextView titleView;
  /**
   * Tab codes are 1 recommend, 2 latest and 3 nearby; loadFeeds, selectTab and onClick all rely on
   * these same numbers.
   */
  private int selectedTab = 1; //默认是推荐

  @InjectView(R.id.navigation_bar)
  private NavigationBar navigationBar;

  @InjectView(R.id.square_list_view)
  private PullToRefreshPinnedHeaderListView pullToRefreshList;

  @InjectView(R.id.searchEdit)
  private AutoCompleteTextView searchEdit;

  @InjectView(R.id.deleteKeyword)
  private ImageView deleteButton;

  @InjectView(R.id.searchBtn)
  ImageButton searchButton;

  /**
   * Two adapters take turns on the list: headerAdapter draws the tab row as its pinned section
   * header, while squareAdapter draws a blank header and is swapped in to show search results.
   */
  private HeaderListAdapter headerAdapter;
  private SquareListAdapter squareAdapter;
  /**
   * Set in onCreate and destroyed after the first good fix or in onDestroy.
   */
  private LocationManagerProxy locationManager;

  /**
   * Uses the search field's window token, so it works whichever view currently holds focus in that
   * window.
   */
  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager)getActivity()
        .getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(),
        InputMethodManager.HIDE_NOT_ALWAYS);
  }
  /**
   * The page parameter is sent only when page is above zero (page 1 sends "1", page 0 omits it),
   * and the caller's callback decides whether results replace or append to the list.
   */
  void searchByKeyword(int page, String keyword, com.loopj.android.http.JsonHttpResponseHandler callback) {
    hideKeyboard();
    com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
    params.put("cmd", "ylqa.searchByKeyword");
    params.put("keyword", keyword);
    if (page > 0) {
      params.put("page", String.valueOf(page));
    }

    ServerApi.postToGateway(getActivity(), params, callback);
  }

  /**
   * The reply is handled by adCallback, which replaces the ad list.
   */
  void loadAds() {
    com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
    params.put("cmd", "ylq.getAreaSlideAds");

    ServerApi.postToGateway(getActivity(), params, adCallback);
  }

  /**
   * On ret 200 the ad list is rebuilt from data.list; any other ret empties it, and both paths
   * refresh the pager.
   */
  final com.loopj.android.http.JsonHttpResponseHandler adCallback = new JsonResponseHandler() {

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onSuccess(JSONObject response) {
      super.onSuccess(response);
      if (200 == response.optInt("ret")) {
        adItems.clear();
        JSONObject data = response.optJSONObject("data");
        if (data != null) {
          JSONArray array = data.optJSONArray("list");
          Gson gson = new Gson();
          // The TypeToken makes Gson produce a list of string-keyed maps; Gson stores JSON numbers
          // in such maps as Double, which is why later code casts fields to Double.
          Type type = new TypeToken<List<LinkedTreeMap>>(){}.getType();
          // Items are added to the existing list because the same instance was handed to
          // AdPagerAdapter, so reassigning the field would leave the pager showing stale data.
          adItems.addAll((List<LinkedTreeMap>)gson.fromJson(array.toString(), type));
        }

        // AdPagerAdapter reports POSITION_NONE for every page, so this call rebuilds all ad pages.
        adAdapter.notifyDataSetChanged();
      } else {
        adItems.clear();
        adAdapter.notifyDataSetChanged();
      }
    }
  };
  /**
   * Stays null until a successful location fix; until then nearby requests go out without
   * coordinates.
   */
  private LatLng currentLatLng = null;

  /**
   * These lists are shared with adapters (adItems with the pager, feedItems with both list
   * adapters, tagNames with tagAdapter) and must be changed in place.
   */
  private List<LinkedTreeMap> adItems = new ArrayList<LinkedTreeMap>();
  private List<LinkedTreeMap> feedItems = new ArrayList<LinkedTreeMap>();
  private List<String> tagNames = new ArrayList<String>();
  // 正在显示搜索结果的关键字
  private String searchedKeyword = null;

  //总页数
  private int totalPages = 1;
  // 当前页数
  private int currentPage = 1;

  /**
   * tagsCallback fills tagNames, which feeds the search field's dropdown.
   */
  void loadTags() {
    com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
    params.put("cmd", "ylq.getTags");

    ServerApi.postToGateway(getActivity(), params, tagsCallback);
  }
  /**
   * A non-null searchedKeyword takes priority over the tab, so paging through search results
   * reuses this method.
   */
  void loadFeeds(int tab, int page, com.loopj.android.http.JsonHttpResponseHandler callback) {
    if (searchedKeyword != null) {
      searchByKeyword(page, searchedKeyword, callback);
      return;
    }
    com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
    // A tab code outside 1 to 3 leaves "cmd" unset, so the request carries only the page number.
    switch (tab) {
    case 1:
      params.put("cmd", "ylq.getRecommendMaopaos");
      break;
    case 2:
      params.put("cmd", "ylq.getNewMaopaos");
      break;
    case 3:
      params.put("cmd", "ylq.getNearbyMaopaos");
      break;
    default:
     break;
    }

    params.put("page", String.valueOf(page));
    // Only the nearby tab sends coordinates, and only after a fix has arrived; otherwise the
    // server gets the page alone.
    if (tab == 3 && currentLatLng != null) {
      params.put("latitude", String.valueOf(currentLatLng.latitude));
      params.put("longitude", String.valueOf(currentLatLng.longitude));
    }

    ServerApi.postToGateway(getActivity(), params, callback);
  }



  /**
   * Starts network location updates with this fragment as listener; results arrive in
   * onLocationChanged(AMapLocation).
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 初始化定位
    locationManager = LocationManagerProxy.getInstance(getActivity());

    locationManager.requestLocationData(
        LocationProviderProxy.AMapNetwork, -1, 10, this);
    locationManager.setGpsEnable(true);
  }


  /**
   * Only inflates the layout; wiring of child views waits for onViewCreated, after injection has
   * filled the fields.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view =
        inflater.inflate(R.layout.fragment_ylq_square, container, false);
    applyBackground(view);

    return view;
  }

  /**
   * Clearing the text (or typing only spaces) leaves search mode: it restores the tab adapter,
   * drops the keyword and reloads page 1 of the current tab. Non-empty text only shows the delete
   * button; searching waits for the search button.
   */
  final TextWatcher searchTextWatcher = new TextWatcher() {

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
        int count) {
      if (TextUtils.isEmpty(s.toString().trim())) {
        deleteButton.setVisibility(View.INVISIBLE);
        pullToRefreshList.setAdapter(headerAdapter);
        searchedKeyword = null;
        // The assignment inside the call resets the shared page counter to 1 before the request
        // goes out.
        loadFeeds(selectedTab, currentPage = 1, tabCallback);
        headerAdapter.notifyDataSetChanged();
        squareAdapter.notifyDataSetChanged();
      } else {
        deleteButton.setVisibility(View.VISIBLE);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
        int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

  };

  /**
   * Wires the nav bar, search field, ad header, list adapters and refresh handling; it runs before
   * onResume, which starts the first loads.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    configureNavBar(navigationBar);
    titleView = (TextView)navigationBar.findViewById(R.id.titleView);
    titleView.setText(R.string.submenu_square);
    navigationBar.setRightBtnText(R.string.add);
    navigationBar.getRightBtn().setVisibility(View.VISIBLE);
    navigationBar.getRightBtn().setOnClickListener(this);
    searchEdit.addTextChangedListener(searchTextWatcher);
    deleteButton.setOnClickListener(this);
    searchButton.setOnClickListener(this);


    LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    // The header is inflated without a parent and attached before the list gets its adapter below,
    // the order that ListView on older platform versions requires for header views.
    adHeader = (FrameLayout)inflater.inflate(R.layout.ad_header, null);
    //将包含有ViewPager的HeaderView加到ListView上
    pullToRefreshList.getRefreshableView().addHeaderView(adHeader);
    //建立ViewPager和它的PagerAdapter
    adPager = (ViewPager)adHeader.findViewById(R.id.pager);
    pageIndicator = (CirclePageIndicator)adHeader.findViewById(R.id.indicator);

    // The adapter keeps a reference to adItems, so adCallback's in-place edits are what it
    // displays.
    adAdapter = new AdPagerAdapter(adItems);

    adPager.setAdapter(adAdapter);

    pageIndicator.setViewPager(adPager);
    // Page changes are observed through the indicator, which relays them to onPageSelected so
    // adIndex follows manual swipes.
    pageIndicator.setOnPageChangeListener(this);

    headerAdapter = new HeaderListAdapter();
    squareAdapter = new SquareListAdapter();
    pullToRefreshList.setAdapter(headerAdapter);
    // Pull-down reloads page 1 into tabCallback, which replaces the list. Pull-up fetches the next
    // page into loadMoreCallback, which appends.
    pullToRefreshList.setOnRefreshListener(
        new PullToRefreshBase.OnRefreshListener2<za.co.immedia.pinnedheaderlistview.PinnedHeaderListView>() {
          @Override
          public void onPullDownToRefresh(
              PullToRefreshBase<za.co.immedia.pinnedheaderlistview.PinnedHeaderListView> refreshView) {

            String label =
                DateUtils.formatDateTime(getActivity(), System
                .currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_ABBREV_ALL);

            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            // totalPages is reset too, so a pull-up before the reply arrives finds no further page
            // and does not request one.
            currentPage = 1;
            totalPages = 1;
            loadFeeds(selectedTab, currentPage, tabCallback);
          }

          @Override
          public void onPullUpToRefresh(
              PullToRefreshBase<za.co.immedia.pinnedheaderlistview.PinnedHeaderListView> refreshView) {
            //加载更多时
            //首先值加1
            if (currentPage < totalPages) {
              // The counter moves up before the request; loadMoreCallback moves it back if the
              // load fails. With totalPages 3 and currentPage 2, this requests page 3 and then
              // turns off pull-up.
              currentPage += 1;
              loadFeeds(selectedTab, currentPage, loadMoreCallback);
              // Reaching the last page disables pull-up at once, without waiting for the reply.
              if (currentPage == totalPages) {
                // 就设置只能下拉
                pullToRefreshList
                .setMode(PullToRefreshBase.Mode.PULL_FROM_START);
              }
            } else {
              // 就设置只能下拉
              pullToRefreshList
              .setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
          }
        });
    // Row clicks go to onItemClick, which maps list positions to feedItems.
    pullToRefreshList.setOnItemClickListener(this);

    // Clearing focus keeps the focus listener below from popping up the tag dropdown as soon as
    // the view appears.
    searchEdit.clearFocus();

    // Backed by tagNames, so refilling that list and notifying this adapter updates the
    // suggestions.
    tagAdapter = new FilterableArrayAdapter<String>(getActivity(),
        R.layout.tags_dropdown_item_1line, tagNames);

    searchEdit.setAdapter(tagAdapter);
    searchEdit.setDropDownHeight(getActivity().getResources()
        .getDimensionPixelSize(R.dimen.ad_header_height));
    // With a threshold of one and a filter that ignores the typed text, any single character shows
    // every tag.
    searchEdit.setThreshold(1); // show the whole with one character
    searchEdit.setCompletionHint(getActivity().getResources()
        .getString(R.string.hot_tags));

    // Gaining focus opens the tag dropdown even before anything is typed.
    searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener(){

      @Override
      public void onFocusChange(View v, boolean hasFocus) {
          AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) v;
          if (hasFocus)
              autoCompleteTextView.showDropDown();

      }

    });
  }

  /**
   * Stops location updates if no good fix arrived to stop them earlier.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    locationManager.destroy();
  }

  /**
   * Left empty; location results are handled by the AMapLocation overload below.
   */
  @Override
  public void onLocationChanged(Location location) {

  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {

  }

  @Override
  public void onProviderEnabled(String provider) {

  }

  @Override
  public void onProviderDisabled(String provider) {

  }

  /**
   * Accepts a fix only when the error code is 0, stores it for nearby requests, then stops
   * updates, so currentLatLng keeps the first good position.
   */
  @Override
  public void onLocationChanged(AMapLocation location) {
    if(location != null && location.getAMapException().getErrorCode() == 0){

      currentLatLng = new LatLng(location.getLatitude(),
          location.getLongitude());
      locationManager.destroy();
    }
  }

  /**
   * Handles the nav bar's right button, the delete and search buttons, and tab clicks forwarded
   * from SquareHeaderItemHolder.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.rightBtn:

      Intent intent = new Intent(getActivity(), QuanquanActivity.class);
      // Request code 1; onActivityResult ignores the request code and reloads when the result code
      // is 200.
      startActivityForResult(intent, 1);
      getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

      break;
    case R.id.deleteKeyword:
      // Emptying the text fires searchTextWatcher, which clears the keyword and reloads the
      // current tab.
      searchEdit.setText("");
      pullToRefreshList.setAdapter(headerAdapter);
      headerAdapter.notifyDataSetChanged();
      squareAdapter.notifyDataSetChanged();
      headerAdapter.notifyDataSetChanged();
      break;
    case R.id.searchBtn:
      // The text is not trimmed here, so a keyword made only of spaces is still sent.
      String searchKeyword = searchEdit.getText().toString();

      if (!TextUtils.isEmpty(searchKeyword)) {
        // Storing the keyword makes later pull-to-refresh and load-more requests stay on search
        // results.
        searchByKeyword(currentPage = 1, searchedKeyword = searchKeyword, listCallback);
      }
      break;
    case R.id.nearby:
      // Each tab reloads only when it changes; tapping the tab already selected does nothing.
      if (selectedTab != 3) {
        selectedTab = 3;
        loadFeeds(selectedTab, currentPage = 1, tabCallback);
      }
      break;
    case R.id.recommend:
      if (selectedTab != 1) {
        selectedTab = 1;
        loadFeeds(selectedTab, currentPage = 1, tabCallback);
      }
      break;
    case R.id.latest:
      if (selectedTab != 2) {
        selectedTab = 2;
        loadFeeds(selectedTab, currentPage = 1, tabCallback);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Opens the clicked feed item in WebViewActivity with its id, title and content.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id) {

    Log.i(TAG, "onItemClick:position: " + position);
    // List positions are shifted by three before indexing feedItems: position 3 opens
    // feedItems[0], and positions below 3 or past the end are ignored.
    int dataPosition = position - 3;
    if (dataPosition >= 0 && dataPosition < feedItems.size()) {
      Intent intent = new Intent(getActivity(), WebViewActivity.class);
      LinkedTreeMap item = feedItems.get(dataPosition);
      // The id arrives from Gson as a Double, so it is parsed through its string form and cut to
      // long (e.g. 42.0 becomes 42).
      intent.putExtra("id", Double.valueOf(item.get("id").toString()).longValue());
      intent.putExtra("title", item.get("title").toString());
      intent.putExtra("desc", item.get("content").toString());
      startActivity(intent);
    }
  }

  @Override
  public void configureNavBar(NavigationBar navigationBar) {
    super.configureNavBar(navigationBar);
  }

  /**
   * A result code of 200 from the launched activity reloads page 1 of the current tab; other codes
   * change nothing.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    switch (resultCode) {
    case 200:

      loadFeeds(selectedTab, currentPage = 1, tabCallback);
      break;
    default:
      break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }


  /**
   * Handles search replies: it shows a loading overlay, replaces feedItems and switches the list
   * to squareAdapter so results show without the tab row.
   */
  final com.loopj.android.http.JsonHttpResponseHandler listCallback = new JsonResponseHandler() {

    @Override
    public void onStart() {
      // The reply can arrive after the fragment has left its activity, so the overlay is shown
      // only while one is attached.
      if (getActivity() != null) {
        ((SlidingMenuActivity)getActivity()).showLoading(getResources()
            .getString(R.string.loading));
      }
    }

    @Override
    public void onFinish() {
      SlidingMenuActivity activity = (SlidingMenuActivity)getActivity();
      if (activity != null) {
        activity.dismissLoading();
      }
    }

    @Override
    public void onSuccess(JSONObject response) {
      super.onSuccess(response);
      if (200 == response.optInt("ret")) {
        feedItems.clear();
        JSONObject data = response.optJSONObject("data");

        if (data != null) {
          totalPages = data.optInt("totalPages");
          // Pull-up stays enabled only while pages remain: totalPages 4 with currentPage 1 gives
          // BOTH, while totalPages 1 or a missing value (0) gives pull-down only.
          if (totalPages > 1 && currentPage < totalPages) {
            pullToRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
          } else {
            pullToRefreshList
                .setMode(PullToRefreshBase.Mode.PULL_FROM_START);
          }
          JSONArray array = data.optJSONArray("maopaos");
          Gson gson = new Gson();
          Type type = new TypeToken<List<LinkedTreeMap>>(){}.getType();
          feedItems.addAll((List<LinkedTreeMap>)gson.fromJson(array.toString(), type));
        }
        // Setting the adapter on every success is what moves the list from the tab view into
        // search mode.
        pullToRefreshList.setAdapter(squareAdapter);
        headerAdapter.notifyDataSetChanged();
        squareAdapter.notifyDataSetChanged();
      } else {
        feedItems.clear();
        squareAdapter.notifyDataSetChanged();
      }
    }
  };

  /**
   * Handles tab loads and pull-down refreshes: it replaces feedItems and keeps whichever adapter
   * the list already has.
   */
  final com.loopj.android.http.JsonHttpResponseHandler tabCallback = new JsonResponseHandler() {

    @Override
    public void onStart() {
      if (getActivity() != null) {
        ((SlidingMenuActivity)getActivity()).showLoading(getResources()
            .getString(R.string.loading));
      }
    }

    @Override
    public void onFinish() {
      SlidingMenuActivity activity = (SlidingMenuActivity)getActivity();
      if (activity != null) {
        activity.dismissLoading();
      }
      // Ends the pull-to-refresh spinner whether the request succeeded or failed.
      pullToRefreshList.onRefreshComplete();
    }

    @Override
    public void onSuccess(JSONObject response) {
      super.onSuccess(response);
      if (200 == response.optInt("ret")) {
        feedItems.clear();
        JSONObject data = response.optJSONObject("data");

        if (data != null) {
          totalPages = data.optInt("totalPages");
          if (totalPages > 1 && currentPage < totalPages) {
            pullToRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
          } else {
            pullToRefreshList
                .setMode(PullToRefreshBase.Mode.PULL_FROM_START);
          }
          JSONArray array = data.optJSONArray("maopaos");
          Gson gson = new Gson();
          Type type = new TypeToken<List<LinkedTreeMap>>(){}.getType();
          feedItems.addAll((List<LinkedTreeMap>)gson.fromJson(array.toString(), type));
        }

        headerAdapter.notifyDataSetChanged();
        squareAdapter.notifyDataSetChanged();
      } else {
        // On a non-200 ret the feed is emptied rather than left showing the previous tab's items.
        feedItems.clear();
        headerAdapter.notifyDataSetChanged();
      }
    }

  };

  /**
   * Rebuilds tagNames from data.tags on ret 200 and empties it on any other ret.
   */
  final com.loopj.android.http.JsonHttpResponseHandler tagsCallback = new JsonResponseHandler() {

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onSuccess(JSONObject response) {
      super.onSuccess(response);
      if (200 == response.optInt("ret")) {
        tagNames.clear();
        JSONObject data = response.optJSONObject("data");
        if (data != null) {
          JSONArray array = data.optJSONArray("tags");

          for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            // optString returns an empty string when "tag" is absent, so such entries show up as
            // blank suggestions.
            tagNames.add(obj.optString("tag"));
          }
        }

        tagAdapter.notifyDataSetChanged();
      } else {
        tagNames.clear();
        tagAdapter.notifyDataSetChanged();
      }
    }
  };

  /**
   * Handles load-more replies: items are appended to feedItems instead of replacing them, and
   * paging is rolled back if the load does not succeed.
   */
  final com.loopj.android.http.JsonHttpResponseHandler loadMoreCallback = new JsonResponseHandler() {

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
      pullToRefreshList.onRefreshComplete();
    }

    @Override
    public void onSuccess(JSONObject response) {
      super.onSuccess(response);
      if (200 == response.optInt("ret")) {

        JSONObject data = response.optJSONObject("data");

        // The new totalPages from the server can re-enable pull-up even after the refresh listener
        // turned it off.
        totalPages = data.optInt("totalPages");
        if (totalPages > 1 && currentPage < totalPages) {
          pullToRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
        } else {
          pullToRefreshList
              .setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
        JSONArray array = data.optJSONArray("maopaos");
        Gson gson = new Gson();
        Type type = new TypeToken<List<LinkedTreeMap>>(){}.getType();
        feedItems.addAll((List<LinkedTreeMap>)gson.fromJson(array.toString(), type));
        headerAdapter.notifyDataSetChanged();
        squareAdapter.notifyDataSetChanged();
      } else {
        // A non-200 reply undoes the increment made before the request and re-enables pull-up so
        // the same page can be retried.
        currentPage--;
        pullToRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
      }
    }

    @Override
    public void onFailure(Throwable error, String content) {
      currentPage--;
      pullToRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
    }
  };

  /**
   * Shows feedItems as a single section whose pinned header is the tab row.
   */
  class HeaderListAdapter extends za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter {

    @Override
    public Object getItem(int group, int position) {
      // Only section 0 holds data; any other section yields null.
      return (feedItems == null || group != 0) ? null : feedItems
          .get(position);
    }

    @Override
    public long getItemId(int group, int position) {
      // Rows have no stable ids; nothing here looks items up by id.
      return 0;
    }

    @Override
    public int getSectionCount() {
      // 设置一级项数目
      return 1;
    }

    @Override
    public int getCountForSection(int groupPosition) {
      // 设置当前一级项的二级项数目
      return feedItems == null ? 0 : feedItems.size();
    }

    /**
     * Reuses a recycled row and its holder when one is given, inflating only when convertView is
     * null.
     */
    @Override
    public View getItemView(int group, int position, View convertView,
        ViewGroup parent) {
      SquareItemHolder holder = null;

      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater)parent.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView =
            inflater.inflate(R.layout.ylq_square_list_item, null);
        holder = new SquareItemHolder(convertView);
        convertView.setTag(holder);
      } else {
        holder = (SquareItemHolder)convertView.getTag();
      }

      holder.bind(parent.getContext(), getItem(group, position));
      return convertView;
    }

    /**
     * The holder is re-selected from selectedTab on every call, so a recycled header always shows
     * the current tab.
     */
    @Override
    public View getSectionHeaderView(int group, View convertView, ViewGroup parent) {
      View view = null;
      SquareHeaderItemHolder holder = null;
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater)parent.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.ylq_square_header_item, null);
        holder = new SquareHeaderItemHolder(view);
        // The holder is also the click listener of the header's root view, where the default
        // branch in its onClick catches clicks outside the three tabs.
        view.setOnClickListener(holder);
        view.setTag(holder);
      } else {
        view = convertView;
        holder = (SquareHeaderItemHolder)view.getTag();
      }
      holder.selectTab(selectedTab);
      return view;
    }

    /**
     * Holds the three tab views of the pinned header and forwards their clicks to the fragment.
     */
    class SquareHeaderItemHolder implements View.OnClickListener {

      TextView recommendTab;
      TextView latestTab;
      TextView nearbyTab;

      /**
       * 构造方法.
       *
       * @param view View
       */
      SquareHeaderItemHolder(View view) {

        recommendTab = (TextView)view.findViewById(R.id.recommend);
        latestTab = (TextView)view.findViewById(R.id.latest);
        nearbyTab = (TextView)view.findViewById(R.id.nearby);
        // Starts with recommend highlighted to match selectedTab's default of 1.
        recommendTab.setSelected(true);
        recommendTab.setOnClickListener(this);
        latestTab.setOnClickListener(this);
        nearbyTab.setOnClickListener(this);
      }
      /**
       * Codes 1 to 3 highlight exactly one tab; any other value leaves the highlight unchanged.
       */
      public void selectTab(int tabPosition) {
        switch (tabPosition) {
        case 1:
          recommendTab.setSelected(true);
          latestTab.setSelected(false);
          nearbyTab.setSelected(false);
          break;
        case 2:
          recommendTab.setSelected(false);
          latestTab.setSelected(true);
          nearbyTab.setSelected(false);
          break;
        case 3:
          recommendTab.setSelected(false);
          latestTab.setSelected(false);
          nearbyTab.setSelected(true);
          break;
        default:
          break;
        }
      }
      /**
       * Highlights the tab at once, then passes the view to the fragment's onClick, whose cases
       * share these ids and switch selectedTab and reload.
       */
      @Override
      public void onClick(View v) {
        switch (v.getId()) {

        case R.id.recommend:
          selectTab(1);
          break;
        case R.id.latest:
          selectTab(2);
          break;
        case R.id.nearby:
          selectTab(3);
          break;
        default:
          Log.d(TAG, "v.getId()" + v.getId());
          break;
        }
        SquareFragment.this.onClick(v);
      }

    }
  }

  /**
   * Shows the same rows as HeaderListAdapter but with a blank header, used while search results
   * are on screen.
   */
  class SquareListAdapter extends za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter {

    @Override
    public Object getItem(int group, int position) {
      // Ignores the section index because there is a single section.
      return feedItems == null ? null : feedItems.get(position);
    }

    @Override
    public long getItemId(int group, int position) {
      return 0;
    }

    @Override
    public int getSectionCount() {
      // 设置一级项数目
      return 1;
    }

    @Override
    public int getCountForSection(int groupPosition) {
      // 设置当前一级项的二级项数目
      return feedItems == null ? 0 : feedItems.size();
    }

    @Override
    public View getItemView(int group, int position, View convertView,
        ViewGroup parent) {
      SquareItemHolder holder = null;

      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater)parent.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView =
            inflater.inflate(R.layout.ylq_square_list_item, null);
        holder = new SquareItemHolder(convertView);
        convertView.setTag(holder);
      } else {
        holder = (SquareItemHolder)convertView.getTag();
      }

      holder.bind(parent.getContext(), getItem(group, position));
      return convertView;
    }

    @Override
    public View getSectionHeaderView(int group, View convertView, ViewGroup parent) {
      // A fresh empty view is returned on every call, so the pinned header area shows nothing.
      return new View(parent.getContext());
    }
  }


  private boolean isLoading = false;

  /**
   * Caches a row's views so binding a recycled row needs no view lookups.
   */
  class SquareItemHolder  {

    ImageView thumbnail;
    TextView titleText;
    TextView addressText;
    CircleImageView avatarView;
    TextView nickName, postTime, distanceText, commentCount, likeCount, pvCount;

    /**
     * 构造方法.
     *
     * @param view View
     */
    SquareItemHolder(View view) {
      thumbnail = (ImageView)view.findViewById(R.id.iv);
      titleText = (TextView)view.findViewById(R.id.title);
      addressText = (TextView)view.findViewById(R.id.address);

      avatarView = (CircleImageView)view.findViewById(R.id.avatar);
      nickName = (TextView)view.findViewById(R.id.nick_name);
      postTime = (TextView)view.findViewById(R.id.post_time);
      distanceText = (TextView)view.findViewById(R.id.distance_info);
      commentCount = (TextView)view.findViewById(R.id.comment_count);
      likeCount = (TextView)view.findViewById(R.id.like_count);
      pvCount = (TextView)view.findViewById(R.id.pv_count);
    }


    /**
     * Binds the data to the views within this Custom ViewHolder.
     */
    public void bind(Context context, Object item) {
      // Items are Gson maps, so numeric fields such as timestamps and distances come back as
      // Double.
      LinkedTreeMap feedItem = (LinkedTreeMap)item;


      // Glide shows the loading drawable until the remote image is ready, then cross-fades to it.
      Glide.with(context).load(feedItem.get("thumbnail"))
          .placeholder(R.drawable.loading).crossFade()
          .into(thumbnail);


      Glide.with(context).load(feedItem.get("avatar"))
          .placeholder(R.drawable.loading).crossFade()
          .into(avatarView);

      titleText.setText(feedItem.get("title").toString());
      addressText.setText(feedItem.get("address").toString());
      nickName.setText(feedItem.get("nick").toString());
      // The timestamp is in seconds; when it is missing, the post time text is not updated.
      Double createTime = (Double)feedItem.get("create_timestamp");
      if (createTime != null) {
        setPostTime(createTime.longValue());
      }

      Double distance = (Double)feedItem.get("distance");
      // The distance is truncated to a whole number before CommonUtils formats it.
      distanceText.setText(CommonUtils.formatDistance(distance.longValue()));
      commentCount.setText(feedItem.get("reply_count").toString());
      likeCount.setText(feedItem.get("praise").toString());
      pvCount.setText(feedItem.get("click").toString());

    }

    /**
     * Turns seconds into milliseconds (e.g. 1,500 s becomes 1,500,000 ms) and shows time relative
     * to now; zero or negative input clears the text.
     */
    private void setPostTime(long postTime) {
      if (postTime > 0) {
        Timestamp timestamp = new Timestamp(postTime * 1000);
        Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());

        Date date = new Date(timestamp.getTime());
        Date currentTime = new Date(currentTimestamp.getTime());
        this.postTime.setText(AppUtils.formatRelativeTime(date, currentTime));
      } else {
        this.postTime.setText("");
      }
    }

  }


  /**
   * Index of the ad on screen, moved by adSwitcher and by onPageSelected; the ad click handler
   * uses it to pick the URL.
   */
  private int adIndex = 0;

  /**
   * Bound to the looper of the thread that constructs the fragment, and used only to schedule
   * adSwitcher.
   */
  private Handler handler = new Handler();

  /**
   * Moves to the next ad and reschedules itself, so ads rotate every six seconds until
   * stopAdSwitch. With three ads, index 2 goes to 3, wraps to 0 and shows the first ad.
   */
  Runnable adSwitcher = new Runnable(){
    @Override
    public void run() {
      if (adItems == null || adItems.size() == 0) {
        return;
      }
      adIndex += 1;
      if (adItems.size() < 0 || adIndex >= adItems.size()) {
        adIndex = 0;
      }
      adPager.setCurrentItem(adIndex, true);
      Log.d(TAG, "switch ad running");
      startAdSwitch();
    }
  };



  /**
   * Builds one page per ad map, loading its "pic" image; a click on any page opens the ad at
   * adIndex.
   */
  class AdPagerAdapter extends PagerAdapter implements View.OnClickListener {
    List<LinkedTreeMap> items;

    public AdPagerAdapter(List<LinkedTreeMap> items) {

      this.items = items;
    }

    @Override
    public void finishUpdate(ViewGroup container) {

      // Each pager update restarts the six-second countdown, so a manual swipe delays the next
      // automatic switch.
      startAdSwitch();

    }

    @Override
    public int getCount() {

      return items == null ? 0 : items.size();
    }

    /**
     * Inflates a fresh page, adds it to the container itself and returns the view as its own key,
     * which isViewFromObject relies on.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

      LayoutInflater inflater = (LayoutInflater)container.getContext()
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(
          R.layout.ad_image_item, null);
      ImageView imageView = (ImageView)view.findViewById(R.id.iv);
      imageView.setOnClickListener(this);
      Glide.with(container.getContext()).load(items
          .get(position).get("pic").toString())
          .crossFade().placeholder(R.drawable.ic_loading_white)
          .into(imageView);

      container.addView(view);

      return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    @Override
    public int getItemPosition(Object object) {

      // Reporting every page as gone makes the pager rebuild all pages on notifyDataSetChanged, so
      // a new ad list shows right away.
      return POSITION_NONE;
    }

    /**
     * Stops rotation and opens the URL of the ad at adIndex, with HTML entities decoded; an empty
     * URL opens nothing. Rotation resumes at the next finishUpdate or onResume.
     */
    @Override
    public void onClick(View view) {

      stopAdSwitch();

      Log.d(TAG, "current page: " + adIndex);
      Intent intent = new Intent(getActivity(), WebViewActivity.class);

      String url = Html.fromHtml(adItems.get(adIndex)
        .get("url").toString()).toString();
      Log.d(TAG, "ad url, loadUrl:" + url);
      if (!TextUtils.isEmpty(url)) {
        intent.putExtra("loadUrl", url);
        startActivity(intent);
      }
    }
  }

  /**
   * Clears any pending switch; onPause and ad clicks use this.
   */
  private void stopAdSwitch() {
    handler.removeCallbacks(adSwitcher);
  }
  /**
   * Removing before posting keeps at most one switch pending, however often this is called.
   */
  private void startAdSwitch() {
    handler.removeCallbacks(adSwitcher);
    handler.postDelayed(adSwitcher, 6000);
  }
  /**
   * Set in onViewCreated and notified by tagsCallback.
   */
  ArrayAdapter<String> tagAdapter;

  /**
   * Its filter ignores the typed text and returns the whole list, so the dropdown shows every tag
   * whatever was entered.
   */
  public class FilterableArrayAdapter<T> extends ArrayAdapter implements
      Filterable {

    List<T> items;

    public FilterableArrayAdapter(Context context, int resource,
        List<T> objects) {
      super(context, resource, objects);
      items = objects;
    }

    @Override
    public Filter getFilter() {
      return new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
          // constraint is the input string of user
          FilterResults results = new FilterResults();
          results.values = items;
          results.count = items.size();

          return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
            FilterResults results) {
          // A non-empty list refreshes the dropdown; an empty one marks the data invalid.
          if (results.count > 0) {
            notifyDataSetChanged();
          } else {
            // no result
            notifyDataSetInvalidated();
          }
        }
      };
    }
  }

  /**
   * Each time the screen returns, it reloads ads, page 1 of the current tab (or of the active
   * search) and tags, and restarts ad rotation.
   */
  @Override
  public void onResume() {
    super.onResume();

    loadAds();

    loadFeeds(selectedTab, currentPage = 1, tabCallback);
    loadTags();

    startAdSwitch();
  }

  /**
   * Stops rotation so the runnable does not keep firing while the fragment is paused.
   */
  @Override
  public void onPause() {

    Log.d(TAG, "onPause");
    stopAdSwitch();

    super.onPause();
  }

  @Override
  public void onPageScrolled(int position, float positionOffset,
      int positionOffsetPixels) {

  }

  /**
   * Keeps adIndex in step with the page shown, so both automatic switching and ad clicks use the
   * right ad.
   */
  @Override
  public void onPageSelected(int position) {
    adIndex = position;
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }





}
