/*
 * Robolectric tests that launching the streaming activity with unusable launch data shows the
 * common error dialog, comparing its title and message with ErrorCodeManager's strings.
 */
package jp.co.tb.kan4.game.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.tb.kan4.game.context.ErrorCodeManager;

public class LaunchErrorTest extends SessionTestBase {

    /**
     * Built once per test instance from resources, which needs the application to be available
     * when the test object is created.
     */
    private final String[] commonError = {ErrorCodeManager.getCommonErrorTitle(), ErrorCodeManager.getCommonErrorMessage()};

    @Test
    public void launchWithoutSessionShowsCommonErrorAndOkFinishes() {
        launch(new Intent(RuntimeEnvironment.getApplication(), StreamingModeActivity.class));
        assertArrayEquals(commonError, latestDialog());
        // Pressing OK on the error dialog is expected to finish the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void staleStartTimeShowsCommonError() throws Exception {
        // A start time 6000 ms in the past is expected to be refused in the same way as a launch
        // with no session.
        launch(launchIntent("0x200").putExtra("starttime", System.currentTimeMillis() - 6000));
        assertArrayEquals(commonError, latestDialog());
    }
}
