/*
 * Launches StreamingModeActivity by hand, with extras read from system properties, against
 * whatever server listens at hostname:port. After creating the video surface, it idles the main
 * looper every 50 ms until the activity finishes or the seconds property runs out. Along the way
 * it prints the visible texts of each newly shown dialog, and the whole notification list whenever
 * its size changes.
 */
package jp.co.tb.kan4.game.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * アプリの起動（README）: ランチャーアプリと同じ Intent で StreamingModeActivity を起動し、
 * 終了するか時間切れまでメインルーパーを回して、画面に出たダイアログと通知を表示します。通常のテストには含めません。
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Any extra can be overridden with -Dname=value on the test JVM; otherwise the default is
     * used.
     */
    private static String setting(String name, String value) {
        return System.getProperty(name, value);
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // port and playtime are parsed, so a non-numeric value throws NumberFormatException before
        // launch.
        Intent intent = new Intent(app, StreamingModeActivity.class)
                .putExtra("hostname", setting("hostname", "127.0.0.1"))
                .putExtra("port", Integer.parseInt(setting("port", "5000")))
                .putExtra("securitytoken", setting("securitytoken", "token"))
                .putExtra("starttime", System.currentTimeMillis())
                .putExtra("userinfo", setting("userinfo", "user"))
                .putExtra("systemtype", setting("systemtype", "0x200"))
                .putExtra("purchase", Boolean.parseBoolean(setting("purchase", "false")))
                .putExtra("playtime", Integer.parseInt(setting("playtime", "60")));
        StreamingModeActivity activity = Robolectric.buildActivity(StreamingModeActivity.class, intent).setup().get();

        SessionTestBase.createSurface(SessionTestBase.videoView(activity));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the default of 60, end is now plus 60000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(setting("seconds", "60"));
        Dialog shown = null;
        int notified = 0;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Comparing with shown prints each dialog once; only the latest dialog is checked, so
            // one that is replaced within a 50 ms round is never printed.
            if (dialog != null && dialog.isShowing() && dialog != shown) {
                shown = dialog;
                System.out.println("dialog:" + texts(dialog.getWindow().getDecorView()));
            }
            List<Notification> all = shadowOf(notifications).getAllNotifications();
            // Only the count is compared, so a notification swapped for another keeps the count
            // and is not printed; any change lists every notification again.
            if (all.size() != notified) {
                notified = all.size();
                for (Notification n : all)
                    System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT));
                if (all.isEmpty())
                    System.out.println("notification removed");
            }
            // The real-time sleep gives other threads time between idles.
            Thread.sleep(50);
        }
        System.out.println(activity.isFinishing() ? "activity finished" : "time is up");
    }

    private static String texts(View view) {
        // Button extends TextView, so visible button labels are printed too; hidden views add
        // nothing, and groups are walked depth first.
        if (view instanceof TextView && view.isShown())
            return " [" + ((TextView) view).getText() + "]";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }
}
