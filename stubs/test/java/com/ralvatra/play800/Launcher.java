/*
 * Launcher for the README's start command: the host's part under Robolectric, no more.
 * Serves the folder named by -Dgame.dir through ResServer, builds MainActivity, runs the main looper
 * until the runtime is asked to run the game or 60 seconds pass, prints the runtime stand-in's log,
 * and fails unless the game was entered.
 */
package com.ralvatra.play800;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        HttpServer server = ResServer.start(Paths.get(System.getProperty("game.dir")).toAbsolutePath());
        boolean entered = run(60);
        server.stop(0);
        for (String line : log()) {
            System.out.println(line);
        }
        assertTrue("game not entered", entered);
    }

    // 启动 MainActivity，运行主线程消息循环，直到进入游戏或超时
    static boolean run(int seconds) throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : log()) {
                if (line.startsWith("initialize: ")) return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    // 运行时收到的内容
    static List<String> log() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(EgretNativeAndroid.TAG)) {
            lines.add(item.msg);
        }
        return lines;
    }
}
