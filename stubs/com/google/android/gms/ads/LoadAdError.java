// Stand-in for the Google Mobile Ads SDK (not served here): an ad that did not load.
package com.google.android.gms.ads;

public class LoadAdError {
}
