// Part of the stand-in for the AMap search SDK (no counterpart in the real SDK): the small gazetteer behind the
// stand-in geocoder, input tips and POI search. It knows China's provincial capitals and a few more cities; a point
// is placed in the nearest of them, and an address is composed from the point's bearing and distance to its centre.
// Answers are delivered on the main looper, as the real SDK's listeners are called.
package com.amap.api.services.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class StandInGeography {
	/** Farthest a point may be from a known city centre and still count as inside the country (metres). */
	private static final double MAX_CITY_DISTANCE = 900000;
	private static final double EARTH_RADIUS = 6378137.0;
	private static final String[] DIRECTIONS = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};

	private static Handler mainHandler;

	private StandInGeography() {
	}

	public static final class Region {
		public final String province;
		/** Empty for the municipalities and special regions, as AMap answers. */
		public final String city;
		public final String cityCode;
		public final String adCode;
		public final double latitude;
		public final double longitude;

		Region(String province, String city, String cityCode, String adCode, double latitude, double longitude) {
			this.province = province;
			this.city = city;
			this.cityCode = cityCode;
			this.adCode = adCode;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		/** The city's own name: the city, or the province for a municipality. */
		public String name() {
			return city.length() > 0 ? city : province;
		}

		/** The name without its administrative suffix (市, 省, 自治区...). */
		public String shortName() {
			String n = name();
			if (n.endsWith("自治州")) {
				return n.substring(0, 2);
			}
			for (String suffix : new String[] {"特别行政区", "市"}) {
				if (n.endsWith(suffix) && n.length() > suffix.length() + 1) {
					return n.substring(0, n.length() - suffix.length());
				}
			}
			return n;
		}
	}

	private static final List<Region> REGIONS;

	static {
		List<Region> r = new ArrayList<Region>();
		r.add(new Region("北京市", "", "010", "110000", 39.904200, 116.407400));
		r.add(new Region("上海市", "", "021", "310000", 31.230400, 121.473700));
		r.add(new Region("天津市", "", "022", "120000", 39.084200, 117.200900));
		r.add(new Region("重庆市", "", "023", "500000", 29.563000, 106.551600));
		r.add(new Region("河北省", "石家庄市", "0311", "130100", 38.042800, 114.514900));
		r.add(new Region("山西省", "太原市", "0351", "140100", 37.870600, 112.548900));
		r.add(new Region("内蒙古自治区", "呼和浩特市", "0471", "150100", 40.842600, 111.749000));
		r.add(new Region("辽宁省", "沈阳市", "024", "210100", 41.805700, 123.431500));
		r.add(new Region("辽宁省", "大连市", "0411", "210200", 38.914000, 121.614700));
		r.add(new Region("吉林省", "长春市", "0431", "220100", 43.817100, 125.323500));
		r.add(new Region("黑龙江省", "哈尔滨市", "0451", "230100", 45.803800, 126.535000));
		r.add(new Region("江苏省", "南京市", "025", "320100", 32.060300, 118.796900));
		r.add(new Region("江苏省", "苏州市", "0512", "320500", 31.299000, 120.585300));
		r.add(new Region("浙江省", "杭州市", "0571", "330100", 30.274100, 120.155100));
		r.add(new Region("浙江省", "宁波市", "0574", "330200", 29.868300, 121.544000));
		r.add(new Region("安徽省", "合肥市", "0551", "340100", 31.820600, 117.227200));
		r.add(new Region("福建省", "福州市", "0591", "350100", 26.074500, 119.296500));
		r.add(new Region("福建省", "厦门市", "0592", "350200", 24.479800, 118.089400));
		r.add(new Region("江西省", "南昌市", "0791", "360100", 28.682000, 115.857900));
		r.add(new Region("山东省", "济南市", "0531", "370100", 36.651200, 117.120100));
		r.add(new Region("山东省", "青岛市", "0532", "370200", 36.067100, 120.382600));
		r.add(new Region("河南省", "郑州市", "0371", "410100", 34.746600, 113.625400));
		r.add(new Region("湖北省", "武汉市", "027", "420100", 30.592800, 114.305500));
		r.add(new Region("湖南省", "长沙市", "0731", "430100", 28.228200, 112.938800));
		r.add(new Region("广东省", "广州市", "020", "440100", 23.129100, 113.264400));
		r.add(new Region("广东省", "深圳市", "0755", "440300", 22.543100, 114.057900));
		r.add(new Region("广西壮族自治区", "南宁市", "0771", "450100", 22.817000, 108.366500));
		r.add(new Region("广西壮族自治区", "桂林市", "0773", "450300", 25.273600, 110.290000));
		r.add(new Region("海南省", "海口市", "0898", "460100", 20.044000, 110.199900));
		r.add(new Region("海南省", "三亚市", "0899", "460200", 18.252800, 109.512000));
		r.add(new Region("四川省", "成都市", "028", "510100", 30.572800, 104.066800));
		r.add(new Region("贵州省", "贵阳市", "0851", "520100", 26.647000, 106.630200));
		r.add(new Region("云南省", "昆明市", "0871", "530100", 25.038900, 102.718300));
		r.add(new Region("云南省", "丽江市", "0888", "530700", 26.872100, 100.233000));
		r.add(new Region("云南省", "大理白族自治州", "0872", "532900", 25.606500, 100.267600));
		r.add(new Region("西藏自治区", "拉萨市", "0891", "540100", 29.650000, 91.100000));
		r.add(new Region("陕西省", "西安市", "029", "610100", 34.341600, 108.939800));
		r.add(new Region("甘肃省", "兰州市", "0931", "620100", 36.061100, 103.834300));
		r.add(new Region("青海省", "西宁市", "0971", "630100", 36.617100, 101.778200));
		r.add(new Region("宁夏回族自治区", "银川市", "0951", "640100", 38.487200, 106.230900));
		r.add(new Region("新疆维吾尔自治区", "乌鲁木齐市", "0991", "650100", 43.825600, 87.616800));
		r.add(new Region("香港特别行政区", "", "1852", "810000", 22.319300, 114.169400));
		r.add(new Region("澳门特别行政区", "", "1853", "820000", 22.198700, 113.543900));
		REGIONS = Collections.unmodifiableList(r);
	}

	public static List<Region> regions() {
		return REGIONS;
	}

	/** The city a point lies in: the nearest known centre, or null when the point is outside the country. */
	public static Region regionOf(double latitude, double longitude) {
		if (Double.isNaN(latitude) || Double.isNaN(longitude) || latitude < 3.5 || latitude > 53.6
				|| longitude < 73.4 || longitude > 135.1) {
			return null;
		}
		Region best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Region region : REGIONS) {
			double d = distance(latitude, longitude, region.latitude, region.longitude);
			if (d < bestDistance) {
				bestDistance = d;
				best = region;
			}
		}
		return bestDistance <= MAX_CITY_DISTANCE ? best : null;
	}

	/** A city named by its name (with or without suffix), province, city code or adcode; null if unknown. */
	public static Region findRegion(String name) {
		if (name == null || name.trim().length() == 0) {
			return null;
		}
		String n = name.trim();
		for (Region region : REGIONS) {
			if (n.equals(region.cityCode) || n.equals(region.adCode) || n.equals(region.name())
					|| n.equals(region.shortName())) {
				return region;
			}
		}
		for (Region region : REGIONS) {
			if (region.name().startsWith(n) || n.startsWith(region.shortName())) {
				return region;
			}
		}
		return null;
	}

	/** The part of the city a point is in, named from its bearing and distance to the centre. */
	public static String district(Region region, double latitude, double longitude) {
		double d = distance(region.latitude, region.longitude, latitude, longitude);
		if (d < 5000) {
			return "中心城区";
		}
		String direction = direction(region.latitude, region.longitude, latitude, longitude);
		return d < 30000 ? direction + "城区" : direction + "郊县";
	}

	/** Where a point is inside its district, relative to the city centre. */
	public static String street(Region region, double latitude, double longitude) {
		double d = distance(region.latitude, region.longitude, latitude, longitude);
		if (d < 50) {
			return "市中心";
		}
		return String.format(Locale.US, "距市中心%s方向%.1f公里",
				direction(region.latitude, region.longitude, latitude, longitude), d / 1000);
	}

	/** The full address of a point inside a city: province, city, district, street. */
	public static String formatAddress(Region region, double latitude, double longitude) {
		return region.province + region.city + district(region, latitude, longitude)
				+ street(region, latitude, longitude);
	}

	/** Great-circle distance in metres. */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1);
		double p2 = Math.toRadians(lat2);
		double dp = p2 - p1;
		double dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The point at a given bearing (degrees from north) and distance (metres) from another. */
	public static LatLonPoint offset(double latitude, double longitude, double bearing, double metres) {
		double b = Math.toRadians(bearing);
		double dLat = metres * Math.cos(b) / EARTH_RADIUS;
		double dLng = metres * Math.sin(b) / (EARTH_RADIUS * Math.cos(Math.toRadians(latitude)));
		return new LatLonPoint(round6(latitude + Math.toDegrees(dLat)), round6(longitude + Math.toDegrees(dLng)));
	}

	/** A stable, non-negative hash of a text (independent of the JVM's String.hashCode). */
	public static int stableHash(String text) {
		int h = 0x811c9dc5;
		for (int i = 0; i < text.length(); i++) {
			h ^= text.charAt(i);
			h *= 0x01000193;
		}
		return h & 0x7fffffff;
	}

	/** Runs an answer on the main looper, as the real SDK delivers its results. */
	public static synchronized void postToMain(Runnable runnable) {
		if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		mainHandler.post(runnable);
	}

	private static String direction(double lat1, double lng1, double lat2, double lng2) {
		double y = Math.sin(Math.toRadians(lng2 - lng1)) * Math.cos(Math.toRadians(lat2));
		double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
				- Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lng2 - lng1));
		double bearing = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
		return DIRECTIONS[(int) Math.round(bearing / 45) % 8];
	}

	private static double round6(double v) {
		return Math.round(v * 1e6) / 1e6;
	}
}
