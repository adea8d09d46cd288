/*
 * Runs an OpenGL ES 2 surface drawn by DemoRenderer and poses as a text editor. The input
 * connection, single-line setup and Done action all come from the ModeratoEditText passed to
 * setEditText, so that call must come before the keyboard asks for a connection. Each text change
 * is sent whole to MainActivity as a draft, and Done commits it and hides the keyboard. Size and
 * asset manager reach the engine only when the surface is created. Detaching shuts the engine down
 * and raises the flag that stops background-download calls.
 */
package com.DalbeVel.KnightsOfClan;

import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * The game view. The soft keyboard types into it, and it hands that input to its edit text, whose
 * text goes to MainActivity as the input dialog's draft.
 */
class DemoGLSurfaceView extends GLSurfaceView {
    DemoRenderer mRenderer;
    private ModeratoEditText mEditText;

    public DemoGLSurfaceView(Context context) {
        super(context);
        // The client version has to be set before setRenderer starts the GL thread.
        setEGLContextClientVersion(2);
        mRenderer = new DemoRenderer();
        setRenderer(mRenderer);
        // Lets the view take focus from a touch, so the keyboard can attach to it.
        setFocusableInTouchMode(true);
    }

    public void SetAssetManager(AssetManager assetManager) {
        mRenderer.SetAssetManager(assetManager);
    }

    /**
     * Only stored in the renderer; the engine gets it in onSurfaceCreated, so it must be set
     * before the surface exists.
     */
    public void SetSize(int width, int height) {
        mRenderer.SetSize(width, height);
    }

    public void UpdateBackgroundDownload() {
        if (!DemoRenderer.ms_isDestroied) {
            MainActivity.nativeUpdateBackgroundDownload();
        }
    }

    public void setEditText(ModeratoEditText editText) {
        mEditText = editText;
        mEditText.setSurfaceView(this);
        mEditText.setSingleLine();
        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Gets the full current text on every edit, including the empty text that clearText
            // sets.
            public void afterTextChanged(Editable s) {
                MainActivity.SetInputDialogTextInDraft(s.toString());
            }
        });
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other actions return false so the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    MainActivity.CommitInputDialogText();
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return mEditText.onCreateInputConnection(outAttrs);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
        MainActivity.m_keyboardInputValid = false;
    }

    public void clearText() {
        mEditText.setText("");
    }

    @Override
    protected void onDetachedFromWindow() {
        // The engine is shut down first; once the flag is set, UpdateBackgroundDownload no longer
        // calls it.
        MainActivity.nativeDone();
        DemoRenderer.ms_isDestroied = true;
        super.onDetachedFromWindow();
    }
}
