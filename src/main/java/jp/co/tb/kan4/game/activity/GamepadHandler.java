/*
 * Turns joystick and gamepad motion events into stick and hat messages, which go out through
 * StreamingUiControl's shared Handler. Each device ID gets a GamepadDevice the first time it is
 * seen. Both sticks and the hat are compared against that record, and only changed values are sent
 * and stored. Nothing is sent until StreamingUiControl.handlerInit has supplied a Handler.
 */
package jp.co.tb.kan4.game.activity;

import android.util.SparseArray;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * ハードウェアのゲームパッド・ジョイスティックの入力をアクティビティの Handler へ送ります。
 */
public class GamepadHandler {

    private static final float HAT_THRESHOLD = 0.5f;

    private final SparseArray<GamepadDevice> mGamepadDevices = new SparseArray<GamepadDevice>();

    public GamepadHandler(StreamingModeActivity activity) {
    }

    /**
     * ジョイスティック・ゲームパッドの移動イベントを送信します。
     *
     * @return 処理した場合 true
     */
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only ACTION_MOVE from a joystick or gamepad source is handled; anything else, such as a
        // mouse hover, returns false so the caller can route it elsewhere.
        if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK) && !event.isFromSource(InputDevice.SOURCE_GAMEPAD)
                || event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return false;
        }
        GamepadDevice device = mGamepadDevices.get(event.getDeviceId());
        if (device == null) {
            device = new GamepadDevice();
            mGamepadDevices.put(event.getDeviceId(), device);
        }
        sendStick(event, MotionEvent.AXIS_X, MotionEvent.AXIS_Y, device.mLeft, StreamingModeActivity.MESSAGE_TYPE_ANALOGL);
        sendStick(event, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, device.mRight, StreamingModeActivity.MESSAGE_TYPE_ANALOGR);
        int dpad = dpad(event.getAxisValue(MotionEvent.AXIS_HAT_X), event.getAxisValue(MotionEvent.AXIS_HAT_Y));
        if (dpad != device.mDpad) {
            // Returning to center sends the previously held direction with 0, while a new
            // direction sends itself with 1 without a separate release of the old one.
            if (dpad == GamepadDevice.DPAD_CENTER)
                StreamingUiControl.send(StreamingModeActivity.MESSAGE_TYPE_DPAD, device.mDpad, 0);
            else
                StreamingUiControl.send(StreamingModeActivity.MESSAGE_TYPE_DPAD, dpad, 1);
            device.mDpad = dpad;
        }
        return true;
    }

    // スティックの値（±ANALOG_MAX_DATA）が前回と変わったときだけ送信します
    private static void sendStick(MotionEvent event, int axisX, int axisY, int[] last, int type) {
        // The cast truncates toward zero, so a change smaller than one unit gives the same integer
        // and is not resent.
        int x = (int) (event.getAxisValue(axisX) * StreamingModeActivity.ANALOG_MAX_DATA);
        int y = (int) (event.getAxisValue(axisY) * StreamingModeActivity.ANALOG_MAX_DATA);
        if (x != last[0] || y != last[1]) {
            last[0] = x;
            last[1] = y;
            StreamingUiControl.send(type, x, y);
        }
    }

    // 上 0、右 9000、下 18000、左 27000
    private static int dpad(float hatX, float hatY) {
        // Checked in the order up, right, down, left, so a diagonal such as hatX 1, hatY -1 maps
        // to up (0); a value must exceed 0.5 in magnitude to count.
        if (hatY < -HAT_THRESHOLD)
            return 0;
        if (hatX > HAT_THRESHOLD)
            return 9000;
        if (hatY > HAT_THRESHOLD)
            return 18000;
        if (hatX < -HAT_THRESHOLD)
            return 27000;
        return GamepadDevice.DPAD_CENTER;
    }
}
