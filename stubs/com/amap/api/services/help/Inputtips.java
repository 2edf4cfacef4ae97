// Stand-in for the AMap search SDK class com.amap.api.services.help.Inputtips: completions for what the user types.
// The tips are the keyword itself and the keyword with common place suffixes, each in a city of the stand-in's
// gazetteer (core.StandInGeography): the requested city, or cities across the country when it is empty. They reach
// the listener on the main looper.
package com.amap.api.services.help;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.StandInGeography;

import java.util.ArrayList;
import java.util.List;

public final class Inputtips {
	private static final String[] SUFFIXES = {"", "站", "路", "广场", "酒店", "公园", "大厦", "客栈", "商场", "小区"};

	private final Context context;
	private final InputtipsListener listener;

	public Inputtips(Context context, InputtipsListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void requestInputtips(String keyword, String city) throws AMapException {
		if (keyword == null || keyword.trim().length() == 0) {
			throw new AMapException(AMapException.ERROR_INVALID_PARAMETER);
		}
		final String word = keyword.trim();
		List<StandInGeography.Region> regions = StandInGeography.regions();
		StandInGeography.Region inCity = StandInGeography.findRegion(city);
		final List<Tip> tips = new ArrayList<Tip>();
		int start = StandInGeography.stableHash(word) % regions.size();
		for (int i = 0; i < SUFFIXES.length; i++) {
			StandInGeography.Region region = inCity != null ? inCity : regions.get((start + i) % regions.size());
			String name = word.endsWith(SUFFIXES[i]) ? word : word + SUFFIXES[i];
			if (i > 0 && name.equals(word)) {
				continue;
			}
			tips.add(new Tip(name, region.province + region.city, region.adCode));
		}
		final InputtipsListener target = listener;
		// Tips are built from the gazetteer with no network request, unlike AMap, which fetches
		// them from its server.
		StandInGeography.postToMain(new Runnable() {
			@Override
			public void run() {
				if (target != null) {
					target.onGetInputtips(tips, 0);
				}
			}
		});
	}

	public interface InputtipsListener {
		void onGetInputtips(List<Tip> tipList, int rCode);
	}
}
