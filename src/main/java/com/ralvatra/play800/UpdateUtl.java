/*
 * Compares a version number fetched from a server config with one stored beside the local game
 * resources and, when they differ or nothing is stored yet, downloads a zip of resources, unpacks
 * it and records the new version. init keeps the activity and starts a background thread that
 * reads the server version, and checkVersion then asks the activity either to show the update
 * screen or to enter the game. downloadGameRes must run after checkVersion, because it uses the
 * loadDir that checkVersion sets. It streams the zip while a handler forwards byte counts to the
 * activity, then unzip extracts the files, deletes the archive, writes config.json and enters the
 * game. The fields serverVersion, loadDir, count and totalSize are shared by these threads.
 */
package com.ralvatra.play800;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热更新处理
 *
 * 更新流程：
 * 1.请求服务器版本号。 getServerVersion()
 * 2.显示更新提示。 checkVersion()
 * 3.下载更新信息。 downloadGameRes()
 * 4.解压资源。 unzip()
 * 5.进入游戏。 enterGame()
 */

public class UpdateUtl {

    /**
     * Remote config whose "version" string is compared with the local config.json.
     */
    public final String updateUrl = "http://res.gamecdn.example/hotUpdate/config.json";
    public final String gameUrl = "http://www.gamesite.example/game/index.html";

    /**
     * Archive that downloadGameRes fetches and unzip extracts into loadDir.
     */
    public final String zipUrl = "http://res.gamecdn.example/hotUpdate/game.zip";

    /**
     * Root folder under which getFileDirByUrl builds the per-site resource directory.
     */
    public final String preloadPath = "/sdcard/freedom/";

    public MainActivity curActivity;

    private static UpdateUtl _instance =  null;

    private String loadDir = "";// 加载地址
    private String serverVersion = "";// 服务器版本
    private String clientVersion = "";// 客户端版本
    private boolean needUpdate = false;// 是否要更新

    // 已下载字节数
    private int count;
    // 总字节数
    private int totalSize;

    /**
     * Lazily creates one shared instance on first call and returns that same instance afterwards.
     */
    public static UpdateUtl getInstance(){
        if(_instance == null){
            _instance = new UpdateUtl();
        }
        return _instance;
    }

    public void init(MainActivity activity){
        curActivity = activity;
        getServerVersion();
    }

