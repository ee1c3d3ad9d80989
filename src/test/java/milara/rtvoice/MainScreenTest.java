/*
 * Checks the main voice-recognition screen right after start-up. It covers the vehicle-type
 * spinner, the microphone label, and the folder created under the app's external files directory.
 * It also covers the info screen that shows that folder's path and the back button that asks for
 * confirmation before closing.
 */
package milara.rtvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * JUnit makes a new test instance per method, so each test gets a freshly set-up activity.
     */
    private final VoiceRecognitionActivity activity = Robolectric.buildActivity(VoiceRecognitionActivity.class).setup().get();

    @Test
    public void opensWithVehicleTypesMicOffAndStorageFolder() {
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerType);
        assertEquals(3, spinner.getCount());
        assertEquals("Autoveicolo", spinner.getSelectedItem().toString());
        assertEquals(activity.getString(R.string.label_mic_off), ((TextView) activity.findViewById(R.id.toggleButtonTitle)).getText().toString());
        // getExternalFilesDir(null) is the root of the app's external files, so this is the same
        // folder the info test gets from getExternalFilesDir("milaraRtVoice").
        assertTrue(new File(activity.getExternalFilesDir(null), "milaraRtVoice").isDirectory());
    }

    @Test
    public void infoMenuShowsTheStorageFolder() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_info));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());

        // The info screen is built from the captured Intent, so it sees whatever extras the main
        // screen put into it.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started).setup().get();
        assertEquals(activity.getExternalFilesDir("milaraRtVoice").getAbsolutePath(),
                ((TextView) info.findViewById(R.id.infoURL)).getText().toString());
    }

    @Test
    public void backAsksBeforeClosing() {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog alone must not close the screen; only its positive button may.
        assertFalse(activity.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted to the main looper before checking that the activity is
        // finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
