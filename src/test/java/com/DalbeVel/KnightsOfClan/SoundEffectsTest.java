/*
 * Drives MainActivity's SoundPlayer through the shadow of its SoundPool, reaching private fields
 * by reflection. It checks deferred play of unloaded sounds, lookup of bare file names, the id
 * cached for each name, clamping of volume to 0..1, and that unloading or ending the player makes
 * later plays fail.
 */
package com.DalbeVel.KnightsOfClan;

import static com.DalbeVel.KnightsOfClan.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

import android.media.SoundPool;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;

public class SoundEffectsTest extends AppTestBase {
    @Test
    public void loadsPlaysAndControlsSounds() throws Exception {
        SoundPlayer player = getStaticField(MainActivity.class, "m_soundPlayer");
        SoundPool pool = getField(player, "mSoundPool");
        ShadowSoundPool shadow = shadowOf(pool);
        String abs = "/sdcard/sfx/hit.wav";
        // Nothing is loaded yet, so play returns -1; notifyPathLoaded below then plays the sound
        // once, as the playback count of 1 shows.
        assertEquals(-1, playSoundPool(abs));
        assertFalse(shadow.wasPathPlayed(abs));
        shadow.notifyPathLoaded(abs, true);
        assertEquals(1, shadow.getPathPlaybacks(abs).size());
        int stream = playSoundPool(abs);
        assertNotEquals(-1, stream);
        assertEquals(2, shadow.getPathPlaybacks(abs).size());
        String later = "/sdcard/sfx/later.wav";
        player.preloadSound(later);
        shadow.notifyPathLoaded(later, true);
        assertFalse(shadow.wasPathPlayed(later));

        Files.write(new File(GetExternalFileDirectory(), "ext.wav").toPath(), new byte[44]);
        for (String name : new String[] {"ext.wav", "click.wav", "gone.wav"}) assertEquals(-1, playSoundPool(name));
        Files.write(new File(GetExternalFileDirectory(), "gone.wav").toPath(), new byte[44]);
        playSoundPool("gone.wav");
        // gone.wav had no file on its first play and still maps to -1 after the file is written,
        // so a failed lookup stays in the id map.
        Map<String, Integer> ids = getField(player, "mPathSoundIdMap");
        assertNotEquals(-1, (int) ids.get("ext.wav"));
        assertNotEquals(-1, (int) ids.get("click.wav"));
        assertEquals(-1, (int) ids.get("gone.wav"));

        player.setSoundsVolume(1.5f);
        assertEquals(1f, player.getSoundsVolume(), 0);
        playSoundPool(abs);
        // Index 2 is the third playback of abs, and its left volume of 1 shows that the requested
        // 1.5 was clamped.
        assertEquals(1f, shadow.getPathPlaybacks(abs).get(2).leftVolume, 0);
        player.setSoundsVolume(-2f);
        assertEquals(0f, player.getSoundsVolume(), 0);
        player.pauseSound(stream);
        player.resumeSound(stream);
        player.stopSound(stream);
        player.pauseAllSounds();
        player.resumeAllSounds();
        player.stopAllSounds();
        player.unloadSound(abs);
        assertEquals(-1, playSoundPool(abs));

        player.end();
        // end replaces the pool, so click.wav, which loaded earlier, no longer plays.
        assertNotSame(pool, getField(player, "mSoundPool"));
        assertEquals(-1, playSoundPool("click.wav"));
    }
}
