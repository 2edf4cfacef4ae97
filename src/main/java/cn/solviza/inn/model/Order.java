/*
 * Holds an inn booking order (money, guest contact, status, stay dates and order time) and builds
 * it from a server JSON object. fromJson keeps each field in a local with a default, reads the
 * keys in sequence inside one try, and copies the locals through the setters at the end; only the
 * order time is set on the object while parsing. OrderDetail extends this class and reuses its
 * setters and the orderDates list.
 */
package cn.solviza.inn.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import cn.solviza.inn.common.AppUtils;

public class Order implements Cloneable, Serializable {
	private long orderId;
	private double totalMoney;
	private boolean blockBook;
	private double earnest;
	private String name;
	private String phone;
	private long status;
	private long daySum;
	private boolean manual;
	private String orderName;
	private Date checkInDate;
	private Date checkOutDate;
	private Date orderTime;
	/**
	 * Copied from "isread" as the raw integer, unlike the 0/1 flags, which become booleans.
	 */
	private int isRead;
	/**
	 * Created empty with each instance; getOrderDates hands out this same list, so callers add to
	 * it in place.
	 */
	private List<Date> orderDates = new ArrayList<Date>();

	public long getOrderId() {
		return orderId;
	}

	public double getTotalMoney() {
		return totalMoney;
	}

	public void setTotalMoney(double totalMoney) {
		this.totalMoney = totalMoney;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean getBlockBook() {
		return blockBook;
	}

	public void setBlockBook(boolean blockBook) {
		this.blockBook = blockBook;
	}

	/**
	 * Returns the same value as getOrderId.
	 */
	public long getOrderNo() {
		return this.orderId;
	}

	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}

	public long getStatus() {
		return status;
	}

	public void setStatus(long status) {
		this.status = status;
	}

	public List<Date> getOrderDates() {
		return orderDates;
	}

	public double getEarnest() {
		return earnest;
	}

	public void setEarnest(double earnest) {
		this.earnest = earnest;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}

	public String getOrderName() {
		return orderName;
	}

	public void setOrderName(String orderName) {
		this.orderName = orderName;
	}

	public void setDaySum(long daySum) {
		this.daySum = daySum;
	}

	public void setCheckInDate(Date checkInDate) {
		this.checkInDate = checkInDate;
	}

	public void setCheckOutDate(Date checkOutDate) {
		this.checkOutDate = checkOutDate;
	}

	public Date getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(Date orderTime) {
		this.orderTime = orderTime;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public static Order fromJson(JSONObject jo) {
		Order order = new Order();

		double totalMoney = 0;
		String phone = "";
		long orderId = 0;
		long status = 0;
		Date checkInDate = null;
		Date checkOutDate = null;
		double earnest = 0;
		String name = "";
		// The day count defaults to 1, not 0, when "daysum" is not reached.
		long daySum = 1;
		boolean manual = false;
		String orderName = "";
		boolean blockBook = false;
		int isRead = 0;

		try {
			totalMoney = jo.getDouble("summoney");
			phone = jo.getString("phone");
			orderId = jo.getLong("orid");
			status = jo.getLong("status");
			earnest = jo.getDouble("earnest");
			name = jo.getString("name");
			daySum = jo.getLong("daysum");

			// Only exactly 1 counts as manual; any other integer, such as 0 or 2, gives false.
			int tmpInt = jo.getInt("ismanual");
			if (tmpInt == 1) {
				manual = true;
			} else {
				manual = false;
			}

			orderName = jo.getString("ordername");
			isRead = jo.getInt("isread");

			String tmpStr = jo.getString("checkindate");
			// Both stay dates go through AppUtils.parseDate with the date-only pattern
			// "yyyy-MM-dd".
			checkInDate = AppUtils.parseDate(tmpStr, "yyyy-MM-dd");

			tmpStr = jo.getString("checkoutdate");
			checkOutDate = AppUtils.parseDate(tmpStr, "yyyy-MM-dd");

			blockBook = false;
			// This try is nested, so a missing "is_block_book" leaves blockBook false and does not
			// stop the order time from being read below.
			try {
				tmpInt = jo.getInt("is_block_book");
				if (tmpInt == 1) {
					blockBook = true;
				} else {
					blockBook = false;
				}

			} catch (JSONException e) {
			}

			tmpStr = jo.getString("ordertime");
			// A new formatter is made on each call, and Locale.US fixes the parsing locale
			// whatever the device setting is. Text that does not match only prints the exception
			// and leaves orderTime null.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.US);

			try {
				Date date = sdf.parse(tmpStr);
				order.setOrderTime(date);
			} catch (java.text.ParseException pe) {
				System.out.println("Exception " + pe);
			}
		} catch (JSONException e) {
			// A missing or mistyped key ends the reads here. Fields read before it keep their
			// values and the rest keep the defaults above; for example, no "ordername" keeps name
			// and daySum but leaves isRead 0 and both stay dates null.
			e.printStackTrace();
		}

		order.setTotalMoney(totalMoney);
		order.setPhone(phone);
		order.setBlockBook(blockBook);
		order.setOrderId(orderId);
		order.setStatus(status);

		order.setCheckInDate(checkInDate);
		order.setCheckOutDate(checkOutDate);

		order.setEarnest(earnest);
		order.setName(name);
		order.setDaySum(daySum);
		order.setManual(manual);
		order.setOrderName(orderName);
		order.setIsRead(isRead);
		return order;
	}
}
