/*
 * Runs one remote game streaming session on screen. It reads the server address, token, start time
 * and user data from the launching intent. It picks audio settings and one of two video views,
 * then starts a native client thread through GCGamePad. Touch and controller input reaches the
 * native side through the static mHandler. The native side calls back into the static methods,
 * which post handler messages or run on the UI thread, and these reach instance state through the
 * static mStreamingModeActivity. On pause the activity sends a sleep input, shows a notification
 * and arms a 15-minute timer that ends the session; onResume cancels that timer and wakes the
 * game. Errors raised while in the background are kept in mErrorFlag and shown on the next resume.
 */
package jp.co.tb.kan4.game.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.tb.kan4.fukuoka.R;
import jp.co.tb.kan4.game.app.MyFragmentActivity;
import jp.co.tb.kan4.game.context.ErrorCodeManager;
import jp.co.tb.kan4.game.gcdongle.GCClientBufferView;
import jp.co.tb.kan4.game.gcdongle.GCClientNativeBufferView;
import jp.co.tb.kan4.game.nativeInterface.GCGamePad;
import jp.gcluster.app.SharedApplication;
import jp.gcluster.util.DeviceInfo;
import jp.gcluster.util.Log;

/**
 * ストリーミングモードのゲーム起動Activityクラスです。
 */
public class StreamingModeActivity extends MyFragmentActivity implements View.OnClickListener {


    /**
     * Axis codes passed as the first argument of GCGamePad.sendInput; sendPauseToGame and
     * sendSelectToGame press and release these two.
     */
    protected static final int GC_AXIS_PAUSE_BUTTON 				= 19;
    protected static final int GC_AXIS_BUTTON_9 				= 9;

    /**
     * Mouse axis codes; X and Y always travel together as the two axis/value pairs of
     * GCGamePad.sendMouse.
     */
    static final int GC_AXIS_MOUSE_X						= 256;
    static final int GC_AXIS_MOUSE_Y						= 257;
    private static final int GC_AXIS_MOUSE_BUTTON_LEFT				= 258;
    private static final int GC_AXIS_MOUSE_BUTTON_RIGHT				= 259;
    private static final int GC_AXIS_MOUSE_BUTTON_MIDDLE			= 261;
    private static final int GC_AXIS_MOUSE_WHEEL					= 262;
    /**
     * Axis IDs of the two multitouch slots, used by the TOUCH0_SEND and TOUCH1_SEND handler cases.
     */
    private static final int GC_AXIS_TOUCH_0						= 240;
    private static final int GC_AXIS_TOUCH_1						= 241;
    
    /**
     * Values of Message.what understood by mHandler. The package-private ones can be posted by
     * other classes in this package; the private ones are posted only from within this class.
     */
    static final int MESSAGE_TYPE_DPAD						= 1;
    static final int MESSAGE_TYPE_KEY						= 2;
    static final int MESSAGE_TYPE_MOUSE_BUTTONL				= 3;
    static final int MESSAGE_TYPE_MOUSE_POS					= 4;
    static final int MESSAGE_TYPE_ANALOGL					= 5;
    static final int MESSAGE_TYPE_ANALOGR					= 6;
    static final int MESSAGE_TYPE_MODECHG					= 7;
    private static final int MESSAGE_TYPE_MOUSE_BUTTONR				= 8;
    static final int MESSAGE_TYPE_MOUSE_WHEEL				= 9;
    static final int MESSAGE_TYPE_MOUSE_BUTTONMID			= 10;
    private static final int MESSAGE_TYPE_GAME_CONFIG				= 11;
    private static final int MESSAGE_TYPE_MOUSE_STATUS				= 12;
    private static final int MESSAGE_TYPE_MOUSE_STATUS_CLEAN		= 13;
    private static final int MESSAGE_TYPE_MOUSE_BUTTONL_CANCEL		= 14;
    static final int MESSAGE_TYPE_DELAY_SEND_INPUT			= 15;
    static final int MESSAGE_TYPE_DELAY_SEND_POS			= 16;
    private static final int MESSAGE_TYPE_FAIL_START				= 17;
    private static final int MESSAGE_TYPE_FAIL_START_OTHER			= 18;
    static final int MESSAGE_TYPE_CLOSEMENU					= 20;
    private static final int MESSAGE_TYPE_CONNECT_SERVER			= 40;
    static final int MESSAGE_TYPE_TOUCH0_SEND				= 30;
    static final int MESSAGE_TYPE_TOUCH1_SEND				= 31;
    static final int MESSAGE_TYPE_STOPSCALING				= 32;

    private static final int GAMEPAD_RES_NONE          = 0;
    /**
     * Bounds for analog stick values: the ANALOGL and ANALOGR handler cases clamp each axis into
     * -65535..65535, so 70000 is sent as 65535 and -80000 as -65535.
     */
    static final int ANALOG_MAX_DATA           = 65535;
    private static final int ANALOG_MIN_DATA           = -65535;
    private static final int GC_AXIS_ANALOGL_X         = 128;
    private static final int GC_AXIS_ANALOGL_Y         = 129;
    private static final int GC_AXIS_ANALOGR_X         = 130;
    private static final int GC_AXIS_ANALOGR_Y         = 131;
	
	/**
	 * States held in mScalingFlag; setScale updates the zoom factor and status text only while the
	 * flag is not SCALING_CLEAR.
	 */
	static final int SCALING_CLEAR				= 0;
    static final int SCALING_FIRST_PUSH			= 1;
    static final int SCALING_SECOND_PUSH		= 2;

    // Handlerメッセージのデータキー
    static final String MESSAGE_KEY = "sendValue";
    /**
     * Bundle key of the status text carried by MESSAGE_TYPE_MOUSE_STATUS.
     */
    private static final String MESSAGE_STATUS = "sendStatus";

    // タッチ入力デバイス名
    private static final String INPUT_DEVICE_HEADER = "SingleGameApp ";
    private static final String INPUT_DEVICE_FOOTER = ";Android";
    private static final String INPUT_DEVICE_VALUE = "SingleGameApp Android";

    private final String LOCAL_SOCKET_NAME = "jp.co.tb.kan4.fukuoka.comittee";

    public static Surface gcSurface;

    private View gamepadView;
    private View gamepadViewSub;

    /**
     * Set true by the settings button just before the preference screen opens. onPause then skips
     * the menu guide and the notification, and it clears the flag again.
     */
    private boolean transitToPreference = false;

    
    // ゲームパッド表示設定
    private boolean showGamepad = true;
    private boolean vibrationEnabled = false;
    /**
     * Current gamepad page, 0 or 1; MESSAGE_TYPE_MODECHG flips it and builds the other page's
     * views.
     */
    private int   showGamepadPage = 0;
    private boolean gamepad_mode = true;
    private boolean autozoom_mode = false;


	/**
	 * Armed by clientConnectedCallback to show the common error after RENDER_TIMEOUT (10 s). The
	 * native thread cancels it as soon as gc_set_object() returns, so it fires only if that call
	 * takes longer than 10 s.
	 */
	private static Timer mRenderTimer = null;
	private static final int RENDER_TIMEOUT = 10000;

