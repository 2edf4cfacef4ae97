/*
 * Extends the order with contact details, a remark, third-party amounts, the payment method, the
 * customer id and the booked rooms, grouped under each key of a "room_detail" object.
 * fromJsonDetail follows the same pattern as Order.fromJson: defaults in locals, reads in sequence
 * inside one try, setters at the end. The room map, the order time and the order dates are written
 * into the object while parsing, so they are kept after a later failure. Each room entry is parsed
 * as a RoomGroup or a RoomBooking, depending on the block-book flag read earlier.
 */
package cn.solviza.inn.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.solviza.inn.common.AppUtils;

public class OrderDetail extends Order implements Serializable {
	private String contactName = "";
	private String contactPhone = "";
	private long customerId = 0;
	private String remark = "";
	private String roomDetailStr = "";
	/**
	 * Filled in place by fromJsonDetail. Each key's list holds RoomGroup entries for a block
	 * booking and RoomBooking entries otherwise.
	 */
	private HashMap<String, ArrayList<RoomBase>> roomDetail = new HashMap<String, ArrayList<RoomBase>>();
	private double thirdPartyMoneyTotal = 0;
	private double thirdPartyEarnest = 0;
	private String paymentMethod = "";
	private long roid = 0;
	private List<String> orderDateStrings = new ArrayList<String>();
	private boolean fromRoomStatus = false; // 从房态页生成的订单
	private boolean roomsChanged = false; // 房间已重新选择

