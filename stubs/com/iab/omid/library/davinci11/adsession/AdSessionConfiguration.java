// Stand-in for IAB Open Measurement SDK: an ad session's owners and verification-script setting.
package com.iab.omid.library.davinci11.adsession;

public final class AdSessionConfiguration {
	private final Owner impressionOwner;
	private final Owner videoEventsOwner;
	private final boolean isolateVerificationScripts;

	private AdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner, boolean isolateVerificationScripts) {
		this.impressionOwner = impressionOwner;
		this.videoEventsOwner = videoEventsOwner;
		this.isolateVerificationScripts = isolateVerificationScripts;
	}

	/**
	 * The OM SDK throws IllegalArgumentException for a null impression owner, but this stub
	 * accepts any.
	 */
	public static AdSessionConfiguration createAdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner, boolean isolateVerificationScripts) {
		return new AdSessionConfiguration(impressionOwner, videoEventsOwner, isolateVerificationScripts);
	}

	public boolean isNativeImpressionOwner() {
		return impressionOwner == Owner.NATIVE;
	}
}
