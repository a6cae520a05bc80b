/*
 * A daemon thread that paces input on its way to the activity's Handler. Other threads queue input
 * pairs, or overwrite the pending mouse position, under this object's lock. Every SEND_INTERVAL
 * ms, run() takes at most one queued input and the newest position and sends them. Queued inputs
 * keep their order but leave one per tick, while positions replaced between ticks are never sent.
 */
package jp.co.tb.kan4.game.activity;

import android.os.Handler;

import java.util.LinkedList;

/**
 * 入力イベントとマウス位置を一定間隔でアクティビティの Handler へ送るスレッドです。
 * 入力は順番どおりに、マウス位置は間隔ごとに最新のものだけを送ります。
 */
public class GCMouseDelay extends Thread {

    // 送信間隔（ms）
    private static final int SEND_INTERVAL = 16;

    private final Handler mHandler;
    private final LinkedList<int[]> mInputQueue = new LinkedList<int[]>();
    private int[] mPosition = null;
    private volatile boolean mRunning = true;

    public GCMouseDelay(Handler handler) {
        super("GCMouseDelay");
        setDaemon(true);
        mHandler = handler;
    }

    /** 入力イベントを送信待ちに追加します。 */
    public synchronized void sendInput(int axis, int value) {
        mInputQueue.add(new int[] {axis, value});
    }

    /** マウス位置を送信待ちにします（前の位置は上書き）。 */
    public synchronized void sendPosition(int x, int y) {
        // Laid out as {x axis, x, y axis, y}, the same order as the parameters of
        // GCGamePad.sendMouse.
        mPosition = new int[] {StreamingModeActivity.GC_AXIS_MOUSE_X, x, StreamingModeActivity.GC_AXIS_MOUSE_Y, y};
    }

    /**
     * Clearing the flag alone would wait out the current sleep; the interrupt ends the sleep at
     * once, and run() returns from its catch.
     */
    public void Stop() {
        mRunning = false;
        interrupt();
    }

    @Override
    public void run() {
        while (mRunning) {
            int[] input;
            int[] position;
            synchronized (this) {
                input = mInputQueue.poll();
                position = mPosition;
                // Clearing the slot means each position is sent once, and a tick with no new
                // position sends none.
                mPosition = null;
            }
            if (input != null)
                StreamingUiControl.send(mHandler, StreamingModeActivity.MESSAGE_TYPE_DELAY_SEND_INPUT, input);
            if (position != null)
                StreamingUiControl.send(mHandler, StreamingModeActivity.MESSAGE_TYPE_DELAY_SEND_POS, position);
            try {
                Thread.sleep(SEND_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
