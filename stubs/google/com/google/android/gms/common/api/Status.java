// Stand-in for Google Play services' Status: the outcome of a call (only success is ever reported) (not the real SDK)
package com.google.android.gms.common.api;

public final class Status {
}
