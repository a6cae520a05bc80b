/*
 * Reads the common error title and message from string resources through the SharedApplication
 * instance on every call, so that instance must exist before either method is used.
 */
package jp.co.tb.kan4.game.context;

import jp.co.tb.kan4.fukuoka.R;
import jp.gcluster.app.SharedApplication;

/**
 * エラー表示の文言を管理します。
 */
public class ErrorCodeManager {

    /** 共通エラーのタイトル */
    public static String getCommonErrorTitle() {
        return SharedApplication.getInstance().getString(R.string.common_error_title);
    }

    /** 共通エラーのメッセージ */
    public static String getCommonErrorMessage() {
        return SharedApplication.getInstance().getString(R.string.common_error_message);
    }
}
