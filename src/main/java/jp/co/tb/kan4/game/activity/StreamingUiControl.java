/*
 * Static controller for the streaming screen's on-screen controls and touch input. The activity
 * registers its Handler first. It then asks ViewInit, or a page variant, for the view names to
 * resolve and passes the resulting IDs, in the same order, to the matching GamePadInit call, which
 * attaches the listeners. From then on, button, wheel, touch and pinch events become messages
 * posted to that Handler. Held inputs keep a prebuilt release message in mHeld, so Pause can let
 * go of all of them, and stopSession drops the Handler so nothing more is sent.
 */
package jp.co.tb.kan4.game.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import java.util.Arrays;

import static jp.co.tb.kan4.game.activity.StreamingModeActivity.*;

/**
 * ストリーミング画面の操作（画面上のゲームパッド、タッチ入力、拡大・縮小、メニューガイド）を扱います。
 * 送信はすべてアクティビティの Handler を通します。
 */
public class StreamingUiControl {

    // ホイール1段あたりの高さ（画面の高さの分割数）
    private static final int WHEEL_STEPS = 20;
    // バイブレーション時間（ms）
    private static final int VIBRATION_TIME = 30;
    // 押下中の入力のキー（ボタンはビューID）
    private static final int HELD_MOUSE = -1;
    /**
     * Touch pointer 0 is held under -2 and pointer 1 under -3 (HELD_TOUCH - id), next to
     * HELD_MOUSE's -1.
     */
    private static final int HELD_TOUCH = -2;

    // ページごとにバインドするビュー（起動時の全体、ページ1: タッチページ、ページ0: ゲームパッドページ）
    private static final String[] VIEWS = {"gamepad_layout", "mode", "mouse_status", "menu_guide",
            "pad_up", "pad_right", "pad_down", "pad_left", "button_a", "button_b", "button_mid", "wheel"};
    /**
     * The position of each name here is the position of its ID in the array later passed to the
     * matching GamePadInit call.
     */
    private static final String[] VIEWS_PAGE1 = {"mode"};
    private static final String[] VIEWS_PAGE0 = {"pad_up", "pad_right", "pad_down", "pad_left", "button_a", "button_b", "button_mid", "wheel"};

    // ボタンごとの送信メッセージ {種別, 値}
    private static final String[] BUTTONS = {"pad_up", "pad_right", "pad_down", "pad_left", "button_a", "button_b", "button_mid"};
    /**
     * Row i belongs to BUTTONS[i]; the d-pad rows carry 0, 9000, 18000 and 27000, the same values
     * GamepadHandler.dpad returns.
     */
    private static final int[][] BUTTON_MESSAGES = {
            {MESSAGE_TYPE_DPAD, 0}, {MESSAGE_TYPE_DPAD, 9000}, {MESSAGE_TYPE_DPAD, 18000}, {MESSAGE_TYPE_DPAD, 27000},
            {MESSAGE_TYPE_KEY, 1}, {MESSAGE_TYPE_KEY, 2}, {MESSAGE_TYPE_MOUSE_BUTTONMID, 0}};

    private static Handler mHandler;
    private static GCMouseDelay mGCMouseDelay;
    private static Context mContext;
    private static ViewGroup mLayout;
    private static View mView;
    private static View mVideoView;
    private static View mGamepadLayout;
    private static View mMenuGuide;
    private static String[] mPageViews;
    /**
     * True while the touch page is bound; onTouchEvent then sends fingers as touches instead of
     * mouse input.
     */
    private static boolean mTouchPage = false;

    private static boolean mVibration = false;
    private static boolean mAutozoom = false;

    /**
     * Pixels of vertical travel per wheel notch; stays 1 until wheel_Init runs.
     */
    private static int mWheelStep = 1;
    private static float mWheelY;
    /**
     * Offset given by WindowFocusChanged; added to the gamepad layout's top, it gives the screen y
     * below which a touch down is not mouse input.
     */
    private static int mGamepadTop;
    /**
     * Frame coordinates of the last mouse down or drag; the middle button sends them.
     */
    private static int mLastX;
    private static int mLastY;

