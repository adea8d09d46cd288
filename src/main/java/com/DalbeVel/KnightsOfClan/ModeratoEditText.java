/*
 * An EditText that moves focus back to the attached GL surface view on the Back key and reports
 * every key-down event as handled.
 */
package com.DalbeVel.KnightsOfClan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

class ModeratoEditText extends EditText 
{
	private DemoGLSurfaceView mSurfaceView;
	
	public ModeratoEditText(final Context pContext) {
		super(pContext);
	} 
	public ModeratoEditText(final Context pContext, final AttributeSet pAttributeSet) 
	{
		super(pContext, pAttributeSet);
	}
	public ModeratoEditText(final Context pContext, final AttributeSet pAttributeSet, final int pDefStyle) 
	{
		super(pContext, pAttributeSet, pDefStyle);
	}

	public void setSurfaceView(DemoGLSurfaceView surfaceview) 
	{
		this.mSurfaceView = surfaceview;
	}


	/**
	 * The superclass handles the key first. Returning true for every key stops the event from
	 * propagating further. setSurfaceView must be called before a Back press, because mSurfaceView
	 * starts out null.
	 */
	@Override
	public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) 
	{
		super.onKeyDown(pKeyCode, pKeyEvent);

		if (pKeyCode == KeyEvent.KEYCODE_BACK)
			this.mSurfaceView.requestFocus();
		
		return true;
	}
}
