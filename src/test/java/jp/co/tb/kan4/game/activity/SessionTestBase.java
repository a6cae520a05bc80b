/*
 * Runs StreamingModeActivity under Robolectric against a loopback ServerSocket that the test owns,
 * so each test plays the game server line by line. launchIntent must come first, since it opens
 * the server and puts its port in the extras. launch then runs setup, and accept creates the video
 * surface, takes the connection and starts a reader thread that feeds received. next, await and
 * drain take lines from that queue while idling the main looper, so the activity's posted work
 * keeps running.
 */
package jp.co.tb.kan4.game.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import jp.co.tb.kan4.game.nativeInterface.GCGamePad;

/** StreamingModeActivity を Android と同じく起動し、テスト内の ServerSocket をゲームサーバにします。 */
@RunWith(RobolectricTestRunner.class)
public abstract class SessionTestBase {

    /**
     * Filled by the reader thread and emptied on the test thread; endSession does not clear it.
     */
    protected final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
    protected ServerSocket server;
    protected Socket client;
    protected PrintWriter toClient;
    protected ActivityController<StreamingModeActivity> controller;
    protected StreamingModeActivity activity;

    protected Intent launchIntent(String systemtype) throws Exception {
        // Port 0 lets the system pick a free port, which then goes into the extras; binding to
        // loopback keeps the server local.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        return new Intent(RuntimeEnvironment.getApplication(), StreamingModeActivity.class)
                .putExtra("hostname", "127.0.0.1").putExtra("port", server.getLocalPort())
                .putExtra("securitytoken", "token-1").putExtra("starttime", System.currentTimeMillis())
                .putExtra("userinfo", "user1").putExtra("systemtype", systemtype)
                .putExtra("purchase", false).putExtra("playtime", 30);
    }

    protected StreamingModeActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(StreamingModeActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** 映像ビュー（GamepadViewGroup の最初の子） */
    static View videoView(Activity activity) {
        // Assumes the first content child is a ViewGroup whose first child is the video view;
        // nothing here checks that.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    protected View videoView() {
        return videoView(activity);
    }

    /** ウィンドウの代わりに、ネイティブの映像ビューの Surface を作成します。 */
    static void createSurface(View video) {
        if (video instanceof SurfaceView) {
            // Firing surfaceCreated on every callback the fake holder recorded acts as the window
            // creating the surface; surfaceChanged is never called.
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) video).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks())
                callback.surfaceCreated(holder);
        }
    }

    /** サーバが受け付けてクライアントの行を読み始めます。 */
    protected void accept() throws Exception {
        createSurface(videoView());
        // If no connection comes within 5 s, accept throws SocketTimeoutException instead of
        // hanging the test.
        server.setSoTimeout(5000);
        client = server.accept();
        toClient = new PrintWriter(client.getOutputStream(), true);
        final BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                // Ends at end of stream, or through the catch when endSession closes the socket.
                for (String line; (line = in.readLine()) != null; )
                    received.add(line);
            } catch (Exception e) {
                // 接続終了
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** 接続済みのセッション（タッチ入力名の設定まで） */
    protected void connect(String systemtype) throws Exception {
        launch(launchIntent(systemtype));
        accept();
        await("TOUCHNAME SingleGameApp Android");
    }

    protected static void idle() {
        // Runs the tasks queued on the paused main looper, so work the activity posted actually
        // executes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** メインルーパーを回しながら、サーバが受け取る次の行を待ちます。 */
    protected String next() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // Idling before each 10 ms poll lets main-thread work that writes to the socket progress
        // while this waits.
        while (System.currentTimeMillis() < deadline) {
            idle();
            String line = received.poll(10, TimeUnit.MILLISECONDS);
            if (line != null)
                return line;
        }
        fail("the server got nothing more");
        return null;
    }

    /** サーバがその行を受け取るまで待ちます（間の行は読み捨て）。 */
    protected void await(String line) throws InterruptedException {
        // Each pass consumes one line; it fails only after 5 s with no line at all.
        while (!line.equals(next())) {
        }
    }

    /** ms の間にサーバが受け取った行 */
    protected List<String> drain(long ms) throws InterruptedException {
        List<String> lines = new ArrayList<String>();
        // Always waits the full ms; an empty result shows nothing was sent in that window.
        long deadline = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < deadline) {
            idle();
            String line = received.poll(10, TimeUnit.MILLISECONDS);
            if (line != null)
                lines.add(line);
        }
        return lines;
    }

    protected static CharSequence[] latestDialog() {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        return new CharSequence[] {dialog.getTitle(), dialog.getMessage()};
    }

    @After
    public void endSession() throws Exception {
        // JUnit runs this again after a test's own call; the isDestroyed check skips a second
        // destroy, and closing a closed socket does nothing.
        if (activity != null && !activity.isDestroyed())
            controller.destroy();
        // The native client is stopped after the activity, then the looper idles so posted
        // teardown work runs before the sockets close.
        GCGamePad.stopClient();
        GCGamePad.DestroyClient();
        idle();
        if (client != null)
            client.close();
        if (server != null)
            server.close();
    }
}
