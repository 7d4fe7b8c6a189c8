/*
 * Keeps the cookies the server set, by name, and sends them on later requests. readFrom collects
 * Set-Cookie headers from a finished response; applyTo adds them to a connection before it is
 * sent; a later cookie with the same name replaces the earlier value.
 */
package com.cg.ccon;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

final class CookieStore {

    private final HashMap<String, String> cookies = new HashMap<String, String>();

    /**
     * Adds one separate Cookie header per stored cookie, in HashMap order; for example, {a=1, b=2}
     * gives "Cookie: a=1" and "Cookie: b=2".
     */
    void applyTo(HttpURLConnection conn) {
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            conn.addRequestProperty("Cookie", cookie.getKey() + "=" + cookie.getValue());
        }
    }

    void clear() {
        cookies.clear();
    }

    void readFrom(HttpURLConnection conn) {
        String key;
        int offset = 1;
        // Header index 0 is the status line, whose key is null, so starting at 0 would end the
        // loop at once.
        while ((key = conn.getHeaderFieldKey(offset)) != null) {
            if (key.equalsIgnoreCase("Set-Cookie")) {
                // keep only the value, dropping cookie attributes after ';'
                String[] tmp = conn.getHeaderField(offset).split("=", 2);
                int idx;
                // Keeps only the value before the first ';', so "SID=abc; Path=/" is stored as SID
                // -> abc.
                if ((idx = tmp[1].indexOf(';')) != -1) {
                    tmp[1] = tmp[1].substring(0, idx);
                }
                cookies.put(tmp[0], tmp[1]);
            }
            offset++;
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + ": " + cookies.toString();
    }

}
