// Stand-in for Google Play services' exception (not rebuilt here); the stand-ins never throw it.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