	/**
	 * Unlike Order.fromJson, this does not read "isread", so getIsRead returns 0. It also does not
	 * tolerate a missing "is_block_book": that ends every read after it.
	 */
	public static OrderDetail fromJsonDetail(JSONObject jo) {
		OrderDetail order = new OrderDetail();

		double totalMoney = 0;
		String phone = "";
		long orderId = 0;
		long status = 0;
		Date checkInDate = null;
		Date checkOutDate = null;
		double earnest = 0;
		String name = "";
		long daySum = 1;
		boolean manual = false;
		String orderName = "";

		// extra fields
		String contactName = "";
		String contactPhone = "";
		long roid = 0;
		String remark = "";
		String roomDetailStr = "";

		double thirdPartyMoneyTotal = 0;
		double thirdPartyEarnest = 0;
		boolean blockBook = false;
		String paymentMethod = "";
		long customerId = 0;

		try {
			// Keys are read in the same order as in Order.fromJson, with "roid" inserted after
			// "orid".
			totalMoney = jo.getDouble("summoney");
			phone = jo.getString("phone");
			orderId = jo.getLong("orid");
			roid = jo.getLong("roid");
			status = jo.getLong("status");
			earnest = jo.getDouble("earnest");
			name = jo.getString("name");
			daySum = jo.getLong("daysum");
			int tmpInt = jo.getInt("ismanual");
			if (tmpInt == 1) {
				manual = true;
			} else {
				manual = false;
			}
			orderName = jo.getString("ordername");

			// extra parsing
			contactName = jo.getString("ctname");
			contactPhone = jo.getString("ctphone");
			remark = jo.getString("remark");
			roomDetailStr = jo.getString("room_detail_str");
			thirdPartyMoneyTotal = jo.getDouble("third_party_money_total");
			thirdPartyEarnest = jo.getDouble("third_party_earnest");

			String tmpStr = jo.getString("checkindate");
			checkInDate = AppUtils.parseDate(tmpStr, "yyyy-MM-dd");

			tmpStr = jo.getString("checkoutdate");
			checkOutDate = AppUtils.parseDate(tmpStr, "yyyy-MM-dd");

			// Must be read before the room_detail loop, which uses blockBook to choose the entry
			// type.
			tmpInt = jo.getInt("is_block_book");
			if (tmpInt == 1) {
				blockBook = true;
			} else {
				blockBook = false;
			}
			paymentMethod = jo.getString("payment_method");
			customerId = jo.getLong("customer_id");

			// Keys are stored in the map as they stand; the target is a HashMap, so the key order
			// of the JSON is not kept.
			JSONObject roomDetailJson = jo.getJSONObject("room_detail");
			Iterator<String> it = roomDetailJson.keys();
			while (it.hasNext()) {
				String tmpMonth = it.next();

				JSONArray jRoomDetailList = roomDetailJson
						.getJSONArray(tmpMonth);
				// The list is sized to the array length. A failing entry throws before put, so
				// that key's list is dropped, while keys already stored stay in the map.
				ArrayList<RoomBase> rmdl = new ArrayList<RoomBase>(
						jRoomDetailList.length());

				for (int i = 0; i < jRoomDetailList.length(); ++i) {
					if (blockBook) {
						// Block book
						RoomGroup rg = RoomGroup.fromJson(jRoomDetailList
								.getJSONObject(i));

						rmdl.add(rg);
					} else {
						// Normal booking
						RoomBooking roomBooking = RoomBooking
								.fromJson(jRoomDetailList.getJSONObject(i));
						rmdl.add(roomBooking);
					}

				}

				order.getRoomDetail().put(tmpMonth, rmdl);

			}

			tmpStr = jo.getString("ordertime");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.US);

			// Text that does not match the pattern prints the exception and leaves orderTime null.
			if (tmpStr != null) {
				try {
					Date date = sdf.parse(tmpStr);
					order.setOrderTime(date);
				} catch (java.text.ParseException pe) {
					System.out.println("Exception " + pe);
				}
			}

			// Each date string is parsed and appended to the inherited orderDates list, which is
			// not cleared first; a three-item array adds three entries, in array order.
			JSONArray orderDates = jo.getJSONArray("orderdate");
			for (int i = 0; i < orderDates.length(); ++i) {
				String tmpStr3 = orderDates.getString(i);
				Date orderDate = AppUtils.parseDate(tmpStr3, "yyyy-MM-dd");
				order.getOrderDates().add(orderDate);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The locals are copied whether or not parsing finished. For example, a failure right
		// after "orid" still yields the order id, with every later field at its default.
		order.setTotalMoney(totalMoney);
		order.setPhone(phone);
		order.setBlockBook(blockBook);
		order.setOrderId(orderId);
		order.setRoid(roid);
		order.setStatus(status);

		order.setCheckInDate(checkInDate);
		order.setCheckOutDate(checkOutDate);

		order.setEarnest(earnest);
		order.setName(name);
		order.setDaySum(daySum);
		order.setManual(manual);
		order.setOrderName(orderName);

		order.setContactName(contactName);
		order.setContactPhone(contactPhone);
		order.setRemark(remark);
		order.setRoomDetailStr(roomDetailStr);
		order.setThirdPartyMoneyTotal(thirdPartyMoneyTotal);
		order.setThirdPartyEarnest(thirdPartyEarnest);
		order.setPaymentMethod(paymentMethod);
		order.setCustomerId(customerId);

		return order;
	}

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}

	public void setFromRoomStatus(boolean fromRoomStatus) {
		this.fromRoomStatus = fromRoomStatus;
	}

	public void setRoomsChanged(boolean roomsChanged) {
		this.roomsChanged = roomsChanged;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setRoid(long roid) {
		this.roid = roid;
	}

	public void setRoomDetailStr(String roomDetailStr) {
		this.roomDetailStr = roomDetailStr;
	}

	public double getThirdPartyMoneyTotal() {
		return thirdPartyMoneyTotal;
	}

	public void setThirdPartyMoneyTotal(double thirdPartyMoneyTotal) {
		this.thirdPartyMoneyTotal = thirdPartyMoneyTotal;
	}

	public double getThirdPartyEarnest() {
		return thirdPartyEarnest;
	}

	public void setThirdPartyEarnest(double thirdPartyEarnest) {
		this.thirdPartyEarnest = thirdPartyEarnest;
	}

	public HashMap<String, ArrayList<RoomBase>> getRoomDetail() {
		return roomDetail;
	}

	public String getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

}
