/*
 * Thin HttpURLConnection helpers: one form-encodes a string map into a UTF-8 query string, and the
 * other fetches a URL with GET. get passes the response stream to read, which decodes it as UTF-8
 * text. Failures are logged and turned into a null result instead of being thrown.
 */
package com.evribex.bhapticsmanger.utils;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * HTTP 통신을 담당하는 유틸.
 *
 */

public class HttpUtils {

    public static final String TAG = LogUtils.makeLogTag(HttpUtils.class);


    /**
     * Encodes as application/x-www-form-urlencoded, so a space becomes "+". If UTF-8 were
     * unsupported, the part would become an empty string.
     */
    static String urlEncodeUTF8(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.i(TAG, "urlEncodeUTF8: " + e.getMessage(), e);
            return "";
        }
    }


    /**
     * Joins key=value pairs with "&" in the map's iteration order. For example, {"a b": "1", "c":
     * "x&y"} gives "a+b=1&c=x%26y", and an empty map gives "".
     */
    public static String urlEncodeUTF8(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(String.format("%s=%s",
                    urlEncodeUTF8(entry.getKey()),
                    urlEncodeUTF8(entry.getValue())
            ));
        }
        return sb.toString();
    }

    /**
     * URL에 HTTP GET 방식으로 접속합니다.
     * @param url 접속할 URL
     * @return 응답 본문, 실패 시 null
     */
    public static String get(String url) {
        String output = null;
        try {
            Log.d(TAG, "HttpUtils get : " + url);
            URL urlObject = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) urlObject.openConnection();
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setConnectTimeout(10000);
            try {
                // getInputStream throws IOException for status codes of 400 and above, so error
                // responses land in the inner catch and the method returns null.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                String response = read(in);
                Log.d(TAG, "HttpUtils doInBackground : " + urlConnection.getResponseCode() + ", " + urlConnection.getResponseMessage());
                Log.d(TAG, "HttpUtils response: " + response);
                output = response;


            } catch (Exception e) {
                Log.e(TAG, "HttpUtils doInBackground: " + e.getMessage(), e);
            } finally {
                Log.d(TAG, "HttpUtils disconnect: ");
                // Runs whether or not reading succeeded, releasing the connection once it has been
                // opened.
                urlConnection.disconnect();
            }

        } catch (Exception e) {
            // Reached when the URL is malformed or the connection cannot be opened; output is
            // still null here.
            Log.w(TAG, "HttpUtils exception: " + e.getMessage(), e);
        }
        return output;

    }

    /**
     * Decodes UTF-8 in 1024-character chunks until end of stream. Malformed bytes are replaced,
     * not thrown, because InputStreamReader uses the REPLACE action. The stream is not closed
     * here, so the caller still owns it.
     */
    public static String read(InputStream input) throws IOException {
        final int BUFFER_SIZE = 1024;
        char[] buffer = new char[BUFFER_SIZE];
        StringBuilder out = new StringBuilder();
        Reader in = new InputStreamReader(input, Charset.forName("UTF-8"));
        for (int read; (read = in.read(buffer, 0, buffer.length)) > 0; ) {
            out.append(buffer, 0, read);
        }
        return out.toString();
    }


}
