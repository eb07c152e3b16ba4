/*
 * Fetches a URL with a plain HTTP GET and returns the whole body decoded as UTF-8, or an empty
 * string on any failure, so an error and an empty body look the same to callers.
 */
package com.ralvatra.play800;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Installation {

    // GET 请求，返回响应内容，失败时返回 ""
    public static String doGet(String urlStr) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // For a 4xx or 5xx status this throws, so a missing file on the server also yields "".
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            is.close();
            // Decoding only once all chunks are collected keeps a multibyte character split across
            // two 4096-byte reads intact.
            return bos.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
