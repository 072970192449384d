// Stands in for the AppNexus SDK (com.appnexus.opensdk): why an ad request failed.
package com.appnexus.opensdk;

public enum ResultCode {
	INVALID_REQUEST
}
