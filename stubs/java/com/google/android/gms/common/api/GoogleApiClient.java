// Stand-in for Google Play services' GoogleApiClient: only held as a type, never connected.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
