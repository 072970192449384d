// Stand-in for IAB Open Measurement SDK: who owns impression and video events.
package com.iab.omid.library.davinci11.adsession;

public enum Owner {
	NATIVE
}
