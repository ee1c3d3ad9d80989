/*
 * Starts the license screen in a test run where no server is set up, and expects a warning toast
 * beginning "ATTENZIONE: ", the screen finishing, and no other screen started.
 */
package milara.rtvoice;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

    @Test
    public void unreachableLicenceServerRefusesAndCloses() {
        // Runs AsyncTask background work inline on the calling thread, so the check is over before
        // setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        // Delivers the main-looper messages queued during setup, such as the task's result, before
        // the asserts.
        ShadowLooper.idleMainLooper();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ATTENZIONE: "));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
