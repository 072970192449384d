// Stand-in for IAB Open Measurement SDK: the integration partner (name and version).
package com.iab.omid.library.davinci11.adsession;

public final class Partner {
	private final String name;
	private final String version;

	private Partner(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public static Partner createPartner(String name, String version) {
		return new Partner(name, version);
	}

	public String getName() {
		return name;
	}
}
