/*
 * Base activity that keeps one lazily built, non-cancelable "connecting" dialog and reuses it for
 * every show.
 */
package jp.co.tb.kan4.game.app;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

import jp.co.tb.kan4.fukuoka.R;

/**
 * アプリ共通の FragmentActivity です。接続中のプログレスダイアログを表示します。
 */
public class MyFragmentActivity extends FragmentActivity {

    private ProgressDialog mProgressDialog = null;

    /**
     * 「接続中」のプログレスダイアログを表示します。
     */
    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.progress_connecting));
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();
    }

    /**
     * プログレスダイアログを閉じます。
     */
    public void dismissProgressDialog() {
        // Calling this before any show, or a second time, does nothing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
