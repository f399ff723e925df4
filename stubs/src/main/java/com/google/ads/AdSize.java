// Stand-in for AdMob's AdSize (legacy com.google.ads SDK).
package com.google.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();
	public static final AdSize SMART_BANNER = new AdSize();
}
