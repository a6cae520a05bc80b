/*
 * Tests the session as the game server sees it. Each test connects through the base class, writes
 * server lines such as CLOSE and APPMSG through toClient, and checks what the activity sends back,
 * the dialogs and notifications it shows, whether it finishes, and what it saves. Tests that loop
 * over cases, or compare two system types, call endSession mid-test so each case gets a fresh
 * activity and server.
 */
package jp.co.tb.kan4.game.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.Button;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.tb.kan4.fukuoka.R;
import jp.co.tb.kan4.game.context.ErrorCodeManager;
import jp.co.tb.kan4.game.gcdongle.GCClientBufferView;
import jp.co.tb.kan4.game.gcdongle.GCClientNativeBufferView;
import jp.gcluster.app.SharedApplication;

public class StreamingSessionTest extends SessionTestBase {

    /**
     * Expected texts come from the app's own resources, so they follow any change of wording.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** サーバが CLOSE を送って接続を切ります。 */
    private void serverCloses(int reason) throws Exception {
        // Reset first so the wait below and latestDialog only see an alert raised by this close.
        ShadowAlertDialog.reset();
        toClient.println("CLOSE " + reason + " 7");
        // Closing after the line lets the activity read CLOSE and then hit end of stream.
        client.close();
        // Waits up to 100 × 20 ms = 2 s for an alert or for finishing, and returns quietly on
        // timeout so the caller's asserts report it.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void connectsWithAudioAndDecoderOfSystemType() throws Exception {
        launch(launchIntent("0x200"));
        // The progress dialog is expected before the server accepts, and it is dismissed only once
        // TOUCHNAME has been sent.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        accept();
        // Handshake order for 0x200: TOKEN with the token extra, AUDIO at 44100, DECODER 1 0, and
        // the native buffer view.
        assertEquals("TOKEN token-1", next());
        assertTrue(next().startsWith("AUDIO 44100 "));
        assertEquals("DECODER 1 0", next());
        assertTrue(videoView() instanceof GCClientNativeBufferView);
        assertEquals("TOUCHNAME SingleGameApp Android", next());
        assertFalse(progress.isShowing());
        endSession();

        launch(launchIntent("0x101"));
        accept();
        // Skips the TOKEN line; 0x101 gives AUDIO at 48000, DECODER 0 0, and exactly
        // GCClientBufferView, not a subclass.
        next();
        assertTrue(next().startsWith("AUDIO 48000 "));
        assertEquals("DECODER 0 0", next());
        assertEquals(GCClientBufferView.class, videoView().getClass());
        await("TOUCHNAME SingleGameApp Android");
    }