    // 1
    // 从服务器上获取最新版配置信息
    private void getServerVersion(){

        new Thread(){

            public void run() {

                // The random query value makes each request URL different, so a cached copy of the
                // config is not returned. If the body fails to parse, serverVersion keeps its old
                // value, which is empty on the first run.
                String json = Installation.doGet(updateUrl + "?random=" + Math.random());

                try {
                    JSONObject jsonObj = new JSONObject(json);

                    serverVersion = jsonObj.getString("version");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // This runs on the background thread, so checkVersion has to reach the activity
                // through runOnUiThread.
                checkVersion();
            }
        }.start();
    }

    // 2
    // 前端检测版本号
    public void checkVersion(){

        loadDir = preloadPath + getFileDirByUrl(gameUrl);
        needUpdate = false;

        File dir = new File(loadDir);

        // A missing directory means nothing has been downloaded yet, so an update is needed even
        // if the server version could not be read.
        if (!dir.exists()) {
            dir.mkdirs();

            needUpdate = true;

        } else {

            // Returns an empty string when config.json is missing or unreadable. In that case
            // clientVersion keeps its earlier value, which is empty at first.
            String txt = readClientVersion(loadDir);
            if(!txt.equals("")){
                try {
                    JSONObject jsonObj = new JSONObject(txt);
                    clientVersion = jsonObj.getString("version");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // An empty serverVersion, meaning the fetch or parse failed, never forces an update.
            // Any other value that differs from the local one does.
            if(!serverVersion.equals("") && !clientVersion.equals(serverVersion)){
                // 取到服务器版本且版本不一致，则更新
                needUpdate = true;
            }
        }
        if(needUpdate){
            // 需要更新，告知前端显示版本更新
            curActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    curActivity.initHotUpdate();
                }
            });

        }else{
            // 版本可用，直接进入游戏
            curActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    curActivity.enterGame();
                }
            });
        }
    }

    /**
     * Writes {"version": serverVersion} to loadDir's config.json. A FileOutputStream opened
     * without append replaces the old contents. It is called only after a full extraction, so the
     * stored version moves forward only when the new files are in place.
     */
    private void writeClientVersion(){

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("version", serverVersion);


            String fileName = loadDir+"config.json";
            File file = new File(fileName);

            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(jsonObj.toString().getBytes());
            fos.close();


        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 从现有配置信息里读取客户端版本号
    private String readClientVersion(String path){

        // Lines are joined without separators. A missing file or a read error gives back whatever
        // was read so far, often "".
        String fileName = path+"config.json";
        File file = new File(fileName);
        StringBuilder result = new StringBuilder();

        if(file.exists()){

            try{
                InputStream is = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line;

                while ((line = br.readLine()) != null){
                    result.append(line);
                }
                is.close();
            }
            catch(FileNotFoundException e){
                Log.e("TestFile", "The File doesn't not exist.");
            }
            catch(IOException e){
                Log.e("TestFile", e.getMessage());
            }
        }
        return result.toString();
    }

    // 取URL的路径
    private String getFileDirByUrl(String Url){
        // Keeps everything up to and including the last slash. It then turns the scheme separator
        // into one slash and each remaining colon into "#0A", so the result can be used as a
        // relative path.
        Url = Url.substring(0, Url.lastIndexOf('/')+1);
        Url = Url.replaceFirst("://", "/");
        return Url.replace(":", "#0A");
    }

    public boolean deleteFile(String sPath) {
        File file = new File(sPath);
        // 路径为文件且不为空则进行删除
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Recursively deletes files but keeps every directory, the top one and nested ones alike. It
     * stops at the first failed delete and returns false, and it also returns false when the path
     * is not an existing directory.
     */
    public boolean deleteDirectory(String sPath) {
        // 如果sPath不以文件分隔符结尾，自动添加文件分隔符
        if (!sPath.endsWith(File.separator)) {
            sPath = sPath + File.separator;
        }
        File dirFile = new File(sPath);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录中的文件)，目录本身保留
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) break;
            } // 清空子目录
            else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        if (!flag) return false;
        return true;
    }

    public void downloadGameRes() {

        // 这里先删掉之前的资源包
        deleteDirectory(loadDir);

        // The zip is saved inside loadDir itself, so the deleteDirectory call just before clears
        // the previous archive and its extracted files.
        String savePath = loadDir + "game.zip";
        File file = new File(savePath);
        // count builds up on the download thread, so it has to be reset before each new download.
        count = 0;

        // Network and file work run on their own thread, and progress comes back through the
        // handler.
        final Runnable downloadTask = new Runnable() {
            public void run() {

                boolean valid = true;
                HttpURLConnection connection = null;
                InputStream is = null;
                FileOutputStream fos = null;

                try {
                    URL url = new URL(zipUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // getContentLength returns -1 when the server sends no length, and that -1
                        // is what the progress string will show.
                        totalSize = connection.getContentLength();
                        is = connection.getInputStream();
                        // The file is opened in append mode, which relies on the earlier directory
                        // clear having removed any previous game.zip.
                        fos = new FileOutputStream(file, true);
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                            count += len;
                            // Each chunk sends one message whose what field holds the running byte
                            // total.
                            handler.sendEmptyMessage(count);
                        }
                    } else {
                        valid = false;
                    }
                } catch (Exception e) {
                    valid = false;
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }

                    } catch (Exception e2) {
                        e2.printStackTrace();
                        // 关闭失败时不再解压
                        return;
                    }
                }

                // Extraction runs on this same thread, and only after an HTTP 200 response, a read
                // with no exception and streams that closed without error.
                if (valid) unzip(file);
            }
        };
        new Thread(downloadTask).start();
    }

    private void unzip(File zipFile){

        // Entries are extracted into the zip's own directory, which is loadDir.
        String outPathString = zipFile.getParent()+"/";

        try {
            String basePath = new File(outPathString).getCanonicalPath() + File.separator;
            ZipInputStream Zin=new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile.getAbsolutePath())));//输入源zip路径
            String szName = "";

            ZipEntry entry;
            while((entry = Zin.getNextEntry())!=null){
                BufferedOutputStream Bout = null;
                try{
                    int size;
                    byte[] buffer = new byte[4096];

                    szName = entry.getName();

                    File target = new File(outPathString + szName);
                    // A canonical path outside basePath, for example from an entry named ../x,
                    // makes this throw. The catch below then stops the whole extraction.
                    if (!target.getCanonicalPath().startsWith(basePath)) {
                        throw new IOException("Zip entry outside target directory: " + szName);
                    }

                    // 如果是文件夹，就创建个文件夹
                    if (szName.endsWith("/")) {
                        target.mkdirs();
                    } else {

                        File parent = new File(target.getParent());
                        if(!parent.exists()){
                            parent.mkdirs();
                        }

                        FileOutputStream out = new FileOutputStream(target);
                        Bout = new BufferedOutputStream(out, 4096);
                        while ((size = Zin.read(buffer, 0, buffer.length)) != -1) {
                            Bout.write(buffer, 0, size);
                        }

                        Bout.flush();
                        Bout.close();
                    }
                }
                catch (Exception e){
                    // After any failed entry the method returns before deleting the zip, writing
                    // the version or entering the game, so the next check still sees the old
                    // version.
                    e.printStackTrace();
                    Zin.close();
                    if (Bout != null) Bout.close();
                    return;
                }
            }
            Zin.close();
            // szName stays empty only when the archive gave no entries, and that case is treated
            // as a failure.
            if (szName.equals("")) {
                throw new IOException("Zip holds no entry: " + zipFile);
            }
        }
        catch(Exception e){
            e.printStackTrace();
            return;
        }

        // 解压完成后删除
        zipFile.delete();
        // The new version is recorded only here, after every entry has been extracted.
        writeClientVersion();

        // 刷新游戏
        curActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                curActivity.enterGame();
            }
        });
    }

    // #3 下载进度刷新
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Builds bytes_total_text. For example, 8192 of 20000 bytes gives 8192_20000_ followed
            // by the fixed status text.
            String str = msg.what + "_" + totalSize + "_" +'正'+"在"+'下'+"载"+'最'+"新"+'版'+"本";
            // Sends the progress string to the activity's nativeAndroid under the name
            // updateDataBack.
            curActivity.nativeAndroid.callExternalInterface("updateDataBack",str);
        }
    };
}
