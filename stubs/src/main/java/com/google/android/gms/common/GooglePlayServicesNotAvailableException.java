// Stand-in for Play services' GooglePlayServicesNotAvailableException; the stand-ins never throw it.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
