/*
 * jp.gcluster プラットフォームライブラリ（入手不可）の代替: アプリケーションクラス。
 * 最終利用時刻とクラッシュチェックを SharedPreferences に保存します。
 */
package jp.gcluster.app;

import android.app.Application;
import android.content.SharedPreferences;

public class SharedApplication extends Application {

    public static final String PREFERENCE_NAME = "shared_application";
    public static final String KEY_LAST_TIME = "last_time";
    public static final String KEY_CRASH_CHECK = "crash_check";

    private static SharedApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static SharedApplication getInstance() {
        return sInstance;
    }

    private static SharedPreferences.Editor edit() {
        return sInstance.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE).edit();
    }

    /** セッション中（true）か正常終了（false）かを保存します。 */
    public static void saveCrashCheck(boolean check) {
        edit().putBoolean(KEY_CRASH_CHECK, check).apply();
    }

    /** 最終利用時刻を保存します。 */
    public static void saveLastTime() {
        edit().putLong(KEY_LAST_TIME, System.currentTimeMillis()).apply();
    }
}
