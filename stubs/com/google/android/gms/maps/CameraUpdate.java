/* Stand-in for Google Play services' camera move; the stand-in map draws no camera. */
package com.google.android.gms.maps;

public final class CameraUpdate {
}