    // 押下中の入力の解放メッセージ
    private static final SparseArray<Message> mHeld = new SparseArray<Message>();

    private static float mScale = 1;
    private static boolean mScaling = false;
    private static float mPinchDistance;
    private static float mPinchScale;
    /**
     * Reset to 0 after a double tap, so a third tap starts a new pair instead of zooming again.
     */
    private static long mTapTime = 0;

    public static void handlerInit(Handler handler) {
        mHandler = handler;
    }

    public static void setmGCMouseDelay(GCMouseDelay delay) {
        mGCMouseDelay = delay;
    }

    public static void wheel_Init(int screenHeight) {
        // One notch per twentieth of the screen height, never below 1: a 1920-pixel screen gives
        // 96.
        mWheelStep = Math.max(1, screenHeight / WHEEL_STEPS);
    }

    public static void WindowFocusChanged(View view, int top) {
        mGamepadTop = top;
    }

    public static int ViewInit(Context context, StreamingModeActivity activity, ViewGroup layout, View view, String[][] entries) {
        mContext = context;
        View first = layout.getChildAt(0);
        // The video view is taken to be the layout's first child unless that child is the control
        // view itself; with none, framePoint and zoomAt work in plain screen coordinates.
        mVideoView = (first != view) ? first : null;
        // A full init starts unzoomed and on the gamepad page.
        mScale = 1;
        mTouchPage = false;
        return entries(layout, view, VIEWS, entries);
    }

    public static int ViewInitPage1(Context context, StreamingModeActivity activity, ViewGroup layout, View view, String[][] entries) {
        mTouchPage = true;
        return entries(layout, view, VIEWS_PAGE1, entries);
    }

    public static int ViewInitPage0(Context context, StreamingModeActivity activity, ViewGroup layout, View view, String[][] entries) {
        mTouchPage = false;
        return entries(layout, view, VIEWS_PAGE0, entries);
    }

    /**
     * Fills entries[i] with {name, "id"} for the caller to resolve and remembers the names, so
     * bind can match IDs by position; entries needs at least names.length rows of two slots.
     */
    private static int entries(ViewGroup layout, View view, String[] names, String[][] entries) {
        mLayout = layout;
        mView = view;
        mPageViews = names;
        for (int i = 0; i < names.length; i++) {
            entries[i][0] = names[i];
            entries[i][1] = "id";
        }
        return names.length;
    }

    public static void GamePadInit(int[] ids) {
        bind(ids);
    }

    public static void GamePadInitPage1(int[] ids) {
        bind(ids);
    }

    public static void GamePadInitPage0(int[] ids) {
        bind(ids);
    }

