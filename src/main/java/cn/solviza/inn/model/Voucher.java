/*
 * Extends the check-in record with the voucher's money, earnest and goods id, read from JSON by
 * fromJson, and gives the earnest as a share of the money.
 */
package cn.solviza.inn.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Voucher extends CheckinInfo {
	private double money;
	private double earnest;
	private long goodsId;

	public static Voucher fromJson(JSONObject jo) {
		Voucher voucher = new Voucher();
		double money = 0;
		long orderId = 0;
		long checkinId = 0;
		long goodsId = 0;
		double earnest = 0;
		String checkInDate = "";
		long status = 0;

		try {
			checkinId = jo.getLong("checkin_id");
			goodsId = jo.getLong("goods_id");
			money = jo.getDouble("money");
			orderId = jo.getLong("orid");
			earnest = jo.getDouble("earnest");
			// The "validdate" text is stored unparsed as the check-in date string.
			checkInDate = jo.getString("validdate");
			status = jo.getLong("status");
		} catch (JSONException e) {
		}

		// Read failures are dropped silently, and later keys keep their defaults; for example, no
		// "earnest" leaves the date empty and the status 0.
		voucher.setCheckinId(checkinId);
		voucher.setGoodsId(goodsId);
		voucher.setMoney(money);
		voucher.setOrderId(orderId);
		voucher.setEarnest(earnest);
		voucher.setStatus(status);
		voucher.setCheckInDate(checkInDate);

		return voucher;
	}

	public double getMoney() {
		return money;
	}

	public void setMoney(double money) {
		this.money = money;
	}

	public double getEarnest() {
		return earnest;
	}

	public void setEarnest(double earnest) {
		this.earnest = earnest;
	}

	/**
	 * 订金占房价的比例（订金金额 / 房价）
	 */
	public double getEarnestRate() {
		// Guards against division by zero: money 200 with earnest 30 gives 0.15, and money 0 or
		// less gives 0.
		return money > 0 ? earnest / money : 0;
	}

	public long getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(long goodsId) {
		this.goodsId = goodsId;
	}

}
