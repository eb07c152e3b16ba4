/*
 * Stand-in for the Egret native runtime, an engine that no registry serves.
 * It runs no game: it logs what the front end receives and which local file the game would start from.
 */
package org.egret.egretnativeandroid;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.File;

public class EgretNativeAndroid {

    public static final String TAG = "EgretNative";

    public static class Config {
        public String preloadPath;
    }

    public Config config = new Config();

    private final FrameLayout rootFrameLayout;

    public EgretNativeAndroid(Context context) {
        rootFrameLayout = new FrameLayout(context);
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void initialize(String url) {
        File file = new File(config.preloadPath + url.replaceFirst("://", "/"));
        Log.i(TAG, "initialize: " + url + " -> " + file
                + (file.isFile() ? " (" + file.length() + " bytes)" : " (absent)"));
    }

    public void callExternalInterface(String name, String message) {
        Log.i(TAG, name + ": " + message);
    }
}
