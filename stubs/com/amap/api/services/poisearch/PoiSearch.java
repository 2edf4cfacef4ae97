// Stand-in for the AMap search SDK class com.amap.api.services.poisearch.PoiSearch: keyword search for places.
// The places are named after the keyword and lie in the stand-in's gazetteer (core.StandInGeography): around the
// centre of the query's city, or one in each known city when the city is empty (nationwide). A city it doesn't know
// gives no places but the cities where the keyword is found. Answers reach the listener on the main looper.
package com.amap.api.services.poisearch;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StandInGeography;
import com.amap.api.services.core.SuggestionCity;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes no request: places are generated from the keyword's hash and a local table, so the same
 * query always gives the same invented places, and only the callback is posted to the main looper.
 */
public class PoiSearch {
	/** Places a search finds in one city. */
	private static final int PLACES_PER_CITY = 25;
	/**
	 * Each suggested city claims PLACES_PER_CITY matches whatever the keyword, where the SDK
	 * reports the counts its server finds.
	 */
	private static final int MAX_SUGGESTED_CITIES = 10;

	private final Context context;
	private Query query;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		this.context = context;
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void searchPOIAsyn() {
		final OnPoiSearchListener target = listener;
		final Query q = query;
		final PoiResult result;
		final int rCode;
		String word = q == null ? null : (isEmpty(q.getQueryString()) ? q.getCategory() : q.getQueryString());
		if (isEmpty(word) || q.getPageSize() <= 0 || q.getPageNum() < 0) {
			result = null;
			rCode = AMapException.CODE_INVALID_PARAMETER;
		} else {
			result = search(q, word.trim());
			rCode = 0;
		}
		StandInGeography.postToMain(new Runnable() {
			@Override
			public void run() {
				if (target != null) {
					target.onPoiSearched(result, rCode);
				}
			}
		});
	}

	private static PoiResult search(Query q, String word) {
		List<StandInGeography.Region> regions = StandInGeography.regions();
		List<PoiItem> all = new ArrayList<PoiItem>();
		List<SuggestionCity> suggestions = new ArrayList<SuggestionCity>();
		int hash = StandInGeography.stableHash(word);
		if (isEmpty(q.getCity())) {
			int start = hash % regions.size();
			for (int i = 0; i < regions.size(); i++) {
				StandInGeography.Region region = regions.get((start + i) % regions.size());
				all.add(place(region, word, 0, word + "(" + region.shortName() + ")"));
			}
		} else {
			StandInGeography.Region region = StandInGeography.findRegion(q.getCity());
			if (region != null) {
				for (int i = 0; i < PLACES_PER_CITY; i++) {
					String title = i == 0 ? word : word + "(" + region.shortName() + "第" + (i + 1) + "店)";
					all.add(place(region, word, i, title));
				}
			} else {
				int start = hash % regions.size();
				for (int i = 0; i < MAX_SUGGESTED_CITIES && i < regions.size(); i++) {
					StandInGeography.Region r = regions.get((start + i) % regions.size());
					suggestions.add(new SuggestionCity(r.name(), r.cityCode, r.adCode, PLACES_PER_CITY));
				}
			}
		}
		int from = q.getPageNum() * q.getPageSize();
		ArrayList<PoiItem> page = new ArrayList<PoiItem>();
		for (int i = from; i < all.size() && i < from + q.getPageSize(); i++) {
			page.add(all.get(i));
		}
		int pageCount = (all.size() + q.getPageSize() - 1) / q.getPageSize();
		return new PoiResult(q, page, suggestions, pageCount);
	}

	/** The index-th place named after the word in a city: on a spiral round the centre, turned by the word. */
	private static PoiItem place(StandInGeography.Region region, String word, int index, String title) {
		int h = StandInGeography.stableHash(word + "@" + region.adCode);
		double bearing = (h % 360 + index * 137.508) % 360;
		double metres = 300 + h % 1200 + 600 * Math.sqrt(index);
		LatLonPoint point = StandInGeography.offset(region.latitude, region.longitude, bearing, metres);
		String snippet = StandInGeography.district(region, point.getLatitude(), point.getLongitude())
				+ StandInGeography.street(region, point.getLatitude(), point.getLongitude());
		// The id comes from the title, adcode and index, so it stays the same from run to run but
		// names no real AMap place.
		String id = "B0" + Integer.toHexString(StandInGeography.stableHash(title + "#" + region.adCode + "#" + index))
				.toUpperCase();
		return new PoiItem(id, point, title, snippet);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static class Query {
		private final String queryString;
		private final String category;
		private final String city;
		private int pageSize = 20;
		private int pageNum = 0;

		public Query(String query, String ctgr, String city) {
			this.queryString = query;
			this.category = ctgr;
			this.city = city;
		}

		public String getQueryString() {
			return queryString;
		}

		public String getCategory() {
			return category;
		}

		public String getCity() {
			return city;
		}

		public int getPageSize() {
			return pageSize;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public int getPageNum() {
			return pageNum;
		}

		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof Query)) {
				return false;
			}
			Query other = (Query) o;
			return same(queryString, other.queryString) && same(category, other.category) && same(city, other.city)
					&& pageSize == other.pageSize && pageNum == other.pageNum;
		}

		@Override
		public int hashCode() {
			int h = queryString == null ? 0 : queryString.hashCode();
			h = h * 31 + (category == null ? 0 : category.hashCode());
			h = h * 31 + (city == null ? 0 : city.hashCode());
			return h * 31 * 31 + pageSize * 31 + pageNum;
		}

		private static boolean same(String a, String b) {
			return a == null ? b == null : a.equals(b);
		}
	}

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail result, int rCode);
	}
}
