/*
 * Registers itself as its own SurfaceHolder callback. When the surface is created, it publishes
 * the Surface to StreamingModeActivity.gcSurface and raises a volatile flag that other threads can
 * poll.
 */
package jp.co.tb.kan4.game.gcdongle;

import android.content.Context;
import android.view.SurfaceHolder;

import jp.co.tb.kan4.game.activity.StreamingModeActivity;

/**
 * ネイティブデコーダが映像を描画するビュー（0x100 / 0x101 以外のシステム種別）です。
 * Surface が作成されると StreamingModeActivity.gcSurface に渡します。
 */
public class GCClientNativeBufferView extends GCClientBufferView implements SurfaceHolder.Callback {

    private volatile boolean mSurfaceFlag = false;

    public GCClientNativeBufferView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /** Surface が作成済みかどうか（クライアントスレッドが待ちます） */
    public boolean getSurfaceFlag() {
        return mSurfaceFlag;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface is stored before the volatile flag is set, so a thread that reads true also
        // sees the stored Surface.
        StreamingModeActivity.gcSurface = holder.getSurface();
        mSurfaceFlag = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared; gcSurface keeps its last value.
        mSurfaceFlag = false;
    }
}
