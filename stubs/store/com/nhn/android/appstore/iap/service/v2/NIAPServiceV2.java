// Stand-in for the N store billing service type (not the real SDK): only held as a field.
package com.nhn.android.appstore.iap.service.v2;

public interface NIAPServiceV2 {
}
