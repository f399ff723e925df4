// Stand-in for Play services' ConnectionResult: only the success code is used.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;
}
