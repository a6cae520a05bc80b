/*
 * Per-device record of the last stick values and hat direction that were sent, so GamepadHandler
 * sends only the values that change.
 */
package jp.co.tb.kan4.game.activity;

/**
 * 接続中のゲームパッド1台分の、最後に送った値です。
 */
public class GamepadDevice {

    // 十字キー（ハット）の中央
    static final int DPAD_CENTER = -1;

    // 左右スティック {x, y}
    final int[] mLeft = new int[2];
    final int[] mRight = new int[2];
    int mDpad = DPAD_CENTER;
}
