package com.belvino.chaenggim;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 음성→글자, 글자 읽기, 읽어주기 플러그인
        registerPlugin(SttPlugin.class);
        // 폰 걸음 센서 연동
        registerPlugin(StepCounterPlugin.class);
        // Plugins must be registered before super.onCreate builds the bridge.
        super.onCreate(savedInstanceState);
    }
}
