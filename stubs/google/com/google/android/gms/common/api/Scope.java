// Stand-in for Google Play services' Scope: names an OAuth scope (unused by the stand-in) (not the real SDK)
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String uri) {
    }
}
