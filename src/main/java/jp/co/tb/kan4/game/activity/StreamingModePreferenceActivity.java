/*
 * Settings screen whose preferences all come from the streaming_preference XML resource, loaded in
 * onCreate.
 */
package jp.co.tb.kan4.game.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import jp.co.tb.kan4.fukuoka.R;

/**
 * ストリーミング中の設定画面（ゲームパッド表示、バイブレーション、オートズーム）です。
 */
public class StreamingModePreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.streaming_preference);
    }
}