    @Test
    public void secondPortalConfigEndsSessionOnlyAfterOwnGame() throws Exception {
        connect("0x200");
        toClient.println("APPMSG INPUTCONFIG:othergame:pad");
        toClient.println("APPMSG INPUTCONFIG:portal");
        toClient.println("APPMSG GC_ExitFromSystemMenuConfirmation");
        // No line within 300 ms and no finishing, so these three messages alone do not end the
        // session; finishing is checked only after the second portal config and a CLOSE with
        // reason 0.
        assertTrue(drain(300).isEmpty());
        assertFalse(activity.isFinishing());
        toClient.println("APPMSG INPUTCONFIG:portal");
        serverCloses(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ownGameConfigThenPortalEndsSession() throws Exception {
        connect("0x200");
        toClient.println("APPMSG INPUTCONFIG:ribbon:pad");
        toClient.println("APPMSG INPUTCONFIG:portal");
        // Up to 100 drains of 20 ms, 2 s in all, with no CLOSE from the server: the portal config
        // after the ribbon config ends the session by itself.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++)
            drain(20);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherTitleOrFailedStartShowsError() throws Exception {
        for (String failed : new String[] {"APPMSG INPUTCONFIG:othergame:pad", "APPMSG GAMESTART:-3;"}) {
            connect("0x200");
            // Reset after connect so the wait below stops only at the error dialog raised by this
            // message.
            ShadowAlertDialog.reset();
            toClient.println(failed);
            for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++)
                drain(20);
            assertArrayEquals(new String[] {ErrorCodeManager.getCommonErrorTitle(), ErrorCodeManager.getCommonErrorMessage()}, latestDialog());
            endSession();
        }
    }

    @Test
    public void serverCloseReasonsShowTheirNotices() throws Exception {
        // Pairs by index: reason 1 gives idle timeout, 2 gives paid time exceeded, and 13 gives
        // stuck connection under the common error title; in each case the positive button finishes
        // the activity.
        int[] reasons = {1, 2, 13};
        String[][] notices = {
                {string(R.string.streaming_notice), string(R.string.streaming_idle_timeout)},
                {string(R.string.streaming_notice), string(R.string.streaming_paid_time_exceed)},
                {ErrorCodeManager.getCommonErrorTitle(), string(R.string.streaming_stuck_connection)}};
        for (int i = 0; i < reasons.length; i++) {
            connect("0x200");
            serverCloses(reasons[i]);
            assertArrayEquals(notices[i], latestDialog());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(activity.isFinishing());
            endSession();
        }
    }

    @Test
    public void otherCloseReasonFinishesWithoutNotice() throws Exception {
        connect("0x200");
        // 5 is one reason outside that list: the activity finishes and, since serverCloses reset
        // the shadow, null shows no alert appeared.
        serverCloses(5);
        assertTrue(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noticeInBackgroundWaitsForResumeAndBackEndsSession() throws Exception {
        connect("0x200");
        controller.pause();
        // While paused, the close raises no alert; the notice appears on resume, and Back on it
        // finishes the activity.
        serverCloses(1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        controller.resume();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.streaming_idle_timeout), shadowOf(notice).getMessage());
        notice.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void systemMenuOkSendsExitAndCancelSendsNothing() throws Exception {
        connect("0x200");
        Button menu = activity.findViewById(R.id.system_menu);
        menu.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.streaming_preference_end_game_dialog_header), shadowOf(confirm).getMessage());
        // Cancel sends nothing for 200 ms; OK sends INPUT 65535 with 1 and then 0.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(drain(200).isEmpty());
        menu.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("INPUT 65535 1", next());
        assertEquals("INPUT 65535 0", next());
    }

    @Test
    public void backgroundShowsNotificationAndSleepsGame() throws Exception {
        connect("0x200");
        controller.pause();
        // await skips other lines; pausing sends INPUT 116 1 and PAUSE 1 and posts one
        // notification whose content intent reopens StreamingModeActivity.
        await("INPUT 116 1");
        await("PAUSE 1");
        List<Notification> shown = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, shown.size());
        Intent reopen = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(StreamingModeActivity.class.getName(), reopen.getComponent().getClassName());
        controller.resume();
        await("INPUT 117 1");
        await("PAUSE 0");
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());

        // The stop and resume broadcasts give the same PAUSE lines and notification changes
        // without any lifecycle call.
        activity.sendBroadcast(new Intent(StreamingModeActivity.STOP_SESSION_BROADCAST_NAME));
        await("PAUSE 1");
        assertEquals(1, shadowOf(notificationManager()).getAllNotifications().size());
        activity.sendBroadcast(new Intent(StreamingModeActivity.RESUME_SESSION_BROADCAST_NAME));
        await("PAUSE 0");
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    public void destroySavesTimesAndUnregisters() throws Exception {
        connect("0x200");
        controller.pause();
        controller.destroy();
        SharedPreferences saved = RuntimeEnvironment.getApplication()
                .getSharedPreferences(SharedApplication.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // The defaults true and 0 mean these asserts pass only if destroy wrote crash check false
        // and a last time.
        assertFalse(saved.getBoolean(SharedApplication.KEY_CRASH_CHECK, true));
        assertTrue(saved.getLong(SharedApplication.KEY_LAST_TIME, 0) > 0);
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        // An empty list shows that no receiver registered on the application is left after
        // destroy.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    /** 設定画面でチェックを変えて戻ります。 */
    private static void tick(Intent opened, String key, boolean on) {
        // Builds the preference screen from the intent the activity started, since Robolectric
        // only records that start; Back then leaves the screen.
        StreamingModePreferenceActivity screen = Robolectric.buildActivity(StreamingModePreferenceActivity.class, opened).setup().get();
        ((CheckBoxPreference) screen.findPreference(key)).setChecked(on);
        screen.onBackPressed();
    }

    @Test
    public void settingsScreenTurnsVibrationOnAndHidesGamepad() throws Exception {
        connect("0x200");
        activity.findViewById(R.id.settings).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreamingModePreferenceActivity.class.getName(), opened.getComponent().getClassName());
        controller.pause();
        await("INPUT 116 1");
        await("PAUSE 1");
        // Pausing to open settings still pauses the game but, unlike going to the background,
        // posts no notification.
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        tick(opened, "streaming_vibration_checkbox_key", true);
        controller.resume();
        await("INPUT 117 1");
        await("PAUSE 0");
        activity.findViewById(R.id.system_menu).performClick();
        // With vibration ticked, the system menu click vibrates after resume.
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        activity.findViewById(R.id.settings).performClick();
        controller.pause();
        // The second settings start is not read; the earlier intent is reused to untick the
        // gamepad, which is INVISIBLE after resume.
        tick(opened, "streaming_gamepad_show_checkbox_key", false);
        controller.resume();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gamepad_layout).getVisibility());
    }
}
