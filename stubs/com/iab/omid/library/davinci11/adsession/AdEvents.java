// Stand-in for IAB Open Measurement SDK: the events of one ad session (the impression).
package com.iab.omid.library.davinci11.adsession;

public final class AdEvents {
	private final AdSession adSession;

	private AdEvents(AdSession adSession) {
		this.adSession = adSession;
	}

	public static AdEvents createAdEvents(AdSession adSession) {
		if (adSession == null) {
			throw new IllegalArgumentException("AdSession is null");
		}
		return new AdEvents(adSession);
	}

	// An impression counts only while the session runs.
	public void impressionOccurred() {
		if (!adSession.started || adSession.finished) {
			throw new IllegalStateException("AdSession is not running");
		}
		adSession.impression = true;
	}
}
