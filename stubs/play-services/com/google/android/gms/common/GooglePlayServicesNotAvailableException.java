/*
 * Stand-in for Google Play services' exception of the same name (see AdvertisingIdClient here).
 */
package com.google.android.gms.common;

/**
 * Lacks errorCode, unlike Play services.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
