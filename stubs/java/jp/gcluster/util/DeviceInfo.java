/*
 * jp.gcluster プラットフォームライブラリ（入手不可）の代替: 端末ごとの調整値。
 * 端末の代わりなので、どの値も「端末固有の値なし」（0）を返します。
 */
package jp.gcluster.util;

public class DeviceInfo {

    /** 端末固有のオーディオバッファサイズ（0: なし） */
    public static int getAudiobufferSize() {
        return 0;
    }

    /** 端末固有のデコーダ設定（0: なし） */
    public static int getDecoderConfiguration() {
        return 0;
    }
}
