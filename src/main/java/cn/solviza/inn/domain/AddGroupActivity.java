/*
 * Creates or edits a room group on the inn gateway. onCreate picks the mode from the Serializable
 * "group" extra. Without it the screen starts empty and the delete button is hidden. With it the
 * name and description are prefilled and loadGroup fetches the group's current rooms.
 * selectedRooms backs the list adapter and is replaced by whatever RoomListActivity returns, while
 * originalRooms keeps the rooms as loaded so saveGroup sends only the parts that changed. The
 * load, save and delete replies count as success only when ret is "200" and data.code is 1.
 */
package cn.solviza.inn.domain;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.adapter.RoomSimpleAdapter;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.model.Room;
import cn.solviza.inn.model.RoomGroupInfo;
import cn.solviza.inn.model.RoomInfo;
import cn.solviza.inn.http.JsonResponseHandler;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddGroupActivity extends BaseActivity implements View.OnClickListener {
	private static final String logTag = AddGroupActivity.class.getSimpleName();
	NavigationBar navigationBar;
	TextView titleView;
	EditText groupNameEdit, groupDescriptionEdit;
	RoomGroupInfo group;
	Button deleteGroupButton;
	LinearLayout chooseRoomLayout;
	ListView roomListView;
	/**
	 * The rooms as the server returned them in edit mode, used by saveGroup as the baseline to
	 * compare selectedRooms against; it stays empty in add mode.
	 */
	List<RoomInfo> originalRooms = new ArrayList<RoomInfo>();
	/**
	 * The same list instance is held by roomAdapter, so it is only changed in place (clear, then
	 * add) and the adapter is notified; it is never reassigned.
	 */
	List<RoomInfo> selectedRooms = new ArrayList<RoomInfo>();
	RoomSimpleAdapter roomAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addgroup);
		navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
		titleView = (TextView) navigationBar.findViewById(R.id.titleView);
		groupNameEdit = (EditText) findViewById(R.id.group_name);
		groupDescriptionEdit = (EditText) findViewById(R.id.group_description);
		roomListView = (ListView) findViewById(R.id.roomListView);
		roomAdapter = new RoomSimpleAdapter(AddGroupActivity.this, selectedRooms);
		roomListView.setAdapter(roomAdapter);
		chooseRoomLayout = (LinearLayout) findViewById(R.id.chooseRoom);
		deleteGroupButton = (Button) findViewById(R.id.delete_group);

		// A null extra means add mode, and every later branch on group relies on this.
		group = (RoomGroupInfo) getIntent().getSerializableExtra("group");
		if (group == null) {
			titleView.setText(R.string.add_group);
			// An INVISIBLE view takes no clicks, so the delete path, which reads group, can only
			// be reached in edit mode.
			deleteGroupButton.setVisibility(View.INVISIBLE);
		} else {
			titleView.setText(R.string.edit_group);
			deleteGroupButton.setVisibility(View.VISIBLE);
			groupNameEdit.setText(group.getName());
			groupDescriptionEdit.setText(group.getDescription());
			loadGroup();
		}
		navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
		navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
		navigationBar.setRightBtnText(R.string.save);
		navigationBar.getRightBtn().setVisibility(View.VISIBLE);

		chooseRoomLayout.setOnClickListener(this);

		navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});

		navigationBar.getRightBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveGroup();
			}
		});

		deleteGroupButton.setOnClickListener(this);
	}

	/**
	 * Asks the gateway for this group's rooms; loadGroupHandler fills both room lists from the
	 * reply.
	 */
	void loadGroup() {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams("cmd", "inn.getRoomGroupInfo");
		params.put("room_group_id", String.valueOf(group.getId()));
		ServerApi.postToInnGateway(this, params, loadGroupHandler);
	}

	com.loopj.android.http.JsonHttpResponseHandler loadGroupHandler = new JsonResponseHandler() {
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
				final String retCode = response.getString("ret");
				if ("200".equals(retCode)) {
					JSONObject data = response.getJSONObject("data");
					// Other codes or a non-200 ret leave both lists as they were.
					if (data.getInt("code") == 1) {
						JSONArray rooms = data.getJSONArray("rooms");
						// The list is cleared first so the reply replaces the shown rooms instead
						// of extending them.
						selectedRooms.clear();
						for (int i = 0; i < rooms.length(); i++) {
							Room room = Room.fromRoidJson(rooms.getJSONObject(i));
							selectedRooms.add(room);
						}
						// Snapshot of the loaded rooms, kept for change detection in saveGroup.
						originalRooms.addAll(selectedRooms);
						roomAdapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				// A parse error is only printed; the user sees no message.
				e.printStackTrace();
			}
		}
	};

	/**
	 * Validates the name and requires at least one room, then sends one add request in add mode,
	 * or up to two update requests in edit mode.
	 */
	void saveGroup() {
		if (validateInput()) {
			if(selectedRooms.size() == 0){
				Toast.makeText(this, R.string.please_choose_room, Toast.LENGTH_SHORT).show();
				return;
			}
			
			String name = groupNameEdit.getText().toString();
			String description = groupDescriptionEdit.getText().toString();
			if (group != null) {
				// Stays true only if the name, the description and the room list all match what
				// was loaded, and in that case nothing is sent.
				boolean isNoChange = true;
				// 判断组相关信息是否更改并保存
				if(!name.equals(group.getName()) || !description.equals(group.getDescription())){
					isNoChange = false;
					com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams("cmd", "inn.updateRoomGroup");
					params.put("room_group_id", String.valueOf(group.getId()));
					params.put("room_group_name", name);
					params.put("description", description);
					ServerApi.postToInnGateway(this, params, saveGroupHandler);
				}
							
				//保存房间相关信息
				if (originalRooms.size() != selectedRooms.size() || !originalRooms.equals(selectedRooms)) {
					// List.equals compares elements in order, so the same rooms in a new order
					// also count as a change. For example, original [3,5] and selected [5,3]
					// resend the full list as ["5","3"].
					isNoChange = false;
					com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams("cmd", "inn.setRoomsOfRoomGroup");
					JSONArray roomArray = new JSONArray();
					for (RoomInfo room : selectedRooms) {
						// Room ids go as strings in a JSON array that is serialized into one form
						// field.
						roomArray.put(String.valueOf(room.getId()));
					}
					params.put("rooms", roomArray.toString());
					params.put("room_group_id", String.valueOf(group.getId()));
					// Both edit requests share saveGroupHandler, so each reply is handled on its
					// own, and the first successful one closes the screen.
					ServerApi.postToInnGateway(this, params, saveGroupHandler);
				}
				
				if(isNoChange){
					Toast.makeText(this, R.string.no_change, Toast.LENGTH_SHORT).show();
				}
				
			} else {
				// Add mode sends the name, the description and the room id array in a single
				// request.
				com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams("cmd", "inn.addRoomGroup");
				params.put("room_group_name", name);
				params.put("description", description);
				JSONArray rooms = new JSONArray();
				for (RoomInfo room : selectedRooms) {
					rooms.put(String.valueOf(room.getId()));
				}
				params.put("rooms", rooms.toString());
				ServerApi.postToInnGateway(this, params, saveGroupHandler);
			}
		}
	}

	/**
	 * Handles the replies to the add, update and set-rooms requests alike.
	 */
	com.loopj.android.http.JsonHttpResponseHandler saveGroupHandler = new JsonResponseHandler() {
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
				final String retCode = response.getString("ret");
				if ("200".equals(retCode)) {
					JSONObject data = response.getJSONObject("data");
					if (data.getInt("code") == 1) {
						// The server's msg text is shown as it is before the screen closes.
						final String message = data.getString("msg");
						Toast.makeText(AddGroupActivity.this, message, Toast.LENGTH_SHORT).show();
						closeActivity();
					} else {
						Toast.makeText(AddGroupActivity.this, R.string.edit_failed, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				// A malformed reply is reported the same way as a failure code.
				Toast.makeText(AddGroupActivity.this, R.string.edit_failed, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	};

	/**
	 * Only the name is required, and an empty description is accepted. An empty name puts an error
	 * on the field, with its text built in black by AppUtils.
	 */
	boolean validateInput() {
		boolean isValid = true;
		String name = groupNameEdit.getText().toString();
		if (TextUtils.isEmpty(name)) {
			isValid = false;
			groupNameEdit.setError(AppUtils.buildColoredText(this, R.color.black, R.string.empty_value_not_allow));
		}
		return isValid;
	}

	@Override
	public void onClick(View v) {
		// The choose-room row and the delete button both route through this listener.
		switch (v.getId()) {
		case R.id.chooseRoom:
			chooseRoomList();
			break;
		case R.id.delete_group:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// MessageFormat fills the string resource's placeholders with the group name.
			builder.setMessage(MessageFormat.format(getResources().getString(R.string.delete_this_room), group.getName()));
			builder.setTitle(R.string.delete);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteGroup();
				}

			}).setNegativeButton(R.string.cancel, null);
			AlertDialog dlg = builder.create();
			dlg.show();
			break;
		}
	}

	/**
	 * Hands the current selection to RoomListActivity. The outcome is handled in onActivityResult,
	 * which keys on the result code, not on request code 1.
	 */
	void chooseRoomList() {
		Intent intent = new Intent(this, RoomListActivity.class);
		// selectedRooms is an ArrayList, so the Serializable cast holds.
		intent.putExtra("list", (Serializable) selectedRooms);
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	/**
	 * Uses the name-value form of posting instead of RequestParams, and sends only the group id.
	 */
	void deleteGroup() {
		List<BasicNameValuePair> inputs = new ArrayList<BasicNameValuePair>(1);
		inputs.add(new BasicNameValuePair("room_group_id", String.valueOf(group.getId())));
		ServerApi.postCmdToInn(this, "inn.deleteRoomGroup", inputs, deleteGroupHandler);
	}

	com.loopj.android.http.JsonHttpResponseHandler deleteGroupHandler = new JsonResponseHandler() {
		@Override
		public void onStart() {
			showLoading(getResources().getString(R.string.deleting));
		}

		@Override
		public void onFinish() {
			dismissLoading();
		}

		@Override
		public void onSuccess(JSONObject response) {

			super.onSuccess(response);

			try {
				final String retCode = response.getString("ret");
				if ("200".equals(retCode)) {
					JSONObject data = response.getJSONObject("data");
					if (data.getInt("code") == 1) {
						// Result code 200 tells the caller the group was removed. finish is called
						// directly here, and the toast follows it.
						AddGroupActivity.this.setResult(200);
						AddGroupActivity.this.finish();
						Toast.makeText(AddGroupActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();

					} else {
						Toast.makeText(AddGroupActivity.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(AddGroupActivity.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only resultCode is checked. 214 with data replaces the selection with the returned
		// selected_rooms list, 210 closes this screen as well, and any other code is ignored.
		Log.d(logTag, "requestCode,resultCode: " + requestCode + "," + resultCode);
		if (resultCode == 214 && intent != null) {
			List<?> listData = (List<?>) intent.getSerializableExtra("selected_rooms");
			Log.d(logTag, "listData size: " + listData.size());
			selectedRooms.clear();
			// The list is replaced in place, so roomAdapter, which holds this same list, shows the
			// new rooms after notifyDataSetChanged.
			selectedRooms.addAll((List<RoomInfo>) listData);
			roomAdapter.notifyDataSetChanged();
		}
		if(resultCode == 210){
			closeActivity();
		}
	}
}
