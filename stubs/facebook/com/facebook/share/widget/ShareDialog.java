// Stand-in for the Facebook SDK's ShareDialog: a field type only (not the real SDK).
package com.facebook.share.widget;

public class ShareDialog {
}
