/*
 * Robolectric tests that drive the update flow end to end. Each test serves a config.json and
 * game.zip from a temporary folder through ResServer, starts MainActivity through Launcher, then
 * checks the files in the fixed game folder and the runtime's log lines. launch clears the
 * UpdateUtl singleton to mimic a cold start, while relaunch keeps it to mimic reopening in a live
 * process. The cases cover an up-to-date install, a first and a repeat update, a missing server
 * config, and a package that is not a zip or escapes the folder.
 */
package com.ralvatra.play800;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UpdateUtlTest {

    /**
     * An absolute path, so files outlive each test and setUp has to wipe them.
     */
    private static final File GAME_DIR = new File("/sdcard/freedom/http/www.gamesite.example/game/");

    @Rule
    public TemporaryFolder site = new TemporaryFolder();

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        if (GAME_DIR.exists()) {
            try (Stream<Path> files = Files.walk(GAME_DIR.toPath())) {
                // Reverse order deletes children before their folders, because File.delete fails
                // on a non-empty directory.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        // A "../evil.txt" entry would land here, beside the game folder.
        new File(GAME_DIR.getParentFile(), "evil.txt").delete();
        site.newFolder("hotUpdate");
        // start also points the JVM's HTTP proxy at this server, so the app's fixed URLs reach it.
        server = ResServer.start(site.getRoot().toPath());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // the server's config.json and game.zip, each zip entry holding its own name
    private void serve(String version, String... entries) throws Exception {
        write(new File(site.getRoot(), "hotUpdate/config.json"), "{\"version\":\"" + version + "\"}");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(site.getRoot(), "hotUpdate/game.zip")))) {
            for (String name : entries) {
                zip.putNextEntry(new ZipEntry(name));
                // For example, index.html holds the 10 bytes "index.html", which the "(10 bytes)"
                // in the initialize log line checks.
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(GAME_DIR, name).toPath()), StandardCharsets.UTF_8);
    }

    // a new launch of the app: UpdateUtl starts afresh
    private static boolean launch(int seconds) throws Exception {
        Field instance = UpdateUtl.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        // Clears the static field, so the next launch cannot reuse the earlier instance's state.
        instance.set(null, null);
        return relaunch(seconds);
    }

    // the app started again while its process lives on: UpdateUtl keeps its state
    private static boolean relaunch(int seconds) throws Exception {
        // Without this, an initialize line from an earlier run would end Launcher.run at once and
        // leak into progress().
        ShadowLog.clear();
        return Launcher.run(seconds);
    }

    private static List<String> progress() {
        return Launcher.log().stream().filter(line -> line.startsWith("updateDataBack: ")).collect(Collectors.toList());
    }

    @Test
    public void upToDateEntersGameWithoutDownload() throws Exception {
        serve("2", "index.html");
        write(new File(GAME_DIR, "config.json"), "{\"version\":\"2\"}");

        assertTrue(launch(20));
        // No progress lines and no extracted index.html show that nothing was downloaded.
        assertTrue(progress().isEmpty());
        assertFalse(new File(GAME_DIR, "index.html").exists());
    }

    @Test
    public void hotUpdateFromNoFolderAndFromOlderVersion() throws Exception {
        serve("2", "index.html", "js/main.js");
        assertTrue(launch(20));
        assertHotUpdate("2");
        assertTrue(relaunch(20));
        // The same server version a second time must not trigger another download.
        assertTrue(progress().isEmpty());

        // Planted so the update to version 3 can show that files absent from the new package are
        // removed.
        write(new File(GAME_DIR, "old.js"), "old");
        serve("3", "index.html", "js/main.js");
        assertTrue(relaunch(20));
        assertHotUpdate("3");
        assertFalse(new File(GAME_DIR, "old.js").exists());
    }

    private void assertHotUpdate(String version) throws Exception {
        assertEquals("js/main.js", read("js/main.js"));
        assertFalse(new File(GAME_DIR, "game.zip").exists());
        assertEquals("{\"version\":\"" + version + "\"}", read("config.json"));

        long size = new File(site.getRoot(), "hotUpdate/game.zip").length();
        List<String> progress = progress();
        // The last progress line reports downloaded and total bytes, both equal to the package
        // size; a 300-byte zip gives "300_300_…".
        assertEquals("updateDataBack: " + size + "_" + size + "_正在下载最新版本", progress.get(progress.size() - 1));
        assertTrue(Launcher.log().contains("initialize: http://www.gamesite.example/game/index.html -> "
                + GAME_DIR + "/index.html (10 bytes)"));
    }

    @Test
    public void unreadableServerConfigLeavesServerVersionEmpty() throws Exception {
        serve("2", "index.html");
        new File(site.getRoot(), "hotUpdate/config.json").delete();

        assertTrue(launch(20));
        // With no server config, the test expects the game still entered and a local config with
        // an empty version.
        assertEquals("{\"version\":\"\"}", read("config.json"));
    }

    @Test
    public void packageThatIsNoZipOrPointsOutsideFolderIsRefused() throws Exception {
        serve("2");
        // HTML text in place of the zip; launch(3) uses a short wait because the game should never
        // be entered.
        write(new File(site.getRoot(), "hotUpdate/game.zip"), "<html></html>");
        assertFalse(launch(3));
        assertFalse(new File(GAME_DIR, "config.json").exists());

        // This entry resolves to the game folder's parent.
        serve("2", "../evil.txt");

        assertFalse(launch(3));
        assertFalse(new File(GAME_DIR.getParentFile(), "evil.txt").exists());
        assertFalse(new File(GAME_DIR, "config.json").exists());
    }
}
