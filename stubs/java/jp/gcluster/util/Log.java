/*
 * jp.gcluster プラットフォームライブラリ（入手不可）の代替: android.util.Log へのログ出力。
 */
package jp.gcluster.util;

public class Log {

    private static final String TAG = "gcluster";

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public static void stackTrace(Throwable e) {
        android.util.Log.e(TAG, android.util.Log.getStackTraceString(e));
    }
}
