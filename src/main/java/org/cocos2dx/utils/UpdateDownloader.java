/*
 * Opens HTTP connections for the update file with 10 s connect and 20 s read timeouts.
 * getFileLength requests the whole file only to read its length and then disconnects. openStream
 * requests the bytes from an offset onward and leaves the open stream to the caller.
 */
package org.cocos2dx.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateDownloader {
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 20000;

    // 探测文件长度 (HTTP Content-Length)
    public long getFileLength(String url) throws IOException {
        HttpURLConnection connection = connect(url, null);
        try {
            // Returns -1 when the server sends no Content-Length, as with a chunked reply.
            return connection.getContentLengthLong();
        } finally {
            connection.disconnect();
        }
    }

    // 从 from 处继续下载
    public InputStream openStream(String url, long from) throws IOException {
        return connect(url, "bytes=" + from + "-").getInputStream();
    }

    private HttpURLConnection connect(String url, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        // getResponseCode sends the request. Codes below 400 pass, so both a full 200 and a
        // partial 206 are accepted.
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }
}