    /**
     * Session flags kept static so the static native callbacks can read and set them.
     */
    private static boolean m_bConnectGame = false;
    private static boolean m_bStartGameMsg = false;
    private static boolean m_bSystemEnd = false;
    private static boolean m_bInputonly = false;
	/**
	 * Set when an INPUTCONFIG for one of the two known title names arrives, or after the start
	 * message is sent for a portal config, and cleared by stopCallbackForNative. A portal config
	 * that arrives while it is set stops the client.
	 */
	private static boolean m_bstartingGame = false;
	/**
	 * True from connectServer until stopSession or onDestroy; the idle timer records "timeout" in
	 * LOCAL_FILE only while this is true.
	 */
	private static boolean gameServerConnected = false;
	/**
	 * Pinch and pan state used by setScale; -1 in mOldX/mOldY marks that no earlier point exists
	 * yet.
	 */
	private static float mScale;
	private static float mOldX = -1;
	private static float mOldY = -1;
	private boolean mClear;
	private static long last_status_set_time = 0;
	public static TextView mouse_status;
	private static int mScalingFlag = SCALING_CLEAR;

	/**
	 * mSystemtype comes from the "systemtype" extra and selects the sampling rate and the decoder
	 * and view type. gamepad_name is filled from an INPUTCONFIG message; once it is non-null,
	 * every window focus change re-runs FocusChange.
	 */
	static String mSystemtype = null;
	static String gamepad_name = null;

	/**
	 * Root FrameLayout that stacks the video view under the gamepad overlay; it is also handed to
	 * StreamingUiControl to build the gamepad pages.
	 */
	private ViewGroup customLayout = null;

	private ScaleGestureDetector mScaleDetector;

    // タイムアウト記録用のローカルファイル名
    public static final String LOCAL_FILE = "technobrain-game";

	private static int m_game_title;

	
    
    /**
     * Current instance, set first thing in onCreate; the static handler and the native callbacks
     * reach instance fields and methods only through it.
     */
    static StreamingModeActivity mStreamingModeActivity = null;



    // ゲームクライアントObject
    private static GCClientBufferView gcclientBufferView = null;
    private static GCClientNativeBufferView gcclientNativeBufferView = null;
    /**
     * Created in commonInit with mHandler, started in startSession after the client starts, and
     * stopped and nulled in stopSession; the DPAD handler case calls it directly.
     */
    private static GCMouseDelay mGCMouseDelay = null;

    private static final String TAG = "streaming";

    // セッション開始処理中フラグ
    private boolean sessionStartTaskProcessing = false;


    /**
     * 15 minutes in milliseconds (900000).
     */
    private final int BACKGROUND_IDLE_TIMEOUT = 15 * 60 * 1000;
    /**
     * Armed by onPause and cancelled and nulled by onResume, so a non-null value means the
     * activity is paused. When it fires it stops the session and finishes the activity.
     * connectServer uses a non-null value to detect a connection completing in the background.
     */
    private Timer mBackgroundedIdleTimer = null;

    private GCClientNativeThread clientNativeThread = null;


    // Intent名(broadcast)
    public static final String STOP_SESSION_BROADCAST_NAME	  = "jp.co.tb.kan4.fukuoka.stopStreamingSession";
    public static final String RESUME_SESSION_BROADCAST_NAME = "jp.co.tb.kan4.fukuoka.resumeStreamingSession";
    private StopSessionBroadcastReceiver stopBroadcastReceiver = new StopSessionBroadcastReceiver();
    private ResumeSessionBroadcastReceiver resumeBroadcastReceiver = new ResumeSessionBroadcastReceiver();

    // プリファレンス設定用Intent名
    public static final String INTENT_KEY_RESTART_GAME = "restart_game";
    /**
     * Assigned on each setClientRunningNotification call; onDestroy and stopSession use it to
     * cancel every notification of the app.
     */
    static NotificationManager mNotificationManager;
    /**
     * Bundle key carrying the GAMESTART result code in MESSAGE_TYPE_FAIL_START messages.
     */
    private static final String MESSAGE_ERROR = "error";


    // ゲーム起動時のエラーメッセージ
    private int mErrorFlag = 0;
    private String mErrorMessage = null;
    private String mErrorTitle = null;

    // プログレスダイアログ状態
    private int mProgressDlg = 0;

