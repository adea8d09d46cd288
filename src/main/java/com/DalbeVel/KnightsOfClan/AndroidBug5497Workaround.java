/*
 * Listens for every global layout of the activity's content child. On each pass it reads the
 * window's visible display frame, and when that height differs from the last one seen, it sets the
 * height as the child's layout height and asks for a new layout. The last height is the only state
 * kept between passes.
 */
package com.DalbeVel.KnightsOfClan;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * A full-screen activity's content does not move above the soft keyboard by itself: on each layout
 * change this resizes the content's child to the visible display frame.
 */
class AndroidBug5497Workaround {
    /**
     * Needs the content view already set, since the constructor takes the content's first child;
     * the new instance is kept reachable only through the listener it registers.
     */
    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private final View mChildOfContent;
    private int mUsableHeightPrevious;

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                resizeChildOfContent();
            }
        });
    }

    private void resizeChildOfContent() {
        Rect visible = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(visible);
        int usableHeight = visible.bottom - visible.top;
        // requestLayout starts another layout pass that calls back here; this comparison keeps
        // that pass from resizing again.
        if (usableHeight != mUsableHeightPrevious) {
            ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
            params.height = usableHeight;
            mChildOfContent.requestLayout();
            mUsableHeightPrevious = usableHeight;
        }
    }
}
