// Stand-in for the AMap search SDK class com.amap.api.services.help.Tip: one input completion.
package com.amap.api.services.help;

public class Tip {
	private final String name;
	private final String district;
	private final String adcode;

	Tip(String name, String district, String adcode) {
		this.name = name;
		this.district = district;
		this.adcode = adcode;
	}

	public String getName() {
		return name;
	}

	public String getDistrict() {
		return district;
	}

	public String getAdcode() {
		return adcode;
	}

	@Override
	public String toString() {
		return name;
	}
}
