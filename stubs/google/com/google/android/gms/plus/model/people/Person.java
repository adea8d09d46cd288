// Stand-in for Google+ Person: the signed-in user (not the real SDK)
package com.google.android.gms.plus.model.people;

public interface Person {
    String getId();
}
