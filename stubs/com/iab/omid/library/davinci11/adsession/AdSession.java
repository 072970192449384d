// Stand-in for IAB Open Measurement SDK: an ad session with an id; records start, finish, the
// impression, the ad view and the friendly obstructions.
package com.iab.omid.library.davinci11.adsession;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AdSession {
	private final String adSessionId = UUID.randomUUID().toString();
	private final AdSessionConfiguration configuration;
	private final AdSessionContext context;
	boolean started;
	boolean finished;
	boolean impression;
	View adView;
	final List<View> friendlyObstructions = new ArrayList<View>();

	private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
		this.configuration = configuration;
		this.context = context;
	}

	/**
	 * Unlike the OM SDK, which throws IllegalStateException when called before Omid activation,
	 * this stub always creates a session.
	 */
	public static AdSession createAdSession(AdSessionConfiguration adSessionConfiguration, AdSessionContext adSessionContext) {
		return new AdSession(adSessionConfiguration, adSessionContext);
	}

	public String getAdSessionId() {
		return adSessionId;
	}

	public void start() {
		started = true;
	}

	public void finish() {
		finished = true;
	}

	public void registerAdView(View view) {
		if (view == null) {
			throw new IllegalArgumentException("AdView is null");
		}
		adView = view;
	}

	public void addFriendlyObstruction(View view) {
		if (view == null) {
			throw new IllegalArgumentException("FriendlyObstruction is null");
		}
		friendlyObstructions.add(view);
	}
}
