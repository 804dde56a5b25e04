// Stand-in for the legacy AdMob SDK (com.google.ads), an ad service that is not rebuilt here.
// A request carries nothing to a server: there is none.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode { NO_FILL }

	public void addTestDevice(String deviceId) {
	}
}
