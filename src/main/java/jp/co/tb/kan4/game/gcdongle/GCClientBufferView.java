/*
 * SurfaceView subclass whose lifecycle methods here are empty; only setScale changes the view.
 */
package jp.co.tb.kan4.game.gcdongle;

import android.content.Context;
import android.view.SurfaceView;

/**
 * 映像を表示するビュー（システム種別 0x100 / 0x101）です。
 * フレームのデコードと描画はネイティブライブラリ（レンダラー）が行うため、ここでは行いません。
 */
public class GCClientBufferView extends SurfaceView {

    public GCClientBufferView(Context context) {
        super(context);
    }

    /** レンダラー開始（描画はネイティブライブラリ側） */
    public void startRenderer() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /** ビュー終了（描画はネイティブライブラリ側） */
    public void exitView() {
    }

    /**
     * 映像を scale 倍に拡大・縮小し、dx, dy だけ移動します。
     */
    public void setScale(float scale, float dx, float dy) {
        setScaleX(scale);
        setScaleY(scale);
        // Scale is set absolutely, but dx and dy are added to the current translation, so a
        // translation of 40 with dx -40 returns to 0.
        setTranslationX(getTranslationX() + dx);
        setTranslationY(getTranslationY() + dy);
    }
}