    /**
     * True from onResume until onPause; error dialogs and progress dismissals run at once only
     * while true and are otherwise deferred.
     */
    private boolean isForeground = true;
    @SuppressLint("HandlerLeak")
    private static final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int[] value;
			switch(msg.what){
			case MESSAGE_TYPE_DPAD :
				// ゲームパッドからの入力イベントを送信（十字キー）
			    value = msg.getData().getIntArray(MESSAGE_KEY);
				// A second element of 0 marks a release, which is sent as direction -1: {3, 0}
				// becomes mGCMouseDelay.sendInput(10000, -1), while {3, 1} sends 3.
				if(value[1] == 0)
					{
					    value[0] = -1;
					}
			    mGCMouseDelay.sendInput(10000, value[0]);

				break;
			case MESSAGE_TYPE_KEY :
				// ゲームパッドからの入力イベントを送信（キー）
				value = msg.getData().getIntArray(MESSAGE_KEY);
				GCGamePad.sendInput(value[0], value[1]);
				break;
			case MESSAGE_TYPE_MOUSE_BUTTONL :
				// ゲームパッドからの入力イベントを送信
			    value = msg.getData().getIntArray(MESSAGE_KEY);
				GCGamePad.sendInput(GC_AXIS_MOUSE_BUTTON_LEFT, value[0]);
				break;
			case MESSAGE_TYPE_MOUSE_POS :
				// ゲームパッドからの入力イベントを送信
				value = msg.getData().getIntArray(MESSAGE_KEY);
				// A negative coordinate means no position, so nothing is sent.
				if(value[0] >=0  && value[1] >= 0)
					{
					    GCGamePad.sendMouse(GC_AXIS_MOUSE_X, value[0], GC_AXIS_MOUSE_Y, value[1]);
					}
				break;
			case MESSAGE_TYPE_MOUSE_BUTTONMID :
				// ゲームパッドからの入力イベントを送信
			    value = msg.getData().getIntArray(MESSAGE_KEY);
				// The pointer position is sent only on a press (value[2] == 1) with non-negative
				// coordinates; the middle button state is sent in every case.
				if(value[0] >=0 && value[1] >= 0 && value[2] == 1){
				    GCGamePad.sendMouse(GC_AXIS_MOUSE_X, value[0], GC_AXIS_MOUSE_Y, value[1]);
				}
				GCGamePad.sendInput(GC_AXIS_MOUSE_BUTTON_MIDDLE, value[2]);
				break;
			case MESSAGE_TYPE_MOUSE_WHEEL :
				// ゲームパッドからの入力イベントを送信
			    value = msg.getData().getIntArray(MESSAGE_KEY);
			    GCGamePad.sendInput(GC_AXIS_MOUSE_WHEEL, value[0]);
			    break;
			case MESSAGE_TYPE_ANALOGL :
				// ゲームパッドからの入力イベントを送信
				value = msg.getData().getIntArray(MESSAGE_KEY);
			    if (value[0] > ANALOG_MAX_DATA) {
			        value[0] = ANALOG_MAX_DATA;
			    }
			    if (value[0] < ANALOG_MIN_DATA) {
			        value[0] = ANALOG_MIN_DATA;
			    }
			    if (value[1] > ANALOG_MAX_DATA) {
			        value[1] = ANALOG_MAX_DATA;
			    }
			    if (value[1] < ANALOG_MIN_DATA) {
			        value[1] = ANALOG_MIN_DATA;
			    }
			    GCGamePad.sendInput(GC_AXIS_ANALOGL_X, value[0]);
			    GCGamePad.sendInput(GC_AXIS_ANALOGL_Y, value[1]);
				break;
			case MESSAGE_TYPE_ANALOGR :
				// ゲームパッドからの入力イベントを送信
				value = msg.getData().getIntArray(MESSAGE_KEY);
			    if (value[0] > ANALOG_MAX_DATA) {
			        value[0] = ANALOG_MAX_DATA;
			    }
			    if (value[0] < ANALOG_MIN_DATA) {
			        value[0] = ANALOG_MIN_DATA;
			    }
			    if (value[1] > ANALOG_MAX_DATA) {
			        value[1] = ANALOG_MAX_DATA;
			    }
			    if (value[1] < ANALOG_MIN_DATA) {
			        value[1] = ANALOG_MIN_DATA;
			    }
			    GCGamePad.sendInput(GC_AXIS_ANALOGR_X, value[0]);
			    GCGamePad.sendInput(GC_AXIS_ANALOGR_Y, value[1]);
				break;
			case MESSAGE_TYPE_MODECHG :
				// changeContext makes the next focus change or touch recompute the layout height
				// for the page that is about to be built.
				mStreamingModeActivity.changeContext = true;
				// 動的リソース文字列配列
				String[][] sResEntries = new String[50][2];
                value = msg.getData().getIntArray(MESSAGE_KEY);

                if(mStreamingModeActivity.showGamepadPage == 0){
					// ViewInitPage1 fills up to 50 (name, type) pairs and returns how many it
					// used; each pair is resolved to a resource ID in this package, and
					// getIdentifier gives 0 for a name it cannot find.
					int resIdCount = StreamingUiControl.ViewInitPage1(mStreamingModeActivity, mStreamingModeActivity, mStreamingModeActivity.customLayout, mStreamingModeActivity.gamepadViewSub, sResEntries);

					// テーブル配列の初期化
					int [] resTable = new int[resIdCount];

					for(int i=0;i<resIdCount;i++){
						resTable[i] = mStreamingModeActivity.getResources().getIdentifier(sResEntries[i][0],sResEntries[i][1],mStreamingModeActivity.getPackageName());
					}

					StreamingUiControl.GamePadInitPage1(resTable);

					// Page 1 hides the main gamepad_layout, and the else branch shows it again for
					// page 0.
					mStreamingModeActivity.findViewById(R.id.gamepad_layout).setVisibility(View.INVISIBLE);

					mStreamingModeActivity.showGamepadPage = 1;
                } else {
					int resIdCount = StreamingUiControl.ViewInitPage0(mStreamingModeActivity, mStreamingModeActivity, mStreamingModeActivity.customLayout, mStreamingModeActivity.gamepadViewSub, sResEntries);
					// テーブル配列の初期化
					int [] resTable = new int[resIdCount];

					for(int i=0;i<resIdCount;i++){
						resTable[i] = mStreamingModeActivity.getResources().getIdentifier(sResEntries[i][0],sResEntries[i][1],mStreamingModeActivity.getPackageName()); 
					}

					StreamingUiControl.GamePadInitPage0(resTable);

					mStreamingModeActivity.findViewById(R.id.gamepad_layout).setVisibility(View.VISIBLE);

					mStreamingModeActivity.showGamepadPage = 0;
                }
				break;
			case MESSAGE_TYPE_DELAY_SEND_INPUT :
				// 遅延送信された入力イベントを送信
			    value = msg.getData().getIntArray(MESSAGE_KEY);
			    GCGamePad.sendInput(value[0], value[1]);
				break;
			case MESSAGE_TYPE_DELAY_SEND_POS :
				// 遅延送信されたマウス位置を送信
				value = msg.getData().getIntArray(MESSAGE_KEY);
			    GCGamePad.sendMouse(value[0], value[1], value[2], value[3]);
				break;
			// Posted from the native thread by clientConnectedCallback, so connectServer runs on
			// the handler's thread rather than the native one.
			case MESSAGE_TYPE_CONNECT_SERVER :
				// サーバ接続完了
				mStreamingModeActivity.connectServer();
				break;
			case MESSAGE_TYPE_GAME_CONFIG :
				// コンフィグ情報受信（処理なし）
				break;
			// Both a failed GAMESTART code and a config for another title end in the common error
			// dialog, whose OK or cancel stops the session.
			case MESSAGE_TYPE_FAIL_START :
			case MESSAGE_TYPE_FAIL_START_OTHER :
				// ゲーム起動失敗・別タイトル
				mStreamingModeActivity.displayError(ErrorCodeManager.getCommonErrorTitle(), ErrorCodeManager.getCommonErrorMessage());
				break;
			case MESSAGE_TYPE_MOUSE_STATUS :
				// マウスステータス表示
			    Bundle bundle = msg.getData();
				String status = bundle.getString(MESSAGE_STATUS);
				StreamingUiControl.setMouseStatus(status);
				break;
			case MESSAGE_TYPE_MOUSE_STATUS_CLEAN :
				// マウスステータス非表示
				StreamingUiControl.cleanMouseStatus();
				break;
			case MESSAGE_TYPE_CLOSEMENU :
				// システムメニュからの抜け
				StreamingUiControl.closeMenuAnimation();
				break;
			case MESSAGE_TYPE_TOUCH0_SEND :
				// マルチタッチ入力イベントを送信（0番のみ ）
				value = msg.getData().getIntArray(MESSAGE_KEY);
				// Tries the move up to twice and stops at the first true return, sleeping 100 ms
				// after each failed try; the sleep blocks the handler's thread for up to 200 ms.
				if(value[0] >= 0 && value[1] >= 0)
				    for(int i=0;i<2;++i){
				        if(GCGamePad.sendMultitouchMove(GC_AXIS_TOUCH_0,value[0],value[1],value[2]))
				            break;
					try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}

				    }
				break;
			case MESSAGE_TYPE_TOUCH1_SEND :
				// マルチタッチ入力イベントを送信（1番のみ）
			    value = msg.getData().getIntArray(MESSAGE_KEY);
				if(value[0] >= 0 && value[1] >= 0)
				    for(int i=0;i<2;++i){
				        if(GCGamePad.sendMultitouchMove(GC_AXIS_TOUCH_1,value[0],value[1],value[2]))
				            break;
					try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}

				    }
				break;
			case MESSAGE_TYPE_STOPSCALING :
				// スケーリング処理停止
				mStreamingModeActivity.stopScaling();
				break;
			default:
			}
		}
	};



	private GamepadHandler mGamepadDeviceHandler = null;

    private SparseArray<GamepadDevice> mGamepadDevices;

	

	/**
	 * Sets up the session in a fixed order. The static instance is set first so handler messages
	 * and callbacks can reach it. commonInit runs before views are added because it creates
	 * whichever video view the session uses. The video view goes under the gamepad overlay. Only
	 * after that are the UI controller, renderers, receivers and buttons wired.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

	    
		super.onCreate(savedInstanceState);
		mStreamingModeActivity = this;
		
		changeContext = false;
		customLayout = new GamepadViewGroup(this);
		gamepad_name = null;
        // The layout is looked up by name in this package first; the compiled
        // R.layout.streaming_gamepad is used when the lookup returns 0.
        int layoutId = getResources().getIdentifier("streaming_gamepad", "layout", 
        		getPackageName());
        if (layoutId != 0)
        	gamepadView = getLayoutInflater().inflate(layoutId, null);
        else
		gamepadView = getLayoutInflater().inflate(R.layout.streaming_gamepad, null);

		
		// The dialog stays up until connectServer or an error dialog dismisses it; mProgressDlg =
		// 1 records that it is showing.
		showProgressDialog();
        mProgressDlg = 1;
		commonInit();
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		// When startSession rejected the intent, neither view exists and only the gamepad overlay
		// is added.
		if (gcclientBufferView != null) {
			customLayout.addView(gcclientBufferView);
		}
		if (gcclientNativeBufferView != null) {
		    customLayout.addView(gcclientNativeBufferView);
		}
		customLayout.addView(gamepadView);
		setContentView(customLayout);

		// 動的リソース文字列配列
		String[][] sResEntries = new String[50][2];
		// Same name-to-ID scheme as in the MODECHG case: ViewInit reports up to 50 resource names,
		// and each is resolved against this package.
		int resIdCount = StreamingUiControl.ViewInit(this, mStreamingModeActivity, customLayout, gamepadView, sResEntries);

		// テーブル配列の初期化
		int [] resTable = new int[resIdCount];

		for(int i=0;i<resIdCount;i++){
			resTable[i] = getResources().getIdentifier(sResEntries[i][0],sResEntries[i][1],getPackageName()); 
		}

		StreamingUiControl.GamePadInit(resTable);

		StreamingUiControl.handlerInit(mHandler);

        // マウスホイール（スクロール）用画面情報取得
        Display dis = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point screen = new Point();
        dis.getSize(screen);
        // The wheel code is given the screen height in pixels as its scroll range.
        StreamingUiControl.wheel_Init(screen.y);

		// フラグの追加
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		customLayout.setKeepScreenOn(true);

		// レンダラー開始
		if(gcclientBufferView != null)
			gcclientBufferView.startRenderer();
		if(gcclientNativeBufferView != null)
		    gcclientNativeBufferView.startRenderer();


		IntentFilter filter = new IntentFilter(STOP_SESSION_BROADCAST_NAME);
		registerReceiver(stopBroadcastReceiver, filter);

		filter = new IntentFilter(RESUME_SESSION_BROADCAST_NAME);
		registerReceiver(resumeBroadcastReceiver, filter);

		// Set after setContentView, so the onContentChanged it triggered did not run FocusChange;
		// the next focus change does it once the gamepad view has been measured.
		changeContext = true;

        // セッション終了ボタン
        Button stopButton = findViewById(R.id.system_menu);
        stopButton.setOnClickListener(this);
        // 設定ボタン
        Button settings = findViewById(R.id.settings);
        settings.setOnClickListener(this);


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }


		// These fields are static and survive from an earlier instance, so zoom and pan are reset
		// here.
		mScale = 1;
		mOldX = -1;
		mOldY = -1;
		mClear = true;
		mScalingFlag = SCALING_CLEAR;
	}

	/**
	 * Requests a one-shot FocusChange; onWindowFocusChanged and onTouchEvent clear it when they
	 * act on it, while onContentChanged acts on it but leaves it set.
	 */
	private boolean changeContext = false;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    if (changeContext || gamepad_name != null) {
			changeContext = false;
			FocusChange();
		}
	}
	
	@Override
	public void onContentChanged(){
		super.onContentChanged();
		if (changeContext)
			FocusChange();
	}

	/**
	 * Gives StreamingUiControl the height left for the game: screen height minus the gamepad
	 * view's measured height, e.g. 1080 - 300 = 780; before measurement the view height is 0.
	 */
	private void FocusChange() {
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        StreamingUiControl.WindowFocusChanged(null, metrics.heightPixels - gamepadView.getMeasuredHeight());
	}

	
	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();	
	}

	/**
	 * Pauses the renderers, cancels any earlier idle timer and arms a new one in every branch, so
	 * only the newest timer can end the session. A normal background move also shows the menu
	 * guide and notification; returning from preferences skips those, and a finishing activity
	 * only arms the timer.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		StreamingUiControl.Pause();

        if (gcclientBufferView != null) {
        	gcclientBufferView.onPause();
        }

        if (gcclientNativeBufferView != null) {
        	gcclientNativeBufferView.onPause();
        }


        // 前回のStopをキャンセル
        if (mBackgroundedIdleTimer != null) {
            mBackgroundedIdleTimer.cancel();
        }

        if(!isFinishing()){
            if(transitToPreference == false){
            	// メニューガイドを表示
                StreamingUiControl.showMenuGuide();
                // 通知を表示
                setClientRunningNotification(true);
                // Sleep is sent before the timer starts so the game is paused for the whole idle
                // window.
                sendSleepToGame(1);

                // アイドル時間後にStop
                mBackgroundedIdleTimer = new Timer("BackgroundedIdleTimer", true);
                mBackgroundedIdleTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                    	// Runs on the timer's own thread after 15 minutes in the background; the
                    	// file append happens only for a connected session and does not stop the
                    	// shutdown if it fails.
                    	if(gameServerConnected == true){
							FileOutputStream os;
							try {
								os = openFileOutput(LOCAL_FILE, MODE_APPEND);
								os.write("timeout".getBytes());
								os.close();
							} catch (IOException e) {
								Log.stackTrace(e);
							}
						}
                    	stopSession();
                        finish();
                    }
                }, BACKGROUND_IDLE_TIMEOUT);
            }else{
                sendSleepToGame(1);
                transitToPreference = false;
                // アイドル時間後にStop
                mBackgroundedIdleTimer = new Timer("BackgroundedIdleTimer", true);
                mBackgroundedIdleTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                    	if(gameServerConnected == true){
							FileOutputStream os;
							try {
								os = openFileOutput(LOCAL_FILE, MODE_APPEND);
								os.write("timeout".getBytes());
								os.close();
							} catch (IOException e) {
								Log.stackTrace(e);
							}
						}
                        stopSession();
                        finish();
                    }
                }, BACKGROUND_IDLE_TIMEOUT);
            }
        } else {
            // アイドル時間後にStop
            mBackgroundedIdleTimer = new Timer("BackgroundedIdleTimer", true);
            mBackgroundedIdleTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                	if(gameServerConnected == true){
						FileOutputStream os;
						try {
							os = openFileOutput(LOCAL_FILE, MODE_APPEND);
							os.write("timeout".getBytes());
							os.close();
						} catch (IOException e) {
							Log.stackTrace(e);
						}
					}
                    stopSession();
                    finish();
                }
            }, BACKGROUND_IDLE_TIMEOUT);
        }

		isForeground = false;
	}
	
	/**
	 * A non-zero argument sends a press of input 116 and Pause(1); zero sends input 117 and
	 * Pause(0). The matching release goes out 150 ms later on a daemon timer, and only if the
	 * press was accepted (sendInput returned true).
	 */
	private void sendSleepToGame(int sleep) {
	    if (sleep != 0) {
	        if(GCGamePad.sendInput(116, 1))
	            {
	                new Timer("PauseButtonReleaseTimer", true).schedule(new TimerTask() {
	                        @Override
	                            public void run() {
	                            GCGamePad.sendInput(116, 0);
	                        }
	                    }, 150);
	            }
	        GCGamePad.Pause(1);
	    } else {
	        if(GCGamePad.sendInput(117, 1))
	            {
	                new Timer("PauseButtonReleaseTimer", true).schedule(new TimerTask() {
	                        @Override
	                        public void run() {
	                            GCGamePad.sendInput(117, 0);
	                        }
	                    }, 150);
	            }
	        	GCGamePad.Pause(0);
	    }
	}

	/**
	 * The notification reopens this activity with SINGLE_TOP and lands here; setIntent makes later
	 * getIntent calls return this newer intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    setIntent(intent);
	}

	/**
	 * Reapplies immersive mode, which the system may have dropped while the activity was away. It
	 * then cancels the idle timer and notification, reloads preferences, wakes the game and runs
	 * any deferred error display or dialog dismissal.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			getWindow().getDecorView().setSystemUiVisibility(
				      View.SYSTEM_UI_FLAG_IMMERSIVE
				    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
				    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
			        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}

        if (gcclientBufferView != null) {
        	gcclientBufferView.onResume();
        }
        if (gcclientNativeBufferView != null) {
            gcclientNativeBufferView.onResume();
        }

        // 復帰時にStopをキャンセル
        if (mBackgroundedIdleTimer != null) {
            mBackgroundedIdleTimer.cancel();
            mBackgroundedIdleTimer.purge();
            mBackgroundedIdleTimer = null;
        }
        // 通知を削除
        setClientRunningNotification(false);
		//プリファレンス設定値を取得
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		showGamepad = defaultSharedPreferences.getBoolean("streaming_gamepad_show_checkbox_key", true);

		// オートズーム機能
		autozoom_mode = defaultSharedPreferences.getBoolean("streaming_autozoom_checkbox_key", false);

        // レイアウトの変更
		RelativeLayout ll = findViewById(R.id.gamepad_layout);
		if (ll != null)
			ll.setVisibility(View.VISIBLE);
		
        // Vibration depends on the gamepad being shown: with showGamepad false it stays off
        // whatever its own preference says.
        vibrationEnabled = (showGamepad && defaultSharedPreferences.getBoolean("streaming_vibration_checkbox_key", false));
		StreamingUiControl.Resume(showGamepad, vibrationEnabled, autozoom_mode);


		// onPause clears transitToPreference on its preferences branch, and it is cleared here
		// too, so it never stays set for the next cycle.
		if(transitToPreference == false){
			sendSleepToGame(0);
		}
		transitToPreference = false;
		StreamingUiControl.closeMenuGuide();
		


		isForeground = true;
        // Shows an error stored while the activity was in the background; the dialog's OK or
        // cancel stops the session.
        if (mErrorFlag != 0)
            displayErrorDialog();
		if (mProgressDlg == 2) {
			dismissProgressDialog();
			mProgressDlg = 0;
		}
	}

	/**
	 * Does nothing below Honeycomb. true posts an ongoing notification whose tap reopens this
	 * activity as SINGLE_TOP; false cancels every notification of the app, not just this one.
	 */
	private void setClientRunningNotification(boolean flag) {

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            return;
        }
	    mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		if (flag) {
			Intent intent = new Intent(getApplicationContext(), StreamingModeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, intent, 0);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.notification_icon)
					.setContentTitle(getResources().getString(R.string.app_name))
					.setContentText(getResources().getString(R.string.notification_message))
					.setOngoing(true).setAutoCancel(true)
					.setTicker(getResources().getString(R.string.notification_ticker))
					.setContentIntent(pendingIntent);

			/* 通知を表示 */
            mNotificationManager.notify(R.string.notification_message, builder.build());
		} else {
			/* 通知を消す */
            mNotificationManager.cancelAll();
		}
	}

	@Override
	protected void onStop() {
	    super.onStop();
	}


    /**
     * Records the last time, clears the crash-check flag set in startClient, removes receivers and
     * notifications, and nulls static session state. It then kills the app process, so nothing
     * static from this session carries into a later launch.
     */
    @Override
    protected void onDestroy() {
        SharedApplication.saveLastTime();
        SharedApplication.saveCrashCheck(false);
        if (isForeground)
            dismissProgressDialog();
        mProgressDlg = 0;
        setClientRunningNotification(false);
        unregisterReceiver(stopBroadcastReceiver);
        unregisterReceiver(resumeBroadcastReceiver);

        if( mNotificationManager != null ){
            mNotificationManager.cancelAll();
        }
        gameServerConnected = false;
        clientNativeThread = null;
        gcclientBufferView = null;
        gcclientNativeBufferView = null;

        android.os.Process.killProcess(android.os.Process.myPid());
        
        super.onDestroy();
    }
    
	/**
	 * The external controller handler, created in startClient on API 12 and later, gets the first
	 * chance at each generic motion event; the rest go to the default dispatch.
	 */
	@Override
	public boolean dispatchGenericMotionEvent( MotionEvent event ){

	    if( (mGamepadDeviceHandler != null) && mGamepadDeviceHandler.dispatchGenericMotionEvent( event ) ){
			return true;
		}

		return super.dispatchGenericMotionEvent(event);
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }
	
	/**
	 * ストリーミングモード共通初期化
	 */
	private void commonInit() {

		sessionStartTaskProcessing = true;

		String accessUrl = null;
		int  port = 0;
		String securityToken = null;
		long startTime = 0;

		// intentから情報を取得し各フィールド上の情報に格納
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if(extras != null){
			accessUrl = extras.getString("hostname");
			port = extras.getInt("port");
			securityToken = extras.getString("securitytoken");
			startTime = extras.getLong("starttime");
			mUserId = extras.getString("userinfo");
			mSystemtype = extras.getString("systemtype");
			mPurchased = extras.getBoolean("purchase");
			mPlaytime = extras.getInt("playtime");
		}
		
		mGCMouseDelay = new GCMouseDelay(mHandler);
		startSession(accessUrl, port, securityToken, startTime);
		StreamingUiControl.setmGCMouseDelay(mGCMouseDelay);
	}
	
    private boolean mPurchased;

	private int mPlaytime;

	public String mUserId;

	/**
	 * セッション開始関連処理
	 * 
	 * @param accessUrl ストリーミングサーバのアドレス
	 * @param port ポート番号
	 * @param securityToken セキュリティトークン
	 * @param startTime サーバ接続実行レクエスト開始日時
	 */
	private void startSession(String accessUrl, int port, String securityToken, long startTime) {
		// A request older than 5 seconds counts as timed out: a startTime of now - 6000 ms gives
		// true, and a missing "starttime" extra (0) always times out.
		boolean isTimeout = System.currentTimeMillis() - 5 * 1000 > startTime;

		if (accessUrl == null || port == 0 || securityToken == null || isTimeout) {
			String errorTitle = ErrorCodeManager.getCommonErrorTitle();
			String errorMessage = ErrorCodeManager.getCommonErrorMessage();
			setErrorDialog(errorTitle, errorMessage);
			if (isForeground)
				displayErrorDialog();
			else
				mErrorFlag = 1;

			return;
		}

		// Frame size priority: the default of 1024, then the platform output buffer size on API 17
		// and later, then a positive DeviceInfo value. E.g. platform 192 with DeviceInfo 0 gives
		// 192.
		int frame_size = 1024;

		int sampling_rate = 48000;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			AudioManager myAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			String nativeParam = myAudioManager
					.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
			if (nativeParam != null) {
				frame_size = Integer.parseInt(nativeParam);
			}
		}
		
		
		// システム種別 0x200 / 0x100 ではサンプリング周波数は44100固定
		if((mSystemtype.equals("0x200") == true) 
			|| (mSystemtype.equals("0x100") == true)) {
				sampling_rate = 44100;
		}

		int tmp_frame_size = DeviceInfo.getAudiobufferSize();
		if (tmp_frame_size > 0)
			frame_size = tmp_frame_size;

        Log.d(TAG, " decided sample rate " + sampling_rate + " decided frame size" + frame_size);

		GCGamePad.setOpenslesAudio(sampling_rate, frame_size );
			

		// "0x100" and "0x101" use the Java view with decoder type 0; every other type uses the
		// native view with decoder type 1. Both get the same DeviceInfo buffer size.
		int bufferSize = DeviceInfo.getDecoderConfiguration();
		if (!mSystemtype.equals("0x100") && !mSystemtype.equals("0x101") ){
        	gcclientNativeBufferView = new GCClientNativeBufferView(SharedApplication.getInstance().getApplicationContext());
        	GCGamePad.set_decoder_type(1, bufferSize);
		}
        else{
        	gcclientBufferView = new GCClientBufferView(SharedApplication.getInstance().getApplicationContext());
        	GCGamePad.set_decoder_type(0, bufferSize);
        }
        


		// The client thread is started before the mouse delay helper, which relays input to it.
		startClient(accessUrl, port, securityToken);
        mGCMouseDelay.start();

	}
	
    /**
     * Native entry point, called on the client thread right after CreateClient succeeds.
     */
    private static native void gc_set_object();

    /**
     * Sleeps on the calling thread and ignores interruption.
     */
    private void Sleep(int time){
    	try{
    		Thread.sleep(time);
    	}catch(InterruptedException ex){

    	}
    }
    /**
     * Native Libraryのスレッドを立ち上げ実行します。
     */
	public void startClient(String accessUrl, int port, String securityToken) {
        
		Log.d(TAG, "startClient");
		

		clientNativeThread = new GCClientNativeThread();
        GCGamePad.setServerAddress(accessUrl, port);
        GCGamePad.setSecurityToken(securityToken);
        clientNativeThread.start();

        // Communication with Gamepad devices
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 )
        {
        	mGamepadDeviceHandler = new GamepadHandler(this);
        }

        SharedApplication.saveCrashCheck(true);

	}

    // Native Libraryのクライアントスレッド
    public class GCClientNativeThread extends Thread {
        boolean endClient = false;
    	public GCClientNativeThread() {
            setName("StreamingModeNativeThread");
        }

        public void run() {

        	if(gcclientNativeBufferView != null){
            	while(!gcclientNativeBufferView.getSurfaceFlag()){
            		Sleep(100);
            	}
            }
            // Native接続処理
            if(GCGamePad.CreateClient() == 0) {
        		clientConnectedCallback();
        		gc_set_object();
        		if(mRenderTimer != null){
					mRenderTimer.cancel();
					mRenderTimer.purge();
					mRenderTimer = null;
				}
                try {
                	// Cleared on this thread; onClick reads it on the UI thread to stop ignoring
                	// the buttons.
                	sessionStartTaskProcessing = false;
                	endClient = false;                	
	        		// A separate thread waits 500 ms and then names the touch input device, so the
	        		// client thread does not block.
	        		new Thread(new Runnable(){
	        			@Override
	        			public void run() {	
	        				// 500ms 待ってからタッチ入力名を設定
	        				try {
		        				Thread.sleep( 500 );
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
			        				if (endClient == false)
			        				      GCGamePad.setTouchInputName(INPUT_DEVICE_VALUE);
	        			}
	            	}).start();
                } catch (Exception e) {
                    Log.stackTrace(e);
                }
            }
        }
    }
    
    /**
     * ネイティブのクライアントが終了した際に、終了理由に応じてエラーを表示、またはセッションを終了します。
     */
    protected void onStopNativeThread() {

        int closeReasonCode = GCGamePad.getServerSideCloseReason();
        GCGamePad.getServerSideCloseKey();
    	String errorTitle;
        String errorMessage;
        switch (closeReasonCode) {
        case 1:
        	errorTitle = SharedApplication.getInstance().getString(R.string.streaming_notice);
        	errorMessage = SharedApplication.getInstance().getString(R.string.streaming_idle_timeout);
        	setErrorDialog(errorTitle, errorMessage);
	        if (isForeground)
	            displayErrorDialog();
	        else
	            mErrorFlag = 1;
            break;
        case 2:
        case 3:
        	errorTitle = SharedApplication.getInstance().getString(R.string.streaming_notice);
        	errorMessage = SharedApplication.getInstance().getString(R.string.streaming_paid_time_exceed);
        	setErrorDialog(errorTitle, errorMessage);
	        if (isForeground)
	            displayErrorDialog();
	        else
	            mErrorFlag = 1;
            break;
        case 13:      	
        	errorTitle = ErrorCodeManager.getCommonErrorTitle();
        	errorMessage = SharedApplication.getInstance().getString(R.string.streaming_stuck_connection);
	        setErrorDialog(errorTitle, errorMessage);
	        if (isForeground)
	            displayErrorDialog();
	        else
	            mErrorFlag = 1;
        	break;
        default:
			stopSession();
			finish();
            break;
        }
    }

    /**
     * Shown immediately only while in the foreground; otherwise it is kept and onResume shows it
     * via mErrorFlag.
     */
    public void displayError(String errorTitle, String errorMessage)
    {

    	setErrorDialog(errorTitle, errorMessage);
        if (isForeground)
            displayErrorDialog();
        else
            mErrorFlag = 1;

	}
	protected void onStopLocalSocketReceiverThread() {
		stopSession();
	}

	/**
     * ストリーミングモードのセッションを終了します。
     */
	private void stopSession() {

        String[] actions = new String[] {
                "jp.gcluster.browser.stopWebSession",
            };

        for (String action : actions) {
            Intent intent = new Intent(action);
            sendBroadcast(intent);
        }

		// プログレスダイアログを閉じる
        if (isForeground)
            dismissProgressDialog();
        else
            mProgressDlg = 1;
		
		// クライアントを停止
		GCGamePad.stopClient();
        // Only the Java view gets exitView; the native view reference is simply dropped.
        if(gcclientBufferView != null){
        	gcclientBufferView.exitView();
        	gcclientBufferView = null;
        }
        if(gcclientNativeBufferView != null){
        	gcclientNativeBufferView = null;
        }
        // クライアントを終了
        GCGamePad.DestroyClient();

        StreamingUiControl.stopSession();
        if(mGCMouseDelay != null){
            mGCMouseDelay.Stop();
            mGCMouseDelay = null;
            StreamingUiControl.setmGCMouseDelay(null);
        }

        gameServerConnected = false;
        sessionStartTaskProcessing = false;

        /* 通知を消す */
        mNotificationManager.cancelAll();
    }

	/**
	 * Stores title and message only; displayErrorDialog shows them.
	 */
	private void setErrorDialog(String errorTitle, String errorMessage) {

        mErrorMessage = errorMessage;
        mErrorTitle = errorTitle;
	}

	/**
	 * Closes the progress dialog and falls back to the common title and message for null values.
	 * Both OK and cancel stop the session and finish, so every error dialog ends the activity.
	 */
	private void displayErrorDialog() {

        dismissProgressDialog();
        mProgressDlg = 0;

        if (mErrorTitle == null)
            mErrorTitle = ErrorCodeManager.getCommonErrorTitle();
        if (mErrorMessage == null)
            mErrorMessage = ErrorCodeManager.getCommonErrorMessage();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(mErrorTitle);
        builder.setMessage(mErrorMessage);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                stopSession();
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                stopSession();
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(this);
        dialog.show();
	}


    /**
     * プリファレンス画面へ遷移します。
     */
	private void transitToPreference() {
	    changeContext = true;
		
		Intent intent = new Intent(getApplicationContext(), StreamingModePreferenceActivity.class);
        intent.putExtra("gamepadmode", 0);
        intent.putExtra("userinfo", mUserId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		
	}

    /**
     * 渡された Intent で画面遷移し、このアクティビティを終了します。
     * 
     * @param intent Intent
     */
    private void transition(Intent intent) {
        startActivity(intent);
        finish();
    }

	/**
	 * Runs on the handler's thread when the native client connects. A non-null idle timer means
	 * the activity is paused. The thread then waits 500 ms and, unless the pause came from opening
	 * preferences, shows the notification and sends sleep to the newly connected session.
	 */
	public void connectServer(){
		gameServerConnected = true;
		if (isForeground) {
			dismissProgressDialog();
			mProgressDlg = 0;
		} else
			mProgressDlg = 2;
		Log.d(TAG, "Yamada connect with network");
		 if (mBackgroundedIdleTimer != null){
			 try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Log.stackTrace(e);
				}
	            Log.d(TAG, "Yamada connect with network   STOP");

			 if (transitToPreference == false){
	            Log.d(TAG, "Yamada connect with network   STOP EXEC");

	            // 通知を表示
				setClientRunningNotification(true);

				sendSleepToGame(1);
			 }
		 }
		 }
	
	/**
	 * Called on the native client thread; it hands the connection to the handler and arms the
	 * render timeout, which the caller cancels once gc_set_object() returns.
	 */
	public void clientConnectedCallback() {
		Message message = mHandler.obtainMessage(MESSAGE_TYPE_CONNECT_SERVER);
		mHandler.sendMessage(message);
		mRenderTimer = new Timer("RenderTimer", true);
		mRenderTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				String errorMessage = ErrorCodeManager.getCommonErrorMessage();
				String errorTitle = ErrorCodeManager.getCommonErrorTitle();
				displayError(errorTitle, errorMessage);
			}
		}, RENDER_TIMEOUT);
	}

    public void renderCallback() {
	}

    /**
     * Static so native code can call it on its own thread. It clears the start flag there, then
     * moves to the UI thread to decide between an error dialog and an immediate stop.
     */
    public static void stopCallbackForNative() {

    	m_bstartingGame = false;
    	mStreamingModeActivity.runOnUiThread(new Runnable() {
    		public void run() {
    			Log.d(TAG, "StreamingModeNativeThread callback");
    	    	mStreamingModeActivity.onStopNativeThread();
    	    }
    	    });
	}
	/**
	 * Parses an application message from native code by substring. A portal INPUTCONFIG either
	 * sends the start message or, if a start is already under way, stops the client. Other
	 * INPUTCONFIGs check the title name. A GAMESTART code other than 1 reports a failure.
	 */
	public static void recvAppMsgCallbackForNative(String msg) {

		Log.d(TAG, "StreamingModeNativeThread callback");

        int game1 = msg.indexOf("INPUTCONFIG:TechnoBrainATC4Fuk");
		int game2 = msg.indexOf("INPUTCONFIG:ribbon");
		int game_conf = msg.indexOf("INPUTCONFIG:");
    	int gamestart = msg.indexOf("GAMESTART:");
		
		if (game1 != -1 || game2 != -1) {
			Log.d("game " + game1 + " ribbon " + game2);
			m_bstartingGame = true;
		}
		if(game_conf != -1){
			
			// for portal
			if (msg.indexOf("portal") != -1) {
				if (m_bstartingGame) {
					Log.d(TAG, "StreamingModeNativeThread callback");
					GCGamePad.stopClient();
				} else {
					mStreamingModeActivity.sendStartGameMsg();
					m_bstartingGame = true;
				}
				return;
			} else {
				// Adding 10, the length of "PUTCONFIG:", lands on the first character of the name,
				// which ends at the next ':'. E.g. "INPUTCONFIG:ribbon:x" yields "ribbon", which
				// is then treated as the accepted title name.
				int game_conf_str = msg.indexOf("PUTCONFIG:");
				int game_conf_end = -1;
				if(game_conf_str != -1){
					game_conf_str = game_conf_str + 10;
					game_conf_end = msg.indexOf(":", game_conf_str);
				}
				if(game_conf_str != -1 && game_conf_end != -1) {
					gamepad_name = msg.substring(game_conf_str, game_conf_end);
					if (gamepad_name.equals("ribbon") == true)
						gamepad_name = "TechnoBrainATC4Fuk";
					
					// Any other title posts FAIL_START_OTHER. The accepted title posts GAME_CONFIG
					// only once per process, guarded by m_bConnectGame.
					if(gamepad_name.equals("TechnoBrainATC4Fuk") == false) {
						Message message = mHandler.obtainMessage(MESSAGE_TYPE_FAIL_START_OTHER);
						mHandler.sendMessage(message);
						return;
					} else if(m_bConnectGame == false){
						Bundle bundle = new Bundle();
						int[] value = new int[2];
						bundle.putIntArray(MESSAGE_KEY, value);
						Message message = mHandler.obtainMessage(MESSAGE_TYPE_GAME_CONFIG);
						message.setData(bundle);
						mHandler.sendMessage(message);
	    				m_bConnectGame = true;
					}
				}
			}
		}
		if(gamestart != -1){
			Log.d("GAME START " + msg);
			Integer code;
			// The group takes digits, '-' and '|' up to ';'. "GAMESTART:1;" passes, while
			// "GAMESTART:-3;" posts FAIL_START with -3 under MESSAGE_ERROR.
			Pattern pattern = Pattern.compile("GAMESTART:([-|\\d]+);");
			Matcher m = pattern.matcher(msg);
			if(m.find()){
				code = Integer.parseInt(m.group(1));
				if(code != 1 ){
			    	Bundle bundle = new Bundle();
				    bundle.putInt(MESSAGE_ERROR, code);
					Message message = mHandler.obtainMessage(MESSAGE_TYPE_FAIL_START);
					message.setData(bundle);
					mHandler.sendMessage(message);
					return;
				}
			}
		}
		// for system end
		int system_end = msg.indexOf("GC_ExitFromSystemMenuConfirmation");
		if(system_end != -1){
			m_bSystemEnd = true;
		}
	}
	/**
	 * Sends the start message at most once, and only when m_bInputonly is true; otherwise it
	 * returns false. Purchased titles send flag 1 and -1; trials send flag 0 and the play time.
	 * E.g. user "42" with 30 gives "GAMESTART:<title>;p42;0;30;".
	 */
	private boolean sendStartGameMsg() {
		if (m_bStartGameMsg == false && m_bInputonly == true) {
			String message;
			m_bStartGameMsg = true;
			if (mPurchased) {// 購入済みタイトル
				message = String.format("GAMESTART:%s;p%s;1;-1;","TechnoBrainATC4Fuk", mUserId);
			} else {// お試しタイトル
				message = String.format("GAMESTART:%s;p%s;0;%d;","TechnoBrainATC4Fuk", mUserId, mPlaytime);
			}
			Log.d(message);
			return GCGamePad.sendAppMessage(message);
		} else
			return false;
	}

    /**
     * ネイティブのクライアントからアプリケーションメッセージを受け取ります（処理なし）。
     */
    public void onNewApplicationMessage(byte[] data, int length) {        

    }

	/**
	 * Root layout built on the application context; its layout pass just defers to FrameLayout.
	 */
	private class GamepadViewGroup extends FrameLayout {
		
		public GamepadViewGroup(Context context) {
			super(context.getApplicationContext());
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		}
		
	}
	
	/**
	 * StreamingUiControl sees every click first, even during start-up. After that, the menu and
	 * settings buttons act only once the session has started. Confirming the end dialog sends a
	 * press and immediate release of input 0xFFFF.
	 */
	@Override
	public void onClick(View view) {
        StreamingUiControl.Click(view);

		if(sessionStartTaskProcessing == true){
			return;
		}
		
		int id = view.getId();
		switch (id) {
		case R.id.system_menu: {
			// セッション終了確認ダイアログ表示
			Resources resources = getResources();		
	        new AlertDialog.Builder(this)
            .setTitle("")
            .setMessage(resources.getString(R.string.streaming_preference_end_game_dialog_header))
		        .setPositiveButton(resources.getString(R.string.general_ok),
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    	
        		                GCGamePad.sendInput(0x0000FFFF, 1);
        		                GCGamePad.sendInput(0x0000FFFF, 0);
		                    }
		        })
            .setNegativeButton(resources.getString(R.string.general_cancel), null)
            .show();
			break;
		}
		case R.id.settings: {
			// プリファレンス画面へ遷移
			StreamingUiControl.vibration();			
			transitToPreference();
			// Set after startActivity, but the pause this causes runs later on the same UI thread,
			// so onPause still sees true.
			transitToPreference = true;// trueの時はonPauseでメニューガイド・通知を表示しない
			break;		
		}
		}
	}
	
	/**
	 * Presses button 9 and, only if the press was accepted, releases it 100 ms later on a daemon
	 * timer.
	 */
	private void sendSelectToGame() {

	    if(GCGamePad.sendInput(GC_AXIS_BUTTON_9, 1))
	        {
	            new Timer("PauseButtonReleaseTimer", true).schedule(new TimerTask() {
	                    @Override
	                    public void run() {
	                        GCGamePad.sendInput(GC_AXIS_BUTTON_9, 0);  
	                    }
	                }, 100);
	        }
	}
	
	/**
	 * Same press-and-timed-release pattern as sendSelectToGame, for GC_AXIS_PAUSE_BUTTON.
	 */
	private void sendPauseToGame() {

	    if(GCGamePad.sendInput(GC_AXIS_PAUSE_BUTTON, 1))
	        {
	            new Timer("PauseButtonReleaseTimer", true).schedule(new TimerTask() {
	                    @Override
	                    public void run() {
	                        GCGamePad.sendInput(GC_AXIS_PAUSE_BUTTON, 0);  
	                    }
	                }, 100);
	        }
	}
	
	/**
	 * Runs any pending layout recompute first, then passes every touch to StreamingUiControl and
	 * always consumes the event.
	 */
	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		if (changeContext) {
			changeContext = false;
			FocusChange();
		}
        StreamingUiControl.onTouchEvent(mHandler, event, showGamepad);        
        return true;
	}
	
	public static void setScaleFlag(int mode){
		mScalingFlag = mode;
	}
	
	public static void setScalePoint(float x, float y){
		mOldX = x;
		mOldY = y;
	}
	
    /**
     * Zoom: a non-zero scale while scaling is active is stored, and a status text is posted with
     * the percentage, so 1.5 shows 150%. Pan: when x and y are both non-zero, each view gets half
     * the move since the last point. E.g. from (100, 200) to (140, 180) gives dx 20 and dy -10;
     * right after a reset to -1 the delta is (x + 1) / 2.
     */
    public static void setScale(float scale ,float x, float y){
		
    	if(scale != 0 && mScalingFlag != SCALING_CLEAR){
    		mScale = scale;
    		String status = String.format("拡大・縮小モード（%3.0f%%）",mScale*100);
    		Bundle bundle = new Bundle();
    		bundle.putString(MESSAGE_STATUS, status);
    		Message message = mHandler.obtainMessage(MESSAGE_TYPE_MOUSE_STATUS);
    		message.setData(bundle);
    		mHandler.sendMessage(message);
    	}
    	
		if(x != 0 && y != 0 ){
			
			float dx = (x - mOldX)/2;
			float dy = (y - mOldY)/2;
			mOldX = x;
			mOldY = y;
			if(gcclientBufferView != null)
				gcclientBufferView.setScale(mScale,dx,dy);
		    if(gcclientNativeBufferView != null)
                gcclientNativeBufferView.setScale(mScale,dx,dy);
		}
	}
	
	/**
	 * Posts to the handler so the status text is hidden on the handler's thread.
	 */
	public static void clearScale () {
		Message message = mHandler.obtainMessage(MESSAGE_TYPE_MOUSE_STATUS_CLEAN);
		mHandler.sendMessage(message);
	}
	public static void stopScaling () {
		StreamingUiControl.stopScaling();
	}
    /**
     * Calls the activity's onPause and onResume directly, so a broadcast runs the same
     * sleep/notification/idle timer and wake-up steps without a real lifecycle change.
     */
    class StopSessionBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	onPause();
        }
    }

    class ResumeSessionBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	onResume();
        }
    }
}
