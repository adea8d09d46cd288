/*
 * Exercises the game view's keyboard path and the music player through MainActivity's static
 * calls. Back handling is split between the key handler and the next rendered frame. Typed text
 * flows through the edit text into the input-dialog draft and then the commit. Music load, play,
 * pause, resume, volume and stop are checked against Robolectric's MediaPlayer shadow.
 */
package com.DalbeVel.KnightsOfClan;

import static com.DalbeVel.KnightsOfClan.engine.ShadowMainActivity.callsOf;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;
import static org.robolectric.util.ReflectionHelpers.*;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class GameViewAndMusicTest extends AppTestBase {
    DemoGLSurfaceView view() {
        // The game view is the first child of the content frame.
        return (DemoGLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    ShadowInputMethodManager imm() {
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
    }

    @Test
    public void backKeyHidesKeyboardAndReachesEngineOnNextFrame() {
        MainActivity.ShowKeyboard();
        assertTrue(imm().isSoftInputVisible());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(imm().isSoftInputVisible());
        assertEquals(0, MainActivity.IsOpenInputDialog());
        // The key is only stored here; DemoRenderer passes it to the engine on the next frame and
        // resets it to -1, so a second frame adds no call.
        assertEquals(0, callsOf("nativeOnPressBackButton").size());
        view().mRenderer.onDrawFrame(null);
        view().mRenderer.onDrawFrame(null);
        assertEquals(1, callsOf("nativeOnPressBackButton").size());
    }

    @Test
    public void typedTextBecomesDraftAndDoneCommitsIt() {
        MainActivity.ShowKeyboard();
        assertTrue(imm().isSoftInputVisible());
        assertEquals(1, MainActivity.IsOpenInputDialog());
        EditorInfo keyboard = new EditorInfo();
        InputConnection ic = view().onCreateInputConnection(keyboard);
        // The mask includes the no-enter flag, so equality also proves that flag is clear.
        assertEquals(EditorInfo.IME_ACTION_DONE, keyboard.imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION));
        assertEquals(0, keyboard.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The draft is not the raw committed text: the two non-Latin characters arrive replaced as
        // the assertion shows.
        ic.commitText("a\u119eb\u11a2", 1);
        assertEquals("a·b‥", MainActivity.GetInputDialogTextInDraft());
        // Done commits the draft and hides the keyboard, which also closes the input state.
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("a·b‥", MainActivity.GetInputDialogText());
        assertEquals(0, MainActivity.IsOpenInputDialog());
        assertFalse(imm().isSoftInputVisible());
    }

    @Test
    public void musicLoadsPlaysOnlyWhileResumedPausesResumesStopsAndClampsVolume() throws Exception {
        File f = new File(activity.getExternalFilesDir(null), "m.ogg");
        f.createNewFile();
        String p = f.getAbsolutePath();
        // The shadow player can only prepare a data source whose duration was registered
        // beforehand.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity.loadMediaPlayer(p);
        Object music = getStaticField(MainActivity.class, "m_musicPlayer");
        MediaPlayer mp = getField(music, "mMediaPlayer");
        ShadowMediaPlayer s = shadowOf(mp);
        assertEquals(PREPARED, s.getState());
        controller.pause();
        // Playing while the activity is paused does not start the track.
        MainActivity.playMediaPlayer(p);
        assertFalse(mp.isPlaying());
        controller.resume();
        MainActivity.playMediaPlayer(p);
        assertTrue(mp.isPlaying());
        assertTrue(mp.isLooping());
        // Advances the clock one second so the later resume can be told apart from a restart.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        MainActivity.pauseMediaPlayer();
        assertEquals(PAUSED, s.getState());
        // The same path while paused resumes without seeking, so the position stays at or past
        // 1000 ms.
        MainActivity.playMediaPlayer(p);
        idle();
        assertTrue(mp.isPlaying());
        assertTrue(mp.getCurrentPosition() >= 1000);
        MainActivity.setMediaPlayerVolume(2);
        assertEquals(1, s.getLeftVolume(), 0);
        MainActivity.setMediaPlayerVolume(-1);
        assertEquals(0, s.getLeftVolume(), 0);
        MainActivity.stopMediaPlayer();
        // Stop releases the player, so the same path would have to be prepared again.
        assertEquals(END, s.getState());
        assertNull(getField(music, "mMediaPlayer"));
        // A relative name missing from the external files directory is loaded as an asset; the
        // provider gives any source a duration.
        ShadowMediaPlayer.setMediaInfoProvider(asset -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity.loadMediaPlayer("click.wav");
        MainActivity.playMediaPlayer("click.wav");
        assertTrue(((MediaPlayer) getField(music, "mMediaPlayer")).isPlaying());
    }
}
