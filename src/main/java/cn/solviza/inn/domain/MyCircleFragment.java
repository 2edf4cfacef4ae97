/*
 * Lists the signed-in user's own posts from the gateway command ylq.getMyMaopaos, split into two
 * tabs sent as status 0 and 1, with pull-down refresh, pull-up paging and long-press delete.
 * refreshHandler replaces the list with page 1, loadMoreHandler appends the next page, and
 * deleteHandler removes one row; all three work on the shared quanquans list the adapter displays.
 * currentPage and totalPages decide whether pulling from the end is allowed, and selectedPosition
 * carries the long-pressed row from the item listener through the context menu and dialog to the
 * delete reply. The list reloads page 1 on every resume, on a tab switch and when a launched
 * screen returns result code 200.
 */
package cn.solviza.inn.domain;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.adapter.QuanquanAdapter;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.MainFragment;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.common.SlidingMenuActivity;
import cn.solviza.inn.model.Quanquan;
import cn.solviza.inn.http.JsonResponseHandler;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class MyCircleFragment extends MainFragment implements OnItemClickListener,
OnItemLongClickListener {
    private static final String TAG = MyCircleFragment.class.getSimpleName();
    /**
     * Cached activity used for requests, dialogs, toasts and the transition cast; set in onCreate
     * before any of those run.
     */
    private Context context;

    @InjectView(R.id.navigation_bar) NavigationBar navigationBar;
    @InjectView(R.id.pull_to_refresh_view) PullToRefreshListView listView;
    @InjectView(R.id.nav_top_left) TextView topLeftText;
    @InjectView(R.id.nav_top_right) TextView topRightText;
    private TextView titleView;

    private QuanquanAdapter adapter;
    /**
     * 0 selects the left tab and 1 the right one; it is sent as the status parameter.
     */
    private int tabIndex = 0;
    private List<Quanquan>quanquans = new ArrayList<Quanquan>();

    /**
     * Paging state: currentPage is the last page requested and totalPages the count last reported
     * by the server; pull-up paging only proceeds while currentPage < totalPages.
     */
    private int totalPages = 1;
    private int currentPage = 1;
    /**
     * Index into quanquans of the row last long-pressed, or -1 when none; the delete reply removes
     * this index.
     */
    private int selectedPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        configureNavBar(navigationBar);
        titleView = navigationBar.getTitleView();
        titleView.setText(R.string.submenu_my_circle);

        adapter = new QuanquanAdapter(getActivity(), quanquans);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Resets paging before reloading page 1, so a stale totalPages from an earlier
                // load cannot enable paging until the server reports a new count.
                currentPage = 1;
                totalPages = 1;
                loadMaopaos(1, tabIndex, refreshHandler);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The counter moves forward before the request and loadMoreHandler moves it back
                // on failure. Example: totalPages 3, currentPage 2 becomes 3, page 3 is requested
                // and pulling from the end is turned off since no page follows.
                if (currentPage < totalPages) {
                    currentPage ++;

                    loadMaopaos(currentPage, tabIndex, loadMoreHandler);

                    if (currentPage == totalPages) {
                        listView.setMode(Mode.PULL_FROM_START);
                    }
                } else {
                    // Nothing left to load, so only pull-down stays enabled.
                    listView.setMode(Mode.PULL_FROM_START);
                }
            }
        });

        listView.setOnItemClickListener(this);
        // The long-click listener goes on the inner ListView so selectedPosition is set before the
        // context menu registered below opens.
        listView.getRefreshableView().setOnItemLongClickListener(this);
        registerForContextMenu(listView);

        navigationBar.setRightBtnText(R.string.add);
        navigationBar.getRightBtn().setVisibility(View.VISIBLE);
        navigationBar.getRightBtn().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, QuanquanActivity.class);
                // Request code 1 with no extra; onActivityResult reloads when the screen finishes
                // with result 200.
                startActivityForResult(intent, 1);
                ((FragmentActivity)context).overridePendingTransition(R.anim.slide_left_in,
                        R.anim.slide_left_out);
            }
        });

        // Highlights the button of the current tab; the click handlers below repeat this same
        // styling when switching.
        if (tabIndex == 0) {
            topLeftText.setBackgroundResource(R.drawable.top_bar_left_btn_s);
            topRightText.setBackgroundResource(R.drawable.top_bar_right_btn_n);
            topLeftText.setTextColor(getResources().getColor(R.color.text_selected_black));
            topRightText.setTextColor(getResources().getColor(R.color.text_normal));
        } else {
            topLeftText.setBackgroundResource(R.drawable.top_bar_left_btn_n);
            topRightText.setBackgroundResource(R.drawable.top_bar_right_btn_s);
            topLeftText.setTextColor(getResources().getColor(R.color.text_normal));
            topRightText.setTextColor(getResources().getColor(R.color.text_selected_black));
        }

        topLeftText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when the left tab is already active; otherwise switches and reloads
                // page 1 of status 0. totalPages is not reset here; the refresh reply overwrites
                // it.
                if (tabIndex == 1) {
                    topLeftText.setBackgroundResource(R.drawable.top_bar_left_btn_s);
                    topRightText.setBackgroundResource(R.drawable.top_bar_right_btn_n);
                    topLeftText.setTextColor(getResources().getColor(R.color.text_selected_black));
                    topRightText.setTextColor(getResources().getColor(R.color.text_normal));
                    tabIndex = 0;
                    loadMaopaos(currentPage = 1, tabIndex, refreshHandler);
                }
            }
        });
        topRightText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the left tab handler, switching to status 1.
                if (tabIndex == 0) {
                    topLeftText.setBackgroundResource(R.drawable.top_bar_left_btn_n);
                    topRightText.setBackgroundResource(R.drawable.top_bar_right_btn_s);
                    topLeftText.setTextColor(getResources().getColor(R.color.text_normal));
                    topRightText.setTextColor(getResources().getColor(R.color.text_selected_black));
                    tabIndex = 1;
                    loadMaopaos(currentPage = 1, tabIndex, refreshHandler);
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_ylq_fragment, container, false);
        applyBackground(view);

        return view;
    }

    /**
     * Appends the page requested by pull-up. One instance is shared by every load-more request, so
     * its callbacks use the fields as they are when the reply arrives.
     */
    com.loopj.android.http.JsonHttpResponseHandler loadMoreHandler = new JsonResponseHandler() {

        @Override
        public void onStart() {

        }

        @Override
        public void onFinish() {
            // Ends the pull indicator whether the request succeeded or not.
            listView.onRefreshComplete();
        }

        @Override
        public void onSuccess(JSONObject obj) {
            super.onSuccess(obj);
            if (200 == obj.optInt("ret")) {
                JSONObject data = obj.optJSONObject("data");
                totalPages = data.optInt("totalPages");
                // Pulling from the end stays on only while pages remain, e.g. totalPages 4 with
                // currentPage 2 gives BOTH, currentPage 4 gives PULL_FROM_START.
                if (totalPages > 1 && currentPage < totalPages) {
                    listView.setMode(Mode.BOTH);
                } else {
                    listView.setMode(Mode.PULL_FROM_START);
                }
                JSONArray array = data.optJSONArray("maopaos");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        if (object != null) {
                            Quanquan item = Quanquan.fromJson(object);
                            quanquans.add(item);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            } else {
                // A reply other than 200 undoes the page increment made in onPullUpToRefresh and
                // re-enables pulling from the end so the same page can be retried.
                currentPage--;
                listView.setMode(Mode.BOTH);
            }
        };

        @Override
        public void onFailure(Throwable error, String content) {
            currentPage--;
            listView.setMode(Mode.BOTH);
        }
    };

    /**
     * Loads page 1 and replaces the whole list, showing the activity's loading indicator around
     * the request and skipping it when the fragment has no activity.
     */
    com.loopj.android.http.JsonHttpResponseHandler refreshHandler = new JsonResponseHandler() {
        @Override
        public void onStart() {
            // The host must be a SlidingMenuActivity or this cast throws.
            SlidingMenuActivity activity = (SlidingMenuActivity)getActivity();
            if (activity != null) {
                activity.showLoading(getResources().getString(R.string.loading));
            }

        }

        @Override
        public void onFinish() {
            SlidingMenuActivity activity = (SlidingMenuActivity)getActivity();
            if (activity != null) {
                activity.dismissLoading();
            }
            listView.onRefreshComplete();
        }

        @Override
        public void onSuccess(JSONObject obj) {
            super.onSuccess(obj);

            if (200 == obj.optInt("ret")) {
                // The list is cleared on any 200 reply, even one with no data object, which leaves
                // it empty.
                quanquans.clear();
                JSONObject data = obj.optJSONObject("data");
                if (data != null) {
                    totalPages = data.optInt("totalPages");
                    if (totalPages > 1 && currentPage < totalPages) {
                        listView.setMode(Mode.BOTH);
                    } else {
                        listView.setMode(Mode.PULL_FROM_START);
                    }
                    JSONArray array = data.optJSONArray("maopaos");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.optJSONObject(i);
                            if (object != null) {
                                Quanquan item = Quanquan.fromJson(object);
                                quanquans.add(item);
                            }
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            } else {
                // A non-200 reply also empties the list instead of keeping the previous rows.
                quanquans.clear();
                adapter.notifyDataSetChanged();
            }
        };
    };

    /**
     * Posts one page request. A pageNum of 0 or less omits the page parameter. The tabIndex
     * parameter, not the field, becomes the status value, and the handler passed decides whether
     * the reply replaces or extends the list.
     */
    void loadMaopaos(int pageNum, int tabIndex, com.loopj.android.http.JsonHttpResponseHandler handler) {
        ServerApi.setSecure(context, true);

        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

        params.put("cmd", "ylq.getMyMaopaos");
        if (pageNum > 0) {
            params.put("page", String.valueOf(pageNum));
        }
        params.put("status", String.valueOf(tabIndex));

        ServerApi.postToGateway(context, params, handler);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Every resume reloads page 1 of the current tab, which also refreshes the list after
        // returning from QuanquanActivity; currentPage is reset in the same expression before the
        // call.
        loadMaopaos(currentPage = 1, tabIndex, refreshHandler);
        super.onResume();
    }

    @Override
    public void onPause() {
        ServerApi.setSecure(context, true);
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The pull-to-refresh list reports positions one higher than the data index, so row
        // position 1 is quanquans.get(0).
        Quanquan quanquan = quanquans.get(position-1);
        Log.d(TAG, "onItemClick: quanquan: "+quanquan.toString());

        Intent intent = new Intent(getActivity(), QuanquanActivity.class);
        intent.putExtra("quanquan", quanquan);
        startActivityForResult(intent, 1);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        Log.d(TAG, "onItemLongClick at position: "+position+" id: "+id);
        selectedPosition = position-1;
        // Returning false leaves the long press unconsumed so the registered context menu still
        // opens.
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item id 0 is the only menu entry and is matched in onContextItemSelected.
        menu.add(0, 0, 0, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            Log.d(TAG, "onItemLongClick at position: "+selectedPosition);
            // Uses the index saved by onItemLongClick, since the menu item carries no position
            // here.
            showDeleteDialog(selectedPosition);
        }
        return super.onContextItemSelected(item);
    }

    void showDeleteDialog(final int position) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.confirm_delete_maopao).setPositiveButton(R.string.delete_maopao,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The id is read when the user confirms, from the list as it is then; the
                        // delete reply later removes selectedPosition rather than this position.
                        long id = quanquans.get(position).id;
                        Log.d(TAG, "deleteMaopao at position: "+position+" id: "+id);

                        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

                        params.put("cmd", "ylq.deleteMaopao");
                        params.put("id", String.valueOf(id));

                        ServerApi.postToGateway(context, params, deleteHandler);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        b.create().show();
    }

    com.loopj.android.http.JsonHttpResponseHandler deleteHandler = new JsonResponseHandler() {
        @Override
        public void onStart() {

        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onSuccess(JSONObject obj) {
            super.onSuccess(obj);
            // ret is compared as a string here, unlike the list handlers, which read it as an int.
            String ret = obj.optString("ret");
            JSONObject data = obj.optJSONObject("data");
            if ("200".equals(ret)) {
                // code=1
                int valid = data.optInt("code");
                // Code 1 means deleted: the row at selectedPosition is removed and the selection
                // cleared; any other code shows the server's msg after the failure text.
                if (valid == 1) {
                    Toast.makeText(context, R.string.operation_success, Toast.LENGTH_SHORT).show();
                    quanquans.remove(selectedPosition);
                    selectedPosition = -1;
                    adapter.notifyDataSetChanged();

                } else {
                    String desc= data.optString("msg");
                    String msg =  getResources().getString(R.string.operation_failed) + ","+desc;
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            } else {
                // For a non-200 reply the detail comes from data.value, or is empty when data is
                // absent, giving the failure text followed by a bare comma.
                String desc= data == null ? "" : data.optString("value");
                String msg =  getResources().getString(R.string.operation_failed) + ","+desc;
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 200 triggers the extra page-1 reload; the request code is not checked,
        // so both the add and the edit launch qualify.
        if (resultCode == 200) {
            loadMaopaos(1, tabIndex, refreshHandler);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
