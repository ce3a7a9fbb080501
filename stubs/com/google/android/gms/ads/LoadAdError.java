// Stand-in for AdMob's LoadAdError: the type of the failure callback's argument; the stand-in never fails a load.
package com.google.android.gms.ads;

public final class LoadAdError {
    private LoadAdError() {
    }
}
