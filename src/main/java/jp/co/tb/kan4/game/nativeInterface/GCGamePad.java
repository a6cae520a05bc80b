/*
 * Declares the native client entry points. The static block loads the gcgamepad library when the
 * class is first used; if loading fails, class initialization fails and none of these methods can
 * be called.
 */
package jp.co.tb.kan4.game.nativeInterface;

/**
 * ネイティブストリーミングクライアントライブラリの Java 側です。
 */
public class GCGamePad {

    static {
        System.loadLibrary("gcgamepad");
    }

    public static native int CreateClient();
    public static native void DestroyClient();
    public static native void stopClient();
    public static native void setServerAddress(String host, int port);
    public static native void setSecurityToken(String token);
    public static native void setOpenslesAudio(int samplingRate, int frameSize);
    public static native void set_decoder_type(int type, int bufferSize);
    public static native boolean sendInput(int axis, int value);
    /**
     * Takes axis/value pairs in the same order as the position array GCMouseDelay builds.
     */
    public static native void sendMouse(int axisX, int x, int axisY, int y);
    public static native boolean sendMultitouchMove(int axis, int x, int y, int state);
    public static native boolean sendAppMessage(String message);
    public static native void setTouchInputName(String name);
    public static native void Pause(int pause);
    public static native int getServerSideCloseReason();
    public static native int getServerSideCloseKey();
}
