/*
 * Fetches a URL with a plain HTTP GET and decodes the whole reply as UTF-8 text, buffering it in
 * memory first.
 */
package com.eldavex.chamt.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {

    // Sends a GET with the given User-Agent (none when empty) and returns the body as text.
    public static String getContentGet(String url, String agent) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (!Util.emptyStr(agent)) {
            conn.setRequestProperty("User-Agent", agent);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An HTTP error status makes getInputStream throw, so callers get an exception, not the
        // error body.
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } finally {
            conn.disconnect();
        }
        return out.toString("UTF-8");
    }
}
