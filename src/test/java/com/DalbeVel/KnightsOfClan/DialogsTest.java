/*
 * Opens the message, modal, quit, close and input dialogs through MainActivity's static calls and
 * drives them by their buttons. It checks their texts, the open-state queries and the input text
 * they hand back, and that the quit and close confirmations end the app.
 */
package com.DalbeVel.KnightsOfClan;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.DalbeVel.KnightsOfClan.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Process;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class DialogsTest extends AppTestBase {
    static AlertDialog shown(String title, String message, String ok, String cancel) {
        // Idles first so a dialog posted to the main thread is already showing; an expected empty
        // label stands for a button given no text.
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(title, "" + shadowOf(d).getTitle());
        assertEquals(message, "" + shadowOf(d).getMessage());
        assertEquals(ok, "" + d.getButton(BUTTON_POSITIVE).getText());
        assertEquals(cancel, "" + d.getButton(BUTTON_NEGATIVE).getText());
        return d;
    }

    static void click(AlertDialog d, int button) {
        // Each click must also dismiss the dialog.
        d.getButton(button).performClick();
        idle();
        assertFalse(d.isShowing());
    }

    // the exit timer releases the wake lock and kills the process (Robolectric only records it)
    static void awaitExit() throws InterruptedException {
        assertFalse(DemoRenderer.ms_isAlive);
        until(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(m_wakeLock.isHeld());
    }

    @Test
    public void messageBoxesShowTextsAndModalStateFollows() {
        OpenMessageBox("Notice", "Saved.", "OK");
        click(shown("Notice", "Saved.", "OK", ""), BUTTON_POSITIVE);
        assertEquals(0, IsOpenModalMessageBox());
        OpenModalMessageBox("Wait", "Loading", "Close");
        AlertDialog d = shown("Wait", "Loading", "Close", "");
        assertEquals(1, IsOpenModalMessageBox());
        d.onBackPressed();
        idle();
        // Back may or may not close the modal box; the query only has to match whether it is still
        // showing.
        assertEquals(d.isShowing() ? 1 : 0, IsOpenModalMessageBox());
        click(d, BUTTON_POSITIVE);
        assertEquals(0, IsOpenModalMessageBox());
    }

    @Test
    public void quitAndCloseButtonsEndTheApp() throws Exception {
        OpenQuitMessageBox("Update", "Too old.", "Quit");
        AlertDialog quit = shown("Update", "Too old.", "Quit", "");
        click(quit, BUTTON_POSITIVE);
        awaitExit();
        showCloseDialog("Exit", "Leave?", "Yes", "No");
        idle();
        // Once the app is no longer alive the close dialog is not shown, so the latest dialog is
        // still the quit box.
        assertSame(quit, ShadowAlertDialog.getLatestAlertDialog());

        // Resets the kill record, the wake lock and the alive flag so the second exit can be
        // checked the same way.
        ShadowProcess.clearKilledProcesses();
        AcquireWakeLock();
        DemoRenderer.ms_isAlive = true;
        showCloseDialog("Exit", "Leave?", "Yes", "No");
        click(shown("Exit", "Leave?", "Yes", "No"), BUTTON_NEGATIVE);
        // The negative button keeps the app running.
        assertTrue(DemoRenderer.ms_isAlive);
        showCloseDialog("Exit", "Leave?", "Yes", "No");
        click(shown("Exit", "Leave?", "Yes", "No"), BUTTON_POSITIVE);
        awaitExit();
    }

    @Test
    public void inputDialogGivesTypedTextOrNothing() {
        OpenInputDialog("Name", "Knight", "OK", "Cancel");
        // The input dialog has no message; its second argument prefills the edit field.
        AlertDialog d = shown("Name", "", "OK", "Cancel");
        assertEquals(1, IsOpenInputDialog());
        EditText edit = d.findViewById(R.id.editTextDialogUserInput);
        assertEquals("Knight", "" + edit.getText());
        edit.setText("Arthur");
        click(d, BUTTON_POSITIVE);
        assertEquals("Arthur", GetInputDialogText());
        assertEquals(0, IsOpenInputDialog());

        OpenInputDialog("Name", "Knight", "OK", "Cancel");
        d = shown("Name", "", "OK", "Cancel");
        edit = d.findViewById(R.id.editTextDialogUserInput);
        edit.setText("Lancelot");
        // Cancel discards the typed text, so the dialog hands back an empty string.
        click(d, BUTTON_NEGATIVE);
        assertEquals("", GetInputDialogText());
        assertEquals(0, IsOpenInputDialog());
    }
}
