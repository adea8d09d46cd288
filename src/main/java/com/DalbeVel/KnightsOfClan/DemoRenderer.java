package com.DalbeVel.KnightsOfClan;

import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the game view: starts the engine on the surface, resizes it, has it render each frame
 * and hands it the back key pressed since the last frame.
 */
class DemoRenderer implements GLSurfaceView.Renderer {
    /**
     * False once a quit button was pressed.
     */
    public static boolean ms_isAlive = true;
    /**
     * True once the engine is shut down; nothing may call it after that.
     */
    public static boolean ms_isDestroied = false;

    private AssetManager mAssetManager;
    private int mWidth;
    private int mHeight;

    public void SetAssetManager(AssetManager assetManager) {
        mAssetManager = assetManager;
    }

    public void SetSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        MainActivity.nativeInit(mWidth, mHeight, mAssetManager);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        MainActivity.nativeResize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (MainActivity.m_iKey == KeyEvent.KEYCODE_BACK) {
            MainActivity.m_iKey = -1;
            MainActivity.nativeOnPressBackButton();
        }
        MainActivity.nativeRender();
    }
}
