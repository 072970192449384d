// Stands in for the AppNexus SDK (com.appnexus.opensdk): a native ad's answer. The stand-in
// serves no native ads, so nothing implements it.
package com.appnexus.opensdk;

public interface NativeAdResponse {
}