    private static void bind(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            // Views are looked up under the control view when one was given, otherwise in the
            // whole layout.
            View view = (mView != null ? mView : mLayout).findViewById(ids[i]);
            String name = mPageViews[i];
            // A button name gets its {type, value} row as a tag plus the press/release listener;
            // other names are matched below, and a name that matches none gets nothing.
            int button = Arrays.asList(BUTTONS).indexOf(name);
            if (button >= 0) {
                view.setTag(BUTTON_MESSAGES[button]);
                view.setOnTouchListener(BUTTON_LISTENER);
            } else if (name.equals("wheel")) {
                view.setOnTouchListener(WHEEL_LISTENER);
            } else if (name.equals("mode")) {
                view.setOnClickListener(MODE_LISTENER);
            } else if (name.equals("menu_guide")) {
                mMenuGuide = view;
                view.setOnClickListener(MENU_GUIDE_LISTENER);
            } else if (name.equals("mouse_status")) {
                // mouse_status is StreamingModeActivity's field through the static import;
                // setMouseStatus and cleanMouseStatus need it bound here first.
                mouse_status = (TextView) view;
            } else if (name.equals("gamepad_layout")) {
                mGamepadLayout = view;
            }
        }
    }

    // ゲームパッドのボタン（押下で1、離すと0）
    private static final View.OnTouchListener BUTTON_LISTENER = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int[] message = (int[]) view.getTag();
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                vibration();
                // The release message is built now and stored under the view ID; for example,
                // pad_right sends {9000, 1} and stores {9000, 0}.
                press(view.getId(), message[0], buttonValues(message, 1), buttonValues(message, 0));
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                release(view.getId());
            }
            return true;
        }
    };

    private static int[] buttonValues(int[] message, int state) {
        // The middle button carries the last mouse point, e.g. {30, 40, 1} after a tap at (30,
        // 40), while the other buttons carry {value, state}.
        if (message[0] == MESSAGE_TYPE_MOUSE_BUTTONMID)
            return new int[] {mLastX, mLastY, state};
        return new int[] {message[1], state};
    }

    // ホイール（なぞった高さ1段ごとに +1 / -1）
    private static final View.OnTouchListener WHEEL_LISTENER = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mWheelY = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // A loop, so a fast move sends one notch for each full step crossed, and mWheelY
                // moves by whole steps to keep the remainder. With step 96, a down at 100 and a
                // move to -92 send +1 twice and leave mWheelY at -92; a move back to 4 then sends
                // -1.
                while (Math.abs(mWheelY - event.getY()) >= mWheelStep) {
                    int step = (mWheelY > event.getY()) ? 1 : -1;
                    send(MESSAGE_TYPE_MOUSE_WHEEL, step);
                    mWheelY -= step * mWheelStep;
                }
            }
            return true;
        }
    };

    private static final View.OnClickListener MODE_LISTENER = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            vibration();
            send(MESSAGE_TYPE_MODECHG);
        }
    };

    private static final View.OnClickListener MENU_GUIDE_LISTENER = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            send(MESSAGE_TYPE_CLOSEMENU);
        }
    };

    /**
     * 画面へのタッチ: ゲームパッドページではマウス（2本指で拡大・縮小）、タッチページではマルチタッチとして送ります。
     */
    public static void onTouchEvent(Handler handler, MotionEvent event, boolean showGamepad) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        // On the touch page, every move resends each pointer with state 1, and the method returns
        // before any mouse or pinch handling.
        if (mTouchPage) {
            if (action == MotionEvent.ACTION_MOVE) {
                for (int i = 0; i < event.getPointerCount(); i++)
                    touch(event.getPointerId(i), event.getX(i), event.getY(i), 1);
            } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                touch(event.getPointerId(index), event.getX(index), event.getY(index), 1);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
                touch(event.getPointerId(index), event.getX(index), event.getY(index), 0);
            }
            return;
        }
        // Once a pinch or a double-tap zoom starts, every later event of the gesture goes to
        // scale() until the last finger lifts, even with one finger left.
        if (mScaling || event.getPointerCount() > 1) {
            scale(event, action);
            return;
        }
        int[] point = framePoint(event.getX(), event.getY());
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // ゲームパッド上はマウス入力にしない
            if (showGamepad && mGamepadLayout != null && event.getY() >= mGamepadTop + mGamepadLayout.getTop())
                return;
            // A second down within the double-tap timeout of the last released tap zooms instead
            // of clicking, and the first tap has already sent its own press and release. The
            // toggle goes to 200% only from exactly 100%, so after a pinch to 150% it returns to
            // 100%.
            if (mAutozoom && event.getEventTime() - mTapTime <= ViewConfiguration.getDoubleTapTimeout()) {
                // ダブルタップ: 200% ⇔ 100%
                setScaleFlag(SCALING_SECOND_PUSH);
                zoomAt(mScale == 1 ? 2 : 1, event.getX(), event.getY());
                // Set so that the rest of this tap, including its ACTION_UP, goes to scale(),
                // which ends it.
                mScaling = true;
                mTapTime = 0;
                return;
            }
            mLastX = point[0];
            mLastY = point[1];
            // The position is sent before the press so the button goes down at the new point.
            send(MESSAGE_TYPE_MOUSE_POS, point[0], point[1]);
            press(HELD_MOUSE, MESSAGE_TYPE_MOUSE_BUTTONL, new int[] {1}, new int[] {0});
            break;
        case MotionEvent.ACTION_MOVE:
            // Moves count only while the mouse button is held, and they go through GCMouseDelay,
            // which keeps only the newest point per interval.
            if (mHeld.get(HELD_MOUSE) != null && mGCMouseDelay != null) {
                mLastX = point[0];
                mLastY = point[1];
                mGCMouseDelay.sendPosition(point[0], point[1]);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Only a tap that still held the mouse, not one already released by a pinch, can start
            // a double tap.
            if (mHeld.get(HELD_MOUSE) != null && mAutozoom) {
                setScaleFlag(SCALING_FIRST_PUSH);
                mTapTime = event.getEventTime();
            }
            release(HELD_MOUSE);
            break;
        }
    }

    private static void touch(int id, float x, float y, int state) {
        // Only pointer IDs 0 and 1 are sent; a third finger is ignored.
        if (id > 1)
            return;
        int type = (id == 0) ? MESSAGE_TYPE_TOUCH0_SEND : MESSAGE_TYPE_TOUCH1_SEND;
        int[] point = framePoint(x, y);
        // Any stored release for this pointer is dropped first, so each move replaces it, and an
        // up sends its own current position with 0.
        mHeld.remove(HELD_TOUCH - id);
        if (state == 1)
            press(HELD_TOUCH - id, type, new int[] {point[0], point[1], 1}, new int[] {point[0], point[1], 0});
        else
            send(type, point[0], point[1], 0);
    }

    // 2本指での拡大・縮小（指を離すと終了）
    private static void scale(MotionEvent event, int action) {
        // Only the final ACTION_UP ends the pinch; ACTION_POINTER_UP matches no branch below and
        // changes nothing.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mScaling = false;
            send(MESSAGE_TYPE_STOPSCALING);
            return;
        }
        // With one finger left, no distance can be measured.
        if (event.getPointerCount() < 2)
            return;
        float x = (event.getX(0) + event.getX(1)) / 2;
        float y = (event.getY(0) + event.getY(1)) / 2;
        float distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        // The second finger releases the first finger's mouse press and records the starting
        // distance and scale.
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            release(HELD_MOUSE);
            mScaling = true;
            mPinchDistance = distance;
            mPinchScale = mScale;
            setScaleFlag(SCALING_FIRST_PUSH);
            setScalePoint(x, y);
        } else if (action == MotionEvent.ACTION_MOVE && mPinchDistance > 0) {
            mScale = mPinchScale * distance / mPinchDistance;
            setScale(mScale, x, y);
        }
    }

    // (x, y) の位置を固定したまま scale 倍にします（100% では移動を戻します）
    private static void zoomAt(float scale, float x, float y) {
        float dx = 0;
        float dy = 0;
        if (mVideoView != null) {
            // The translation that keeps screen point x fixed at the new scale is (left + pivotX −
            // x) × (scale − 1), and dx is its distance from the current translation. With left 0,
            // pivotX 100, x 60 and scale 2, the target is 40, so dx is 40 from an untranslated
            // view; going back to scale 1 gives a target of 0, so dx cancels the current
            // translation.
            dx = (mVideoView.getLeft() + mVideoView.getPivotX() - x) * (scale - 1) - mVideoView.getTranslationX();
            dy = (mVideoView.getTop() + mVideoView.getPivotY() - y) * (scale - 1) - mVideoView.getTranslationY();
        }
        mScale = scale;
        setScalePoint(x, y);
        setScale(scale, x + 2 * dx, y + 2 * dy);
    }

    // 画面上の位置を映像フレーム上の位置に変換します（拡大・移動を戻す）
    private static int[] framePoint(float x, float y) {
        View v = mVideoView;
        if (v == null)
            return new int[] {(int) x, (int) y};
        // Inverts screenX = left + pivotX + translationX + (frameX − pivotX) × scaleX. With left
        // 0, pivotX 100, translationX 40 and scale 2, screen x 60 maps back to 60 and screen x 100
        // maps to 80.
        return new int[] {
                (int) ((x - v.getLeft() - v.getPivotX() - v.getTranslationX()) / v.getScaleX() + v.getPivotX()),
                (int) ((y - v.getTop() - v.getPivotY() - v.getTranslationY()) / v.getScaleY() + v.getPivotY())};
    }

    public static void stopScaling() {
        setScaleFlag(SCALING_CLEAR);
        clearScale();
    }

    public static void setMouseStatus(String status) {
        mouse_status.setText(status);
        mouse_status.setVisibility(View.VISIBLE);
    }

    public static void cleanMouseStatus() {
        mouse_status.setText("");
        mouse_status.setVisibility(View.INVISIBLE);
    }

    public static void showMenuGuide() {
        if (mMenuGuide != null) {
            // Stops any fade still running from closeMenuAnimation before showing the guide again.
            mMenuGuide.clearAnimation();
            mMenuGuide.setVisibility(View.VISIBLE);
        }
    }

    public static void closeMenuGuide() {
        if (mMenuGuide != null)
            mMenuGuide.setVisibility(View.GONE);
    }

    public static void closeMenuAnimation() {
        if (mMenuGuide != null && mMenuGuide.getVisibility() == View.VISIBLE) {
            // Only a guide that is showing fades, over 300 ms.
            AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(300);
            mMenuGuide.startAnimation(fadeOut);
            mMenuGuide.setVisibility(View.GONE);
        }
    }

    public static void Resume(boolean showGamepad, boolean vibration, boolean autozoom) {
        mVibration = vibration;
        mAutozoom = autozoom;
        if (mGamepadLayout != null)
            mGamepadLayout.setVisibility(showGamepad ? View.VISIBLE : View.INVISIBLE);
    }

    /** 押下中の入力をすべて離します。 */
    public static void Pause() {
        // release removes the key even when no Handler is left, so this loop always ends with
        // mHeld empty.
        while (mHeld.size() > 0)
            release(mHeld.keyAt(0));
    }

    /** セッション終了: 以降は何も送りません。 */
    public static void stopSession() {
        // Held inputs are forgotten without their release messages being sent.
        mHeld.clear();
        mHandler = null;
        mScaling = false;
        mTapTime = 0;
    }

    public static void Click(View view) {
        vibration();
    }

    public static void vibration() {
        if (mVibration && mContext != null)
            ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATION_TIME);
    }

    /**
     * Without a Handler, nothing is sent and nothing is held; a second press under the same key
     * replaces the stored release.
     */
    private static void press(int key, int type, int[] down, int[] up) {
        if (mHandler == null)
            return;
        send(type, down);
        mHeld.put(key, message(mHandler, type, up));
    }

    private static void release(int key) {
        Message message = mHeld.get(key);
        mHeld.remove(key);
        // Each stored release is sent once; a second release of the same key finds nothing.
        if (message != null && mHandler != null)
            mHandler.sendMessage(message);
    }

    static void send(int type, int... values) {
        // Does nothing once stopSession has cleared the Handler, which is why GamepadHandler's
        // sends need handlerInit to have run first.
        if (mHandler != null)
            send(mHandler, type, values);
    }

    /** values を MESSAGE_KEY に入れたメッセージを handler へ送ります。 */
    static void send(Handler handler, int type, int... values) {
        handler.sendMessage(message(handler, type, values));
    }

    /**
     * obtainMessage(type) sets what to type with handler as the target, and the values travel as
     * an int array under MESSAGE_KEY.
     */
    private static Message message(Handler handler, int type, int[] values) {
        Bundle bundle = new Bundle();
        bundle.putIntArray(MESSAGE_KEY, values);
        Message message = handler.obtainMessage(type);
        message.setData(bundle);
        return message;
    }
}
