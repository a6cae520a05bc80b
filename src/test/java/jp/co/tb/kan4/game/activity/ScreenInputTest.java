/*
 * Robolectric tests that drive the on-screen controls, the screen touch path and hardware gamepad
 * events through a connected streaming activity. They check the strings that arrive on the server
 * side, read one at a time with next() or waited for with await(). Helpers build multi-pointer
 * MotionEvents with pointer IDs 0, 1 and so on, and event times 50 ms apart.
 */
package jp.co.tb.kan4.game.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import jp.co.tb.kan4.fukuoka.R;

/** 画面上のゲームパッド、タッチ、拡大・縮小、メニューガイド（StreamingUiControl、GCMouseDelay）とハードウェアのゲームパッド */
public class ScreenInputTest extends SessionTestBase {

    /**
     * Advanced by 50 ms per event, so two taps in a row fall inside the double-tap timeout.
     */
    private long time = 1000;

    /** 指 (x, y) ごとの MotionEvent。index は ACTION_POINTER_* の指 */
    private MotionEvent event(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        time += 50;
        // The pointer count comes from the number of coordinate pairs; an odd trailing value is
        // ignored.
        return MotionEvent.obtain(0, time, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void press(int id, int action, float y) {
        // Dispatched directly to the view so that its own touch listener runs.
        activity.findViewById(id).dispatchTouchEvent(event(action, 10, y));
    }

    private void screen(int action, float... xy) {
        activity.onTouchEvent(event(action, xy));
    }

    @Test
    public void gamepadButtonsWheelAndMiddleButtonReachServer() throws Exception {
        connect("0x200");
        int[] pads = {R.id.pad_up, R.id.pad_right, R.id.pad_down, R.id.pad_left};
        // Each pad direction is expected to carry i × 9000 on press.
        for (int i = 0; i < pads.length; i++) {
            press(pads[i], MotionEvent.ACTION_DOWN, 10);
            assertEquals("INPUT 10000 " + i * 9000, next());
            press(pads[i], MotionEvent.ACTION_UP, 10);
            assertEquals("INPUT 10000 -1", next());
        }
        press(R.id.button_b, MotionEvent.ACTION_DOWN, 10);
        assertEquals("INPUT 2 1", next());
        press(R.id.button_b, MotionEvent.ACTION_UP, 10);
        assertEquals("INPUT 2 0", next());

        // A plain tap comes first, so the middle button has a last mouse point (30, 40) to send.
        screen(MotionEvent.ACTION_DOWN, 30, 40);
        screen(MotionEvent.ACTION_UP, 30, 40);
        await("INPUT 258 0");
        press(R.id.button_mid, MotionEvent.ACTION_DOWN, 10);
        assertEquals("MOUSE 256 30 257 40", next());
        assertEquals("INPUT 261 1", next());
        press(R.id.button_mid, MotionEvent.ACTION_UP, 10);
        assertEquals("INPUT 261 0", next());

        // Mirrors wheel_Init's split of the screen height into 20 notches.
        int step = activity.getResources().getDisplayMetrics().heightPixels / 20;
        press(R.id.wheel, MotionEvent.ACTION_DOWN, 100);
        // Two notches up produce two +1 messages, and moving one notch back produces -1.
        press(R.id.wheel, MotionEvent.ACTION_MOVE, 100 - 2 * step);
        assertEquals("INPUT 262 1", next());
        assertEquals("INPUT 262 1", next());
        press(R.id.wheel, MotionEvent.ACTION_MOVE, 100 - step);
        assertEquals("INPUT 262 -1", next());
    }

    @Test
    public void touchIsMouseAboveGamepadOnly() throws Exception {
        connect("0x200");
        screen(MotionEvent.ACTION_DOWN, 30, 40);
        assertEquals("MOUSE 256 30 257 40", next());
        assertEquals("INPUT 258 1", next());
        // Both moves land within one GCMouseDelay interval, so only the later point (50, 60) is
        // expected.
        screen(MotionEvent.ACTION_MOVE, 35, 45);
        screen(MotionEvent.ACTION_MOVE, 50, 60);
        assertEquals("MOUSE 256 50 257 60", next());
        screen(MotionEvent.ACTION_UP, 50, 60);
        assertEquals("INPUT 258 0", next());

        int[] pad = new int[2];
        activity.findViewById(R.id.gamepad_layout).getLocationInWindow(pad);
        // One pixel below the pad's top is inside the pad area, so neither a press nor a release
        // may be sent.
        screen(MotionEvent.ACTION_DOWN, 30, pad[1] + 1);
        screen(MotionEvent.ACTION_UP, 30, pad[1] + 1);
        assertTrue(drain(200).isEmpty());
    }

    @Test
    public void modeButtonSendsEachFingerAsTouchUntilPressedAgain() throws Exception {
        connect("0x200");
        View mode = activity.findViewById(R.id.mode);
        mode.performClick();
        idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gamepad_layout).getVisibility());
        screen(MotionEvent.ACTION_DOWN, 30, 40);
        assertEquals("TOUCH 240 30 40 1", next());
        // The pointer index is shifted into the action so that finger 1 is the one going down.
        screen(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, 40, 60, 70);
        assertEquals("TOUCH 241 60 70 1", next());
        screen(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, 40, 60, 70);
        assertEquals("TOUCH 241 60 70 0", next());
        screen(MotionEvent.ACTION_UP, 30, 40);
        assertEquals("TOUCH 240 30 40 0", next());

        mode.performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gamepad_layout).getVisibility());
        screen(MotionEvent.ACTION_DOWN, 30, 40);
        assertEquals("MOUSE 256 30 257 40", next());
    }

    @Test
    public void pinchZoomsShowsStatusAndStopsOnLift() throws Exception {
        connect("0x200");
        screen(MotionEvent.ACTION_DOWN, 100, 100);
        // The second finger turns the first finger's mouse press into a release and starts the
        // pinch.
        screen(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        await("INPUT 258 0");
        // The finger distance grows from 100 to 150, so the scale becomes 1.5.
        screen(MotionEvent.ACTION_MOVE, 75, 100, 225, 100);
        idle();
        assertEquals("拡大・縮小モード（150%）", StreamingModeActivity.mouse_status.getText().toString());
        assertEquals(View.VISIBLE, StreamingModeActivity.mouse_status.getVisibility());
        assertEquals(1.5f, videoView().getScaleX(), 0.001f);
        // Lifting ends the pinch and hides the status but keeps the 1.5 scale.
        screen(MotionEvent.ACTION_UP, 75, 100);
        idle();
        assertEquals(View.INVISIBLE, StreamingModeActivity.mouse_status.getVisibility());
        assertEquals(1.5f, videoView().getScaleX(), 0.001f);
    }

    @Test
    public void doubleTapZoomsAtPointOnlyWithAutozoom() throws Exception {
        connect("0x200");
        // Without autozoom, two quick taps are two separate clicks and nothing zooms.
        for (int i = 0; i < 2; i++) {
            screen(MotionEvent.ACTION_DOWN, 60, 40);
            screen(MotionEvent.ACTION_UP, 60, 40);
        }
        await("INPUT 258 0");
        await("INPUT 258 1");
        await("INPUT 258 0");
        assertEquals(1f, videoView().getScaleX(), 0.001f);

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("streaming_autozoom_checkbox_key", true).commit();
        // Pauses and resumes so the changed preference takes effect.
        controller.pause().resume();
        screen(MotionEvent.ACTION_DOWN, 60, 40);
        screen(MotionEvent.ACTION_UP, 60, 40);
        // This down comes 50 ms after the first tap's up, so it zooms to 200% around (60, 40)
        // instead of clicking.
        screen(MotionEvent.ACTION_DOWN, 60, 40);
        screen(MotionEvent.ACTION_UP, 60, 40);
        idle();
        assertEquals(2f, videoView().getScaleX(), 0.001f);
        // タップした点 (60, 40) は映像の同じ画素のまま、右へ 40 は映像では 20
        received.clear();
        // framePoint maps screen x 100 to 80, because 40 px to the right of the fixed point is 20
        // px of frame at 200%.
        screen(MotionEvent.ACTION_DOWN, 100, 40);
        assertEquals("MOUSE 256 80 257 40", next());
        screen(MotionEvent.ACTION_UP, 100, 40);
        // A second tap within the timeout toggles back to 100% and clears the translation.
        screen(MotionEvent.ACTION_DOWN, 100, 40);
        screen(MotionEvent.ACTION_UP, 100, 40);
        idle();
        assertEquals(1f, videoView().getScaleX(), 0.001f);
        assertEquals(0f, videoView().getTranslationX(), 0.001f);
    }

    @Test
    public void menuGuideShowsInBackgroundAndTapFadesIt() throws Exception {
        connect("0x200");
        View guide = activity.findViewById(R.id.menu_guide);
        // Pausing is expected to show the guide, and resuming to hide it.
        controller.pause();
        assertEquals(View.VISIBLE, guide.getVisibility());
        controller.resume();
        assertEquals(View.GONE, guide.getVisibility());
        controller.pause();
        guide.performClick();
        idle();
        assertEquals(View.GONE, guide.getVisibility());
    }

    @Test
    public void pauseReleasesWhatIsHeld() throws Exception {
        connect("0x200");
        press(R.id.button_a, MotionEvent.ACTION_DOWN, 10);
        assertEquals("INPUT 1 1", next());
        // Pausing is expected to send the release for the held A button.
        controller.pause();
        await("INPUT 1 0");
    }

    /**
     * Builds a single-pointer joystick move: x and y drive the left stick, RZ the right stick's y
     * and HAT_X the hat, while Z and HAT_Y stay 0.
     */
    private static MotionEvent joystick(float x, float y, float rz, float hatX) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.setAxisValue(MotionEvent.AXIS_RZ, rz);
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 1, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void hardwareGamepadSendsSticksAndHatWhenTheyChange() throws Exception {
        connect("0x200");
        // Five messages are expected in order: left x and y, right x and y, then the hat, which
        // dpad() maps to 9000 for hat x 1.
        assertTrue(activity.dispatchGenericMotionEvent(joystick(0.5f, -2f, 0.25f, 1)));
        assertEquals("INPUT 128 32767", next());
        assertEquals("INPUT 129 -65535", next());
        assertEquals("INPUT 130 0", next());
        assertEquals("INPUT 131 16383", next());
        assertEquals("INPUT 10000 9000", next());
        // Only the hat changes, back to center, so only its release is sent.
        assertTrue(activity.dispatchGenericMotionEvent(joystick(0.5f, -2f, 0.25f, 0)));
        assertEquals("INPUT 10000 -1", next());
        MotionEvent mouse = event(MotionEvent.ACTION_HOVER_MOVE, 1, 1);
        mouse.setSource(InputDevice.SOURCE_MOUSE);
        // A mouse-source event is neither joystick nor gamepad input, so it is left unhandled.
        assertFalse(activity.dispatchGenericMotionEvent(mouse));
    }
}
