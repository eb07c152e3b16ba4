/*
 * Builds the runtime view and hands startup to the UpdateUtl singleton; initHotUpdate starts the
 * package download and enterGame points the runtime at the game URL.
 */
package com.ralvatra.play800;

import android.app.Activity;
import android.os.Bundle;

import org.egret.egretnativeandroid.EgretNativeAndroid;

/**
 * 游戏壳入口：创建 Egret 运行时，热更新完成后进入游戏
 */
public class MainActivity extends Activity {

    public EgretNativeAndroid nativeAndroid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nativeAndroid = new EgretNativeAndroid(this);
        // 运行时从热更新目录加载游戏资源
        nativeAndroid.config.preloadPath = UpdateUtl.getInstance().preloadPath;
        setContentView(nativeAndroid.getRootFrameLayout());

        UpdateUtl.getInstance().init(this);
    }

    // 需要更新，开始下载资源包
    public void initHotUpdate() {
        UpdateUtl.getInstance().downloadGameRes();
    }

    // 进入游戏
    public void enterGame() {
        nativeAndroid.initialize(UpdateUtl.getInstance().gameUrl);
    }
}
