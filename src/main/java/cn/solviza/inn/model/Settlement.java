/*
 * Holds a settlement for an order: amounts due and paid, the deposit and checkout amount, the
 * payment method for each, the guest's name, phone and ID card, and the creation time, plus lists
 * of booked rooms under each key. fromJson reads every key inside one try into locals with
 * defaults, builds the room map directly on the object, and copies the locals through the setters
 * at the end, so a failure keeps earlier values and leaves later ones at their defaults. The
 * "type" value decides whether room entries are parsed as RoomGroup or RoomBooking.
 */
package cn.solviza.inn.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settlement implements Serializable {
	private double needPayMoney;
	private String phone;
	/**
	 * Read with getInt but stored as a long.
	 */
	private long status;
	private double deposit;
	private double paidEarnest;
	private String idCard;
	/**
	 * 1 marks a block booking; any other value makes the room entries RoomBooking.
	 */
	private int type;
	private long orderId;
	private String earnestPaymentMethod;
	private double totalPrice;
	private long id;
	private String needPayMoneyPaymentMethod;
	private String name;
	private Date createTime;
	private String checkoutAmountPaymentMethod;
	private double checkoutAmount;
	private String depositPaymentMethod;
	private long userId;
	/**
	 * Filled in place by fromJson under the keys of the "info" object; getInfo returns this same
	 * map.
	 */
	private HashMap<String, ArrayList<RoomBase>> info = new HashMap<String, ArrayList<RoomBase>>();

	public static Settlement fromJson(JSONObject jo) {
		Settlement settlement = new Settlement();

		double needPayMoney = 0;
		String phone = "";
		long status = 0;
		double deposit = 0;
		double paidEarnest = 0;
		String idCard = "";
		int type = 0;
		long orderId = 0;
		String earnestPaymentMethod = "";
		double totalPrice = 0;
		long id = 0;
		String needPayMoneyPaymentMethod = "";
		String name = "";
		// Unlike the other defaults, this is the current time at parsing. It is kept when
		// "create_time" is missing, unparsable or not reached.
		Date createTime = new Date();
		String checkoutAmountPaymentMethod = "";
		double checkoutAmount = 0;
		String depositPaymentMethod = "";
		long userId = 0;
		try {
			needPayMoney = jo.getDouble("need_pay_money");
			phone = jo.getString("phone");
			status = jo.getInt("status");
			deposit = jo.getDouble("deposit");
			paidEarnest = jo.getDouble("paid_earnest");
			idCard = jo.getString("id_card");
			// Read before "info" because the room loop below branches on it.
			type = jo.getInt("type");
			orderId = jo.getLong("order_id");
			earnestPaymentMethod = jo.getString("earnest_payment_method");
			totalPrice = jo.getDouble("total_price");
			id = jo.getLong("id");
			needPayMoneyPaymentMethod = jo
					.getString("need_pay_money_payment_method");
			name = jo.getString("name");

			checkoutAmountPaymentMethod = jo
					.getString("checkout_amount_payment_method");
			checkoutAmount = jo.getDouble("checkout_amount");
			depositPaymentMethod = jo.getString("deposit_payment_method");
			userId = jo.getLong("usid");

			// iterating everyday's order under this month
			JSONObject tmpJson = jo.getJSONObject("info");
			Iterator<String> it = tmpJson.keys();

			while (it.hasNext()) {
				String tmpMonth = it.next();

				JSONArray jMonthDetailList = tmpJson.getJSONArray(tmpMonth);
				// A failing entry throws before put, so this key is left out, while keys already
				// stored stay in the map.
				ArrayList<RoomBase> rmdl = new ArrayList<RoomBase>(
						jMonthDetailList.length());

				for (int i = 0; i < jMonthDetailList.length(); ++i) {
					if(type == 1){
						// Block book
						RoomGroup rg = RoomGroup.fromJson(jMonthDetailList
								.getJSONObject(i));
						rmdl.add(rg);
					}else{
						// Normal booking
						RoomBooking roomBooking = RoomBooking
								.fromJson(jMonthDetailList.getJSONObject(i));
						rmdl.add(roomBooking);
					}
					
				}

				settlement.getInfo().put(tmpMonth, rmdl);

			}

			String tmpStr = jo.getString("create_time");
			// Same pattern and Locale.US as the order parsers; a ParseException is only printed
			// and leaves createTime at its parse-time default.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.US);

			if (tmpStr != null) {
				try {
					Date date = sdf.parse(tmpStr);
					createTime = date;
				} catch (java.text.ParseException pe) {
					System.out.println("Exception " + pe);
				}
			}

		} catch (JSONException e) {
			// Any missing or mistyped key ends the remaining reads. For example, no "id_card"
			// keeps needPayMoney, phone, status, deposit and paidEarnest but leaves type 0, and
			// nothing after it is read, including the room map and create_time.
			e.printStackTrace();
		}

		// The setters run whatever happened above, so the returned settlement is never null.
		settlement.setNeedPayMoney(needPayMoney);
		settlement.setPhone(phone);
		settlement.setStatus(status);
		settlement.setDeposit(deposit);
		settlement.setPaidEarnest(paidEarnest);
		settlement.setIdCard(idCard);
		settlement.setType(type);
		settlement.setOrderId(orderId);
		settlement.setEarnestPaymentMethod(earnestPaymentMethod);
		settlement.setTotalPrice(totalPrice);
		settlement.setId(id);
		settlement.setNeedPayMoneyPaymentMethod(needPayMoneyPaymentMethod);
		settlement.setName(name);

		settlement.setCreateTime(createTime);
		settlement.setCheckoutAmountPaymentMethod(checkoutAmountPaymentMethod);
		settlement.setCheckoutAmount(checkoutAmount);
		settlement.setDepositPaymentMethod(depositPaymentMethod);
		settlement.setUserId(userId);
		return settlement;
	}

	public double getNeedPayMoney() {
		return needPayMoney;
	}

	public void setNeedPayMoney(double needPayMoney) {
		this.needPayMoney = needPayMoney;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setStatus(long status) {
		this.status = status;
	}

	public double getDeposit() {
		return deposit;
	}

	public void setDeposit(double deposit) {
		this.deposit = deposit;
	}

	public double getPaidEarnest() {
		return paidEarnest;
	}

	public void setPaidEarnest(double paidEarnest) {
		this.paidEarnest = paidEarnest;
	}

	public String getIdCard() {
		return idCard;
	}

	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}

	public String getEarnestPaymentMethod() {
		return earnestPaymentMethod;
	}

	public void setEarnestPaymentMethod(String earnestPaymentMethod) {
		this.earnestPaymentMethod = earnestPaymentMethod;
	}

	public double getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(double totalPrice) {
		this.totalPrice = totalPrice;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNeedPayMoneyPaymentMethod() {
		return needPayMoneyPaymentMethod;
	}

	public void setNeedPayMoneyPaymentMethod(String needPayMoneyPaymentMethod) {
		this.needPayMoneyPaymentMethod = needPayMoneyPaymentMethod;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setCheckoutAmountPaymentMethod(
			String checkoutAmountPaymentMethod) {
		this.checkoutAmountPaymentMethod = checkoutAmountPaymentMethod;
	}

	public void setCheckoutAmount(double checkoutAmount) {
		this.checkoutAmount = checkoutAmount;
	}

	public String getDepositPaymentMethod() {
		return depositPaymentMethod;
	}

	public void setDepositPaymentMethod(String depositPaymentMethod) {
		this.depositPaymentMethod = depositPaymentMethod;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public HashMap<String, ArrayList<RoomBase>> getInfo() {
		return info;
	}

}
