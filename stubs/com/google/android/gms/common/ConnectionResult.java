// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: only the type
// that GoogleApiClient.OnConnectionFailedListener names (no client is ever built here).
package com.google.android.gms.common;

public final class ConnectionResult
{
    private ConnectionResult() {}
}
