// Stand-in for AdMob's AdRequest (legacy com.google.ads SDK); carries nothing.
package com.google.ads;

public class AdRequest {
}
