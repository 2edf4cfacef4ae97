/*
 * Lets the user mark tags from a paged server list and hands the whole list back to the caller. A
 * single tags list is shared by the activity, its TagAdapter and both response handlers:
 * loadMoreHandler appends pages, refreshHandler clears and refills, and row taps flip each tag's
 * selected flag between 0 and 1. currentPage and totalPages decide the pull-to-refresh mode, so
 * pull-up is offered only while pages remain. On OK, any typed keyword is appended as an
 * already-selected tag, and the list goes back in the result Intent under "tags".
 */
package cn.solviza.inn.domain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.solviza.inn.R;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.QuanquanTag;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ChooseTags extends BaseActivity implements
		View.OnClickListener ,AdapterView.OnItemClickListener {

	private static final String TAG = ChooseTags.class.getSimpleName();

	@InjectView(R.id.navigation_bar)
    NavigationBar navigationBar;
    @InjectView(R.id.edit)
    EditText searchEdit;

    @InjectView(R.id.list)
    PullToRefreshListView listView;

    @InjectView(R.id.ok)
    Button okButton;

    @InjectView(R.id.deleteKeyword)
    ImageView clearButton;

    /**
     * Built in onCreate over the same list object as tags, so any change to tags shows once
     * notifyDataSetChanged is called.
     */
    TagAdapter adapter;

    /**
     * Holds an ArrayList instance; returnSelectedTags casts it to ArrayList, which holds only
     * while this field keeps an ArrayList.
     */
    List<QuanquanTag> tags = new ArrayList<>();

    /**
     * Paging state: currentPage is the last page requested and totalPages comes from
     * data.totalPages of the last successful response; a pull-down resets both to 1.
     */
    private int totalPages = 1;
    private int currentPage = 1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_tags);
        setBackground(findViewById(R.id.mainContent));
        navigationBar.getTitleView().setText(R.string.edit_tags);
		navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
		navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
        navigationBar.getLeftBtn().setOnClickListener(this);
        adapter = new TagAdapter(this, tags);
		okButton.setOnClickListener(this);

        // The check icon shown on each row comes from the tag's selected field through the
        // adapter.
        listView.getRefreshableView()
                .setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        // The first load passes page 0, so no page parameter is sent, and it uses loadMoreHandler,
        // which appends to the empty list without a loading dialog.
        loadTags(0, loadMoreHandler);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(ChooseTags.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // A pull-down restarts paging; refreshHandler clears tags before adding page 1, so
                // earlier pages and the selections made on them are replaced.
                currentPage = 1;
                totalPages = 1;
                loadTags(1, refreshHandler);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Requests the next page only while one remains. Example: with totalPages 3 and
                // currentPage 2, currentPage becomes 3, page 3 is requested and pull-up is
                // switched off at once, since there is no page 4; otherwise pull-up is just
                // switched off.
                if (currentPage < totalPages) {
                    currentPage++;
                    loadTags(currentPage, loadMoreHandler);
                    if (currentPage == totalPages) {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                } else {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }

            }
        });

        searchEdit.addTextChangedListener(searchWatcher);
        clearButton.setOnClickListener(this);
	}

    /**
     * Calls ServerApi.setSecure(this, true) and then posts the ylq.getTags command. A page of 0 or
     * less leaves out the page parameter, which the initial load relies on. The handler passed in
     * decides whether results are appended or replace the list.
     */
    void loadTags(int page, com.loopj.android.http.JsonHttpResponseHandler handler) {
        ServerApi.setSecure(this, true);
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("cmd", "ylq.getTags");
        if (page > 0) {
            params.put("page", String.valueOf(page));
        }
        ServerApi.postToGateway(ChooseTags.this, params, handler);
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ok:
			returnSelectedTags();
			break;
        // The back button leaves through closeActivity without a setResult call in this class.
        case R.id.leftBtn:
            closeActivity();
            break;
        // Clearing the text fires searchWatcher, which hides the clear button again.
        case R.id.deleteKeyword:
            searchEdit.setText("");
            break;
		default:
			break;
		}
	}

	/**
	 * Returns every loaded tag, selected or not, so the caller must check each tag's selected
	 * field. The keyword is tested with TextUtils.isEmpty and is not trimmed, so whitespace-only
	 * text also becomes a tag with selected 1.
	 */
	void returnSelectedTags() {
		Intent intent = new Intent();
        Bundle bundle = new Bundle();
        String searchKeyword = searchEdit.getText().toString();
        if (!TextUtils.isEmpty(searchKeyword)) {
            QuanquanTag newTag = new QuanquanTag();
            newTag.tag = searchKeyword;
            newTag.selected = 1;
            tags.add(newTag);
        }
        // putParcelableArrayList needs an ArrayList of Parcelable items, so this line depends on
        // tags being an ArrayList and QuanquanTag being Parcelable.
        bundle.putParcelableArrayList("tags", (ArrayList<QuanquanTag>) tags);
        intent.putExtras(bundle);

		this.setResult(RESULT_OK, intent);

		finish();
	}

    /**
     * Renders each tag as a label plus a check icon. It keeps the list reference it was given and
     * never copies the data.
     */
    class TagAdapter extends BaseAdapter {

        private Context context;

        private List<QuanquanTag> tags;

        public TagAdapter(Context ctx, List<QuanquanTag> tags) {
            this.context = ctx;
            this.tags = tags;
        }

        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public Object getItem(int position) {
            return tags.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so an id does not stay with a tag when the list is cleared
            // or refilled.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered. A recycled row reuses the
            // ViewHolder stored in its tag, so findViewById runs once per row view.
            if (convertView == null) {
                convertView = ((Activity) context)
                        .getLayoutInflater()
                        .inflate(R.layout.multiple_selection_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            QuanquanTag tag = (QuanquanTag) getItem(position);
            holder.bind(tag);
            return convertView;
        }

        class ViewHolder {
            private TextView label;
            private ImageView icon;

            public ViewHolder(View row) {
                label = (TextView) row.findViewById(R.id.tv);
                icon = (ImageView) row.findViewById(R.id.iv);
            }

            public void bind(QuanquanTag tag) {
                label.setText(tag.tag);
                Log.d("ViewHolder", "tag.selected: " + tag.selected);
                // Only selected == 1 counts as checked; any other value shows the unchecked icon.
                icon.setImageResource(tag.selected == 1 ?  R.drawable.check_btn_s: R.drawable.check_n);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG,
                "onItemClick at position: " + position + " id: "
                        + id);

        // The position is shifted down by one, so the code treats index 0 of the wrapped list as a
        // row ahead of the first tag. Example: tapping the first tag gives position 1 and toggles
        // tags.get(0). A value of 1 becomes 0, and any other value becomes 1.
        tags.get(position - 1).selected = tags.get(position - 1).selected == 1 ? 0 : 1;

        adapter.notifyDataSetChanged();
    }

    /**
     * Used for the first load and for pull-up pages. It appends without clearing, and its empty
     * onStart shows no loading dialog.
     */
    com.loopj.android.http.JsonHttpResponseHandler loadMoreHandler = new JsonResponseHandler() {

        @Override
        public void onStart() {

        }

        @Override
        public void onFinish() {
            // Ends the pull indicator whether the request succeeded or failed.
            listView.onRefreshComplete();
        }

        @Override
        public void onSuccess(JSONObject json) {
            super.onSuccess(json);
            if (200 == json.optInt("ret")) {
                JSONObject obj = json.optJSONObject("data");
                // totalPages is read with optInt, so a missing field gives 0 and the mode falls
                // back to pull-down only. Example: totalPages 4 with currentPage 2 keeps both pull
                // directions on.
                totalPages = obj.optInt("totalPages");
                if (totalPages > 1 && currentPage < totalPages) {
                    listView.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
                JSONArray items = obj.optJSONArray("tags");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        // Entries that are not JSON objects are skipped.
                        if (item != null) {
                            QuanquanTag tag = QuanquanTag.fromJson(item);
                            tags.add(tag);
                        }
                    }
                }

                adapter.notifyDataSetChanged();
            } else {
                // On a non-200 ret the page counter steps back and pull-up is turned on again, so
                // the next pull-up asks for the same page.
                currentPage--;
                listView.setMode(PullToRefreshBase.Mode.BOTH);
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            // A transport failure is handled the same way as a non-200 ret.
            currentPage--;
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        }

    };

    /**
     * Used on pull-down. It shows a loading dialog and replaces the whole list with page 1.
     */
    com.loopj.android.http.JsonHttpResponseHandler refreshHandler = new JsonResponseHandler() {

        @Override
        public void onStart() {
            showLoading(getResources().getString(R.string.loading));
        }

        @Override
        public void onFinish() {
            dismissLoading();
            listView.onRefreshComplete();
        }

        @Override
        public void onSuccess(JSONObject json) {
            super.onSuccess(json);
            if (200 == json.optInt("ret")) {
                // tags is cleared before parsing, so a successful response with no data object
                // leaves the list empty.
                tags.clear();
                JSONObject obj = json.optJSONObject("data");
                if (obj != null) {
                    totalPages = obj.optInt("totalPages");
                    if (totalPages > 1 && currentPage < totalPages) {
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                    } else {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                    JSONArray items = obj.optJSONArray("tags");
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item != null) {
                                QuanquanTag tag = QuanquanTag.fromJson(item);
                                tags.add(tag);
                            }
                        }
                    }

                }
                adapter.notifyDataSetChanged();
            } else {
                // Any non-200 ret also empties the list. This handler does not override onFailure,
                // so nothing here touches the list on a transport failure.
                tags.clear();
                adapter.notifyDataSetChanged();
            }
        }

    };

    /**
     * Only toggles the clear button, which shows while the trimmed text is non-empty. The text
     * itself is read only in returnSelectedTags.
     */
    final TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            if (TextUtils.isEmpty(sequence.toString().trim())) {
                clearButton.setVisibility(View.INVISIBLE);
            } else {
                clearButton.setVisibility(View.VISIBLE);

            }
        }
    };

}
