/*
 * Wraps one HttpURLConnection and sends its request lazily, the first time a response code or body
 * is needed. Outcomes are recorded in flags: transportError for failures in sending or reading
 * (worth retrying), remoteError for a non-2xx reply from the server. didPerform keeps the request
 * from being sent more than once, even after a failure. The drop methods read and discard a body
 * so the stream can be closed.
 */
package com.cg.ccon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Getter {

    protected final HttpURLConnection conn;
    /**
     * Stays -1 until perform gets a status code, and stays -1 after a failed perform.
     */
    protected int response = -1;
    /**
     * Identifies an error while transmitting data, i.e. you can just try again
     */
    protected boolean transportError = false;
    private boolean remoteError = false;
    protected boolean didPerform = false;

    Getter(HttpURLConnection connection) {
        conn = connection;
    }
    /**
     * Static scratch buffer shared by every instance; what is read into it is thrown away.
     */
    static byte[] dropBuff = new byte[1024];

    /**
     * Returns false when the server sent no error body, or when reading it fails, in which case
     * transportError is also set.
     */
    final boolean dropError() {
        InputStream is = conn.getErrorStream();
        if (is == null) {
            return false;
        }
        try {
            try {
                while (is.read(dropBuff) >= 0);
                return true;
            } catch (IOException ex) {
                Logger.getLogger(Getter.class.getName()).log(Level.WARNING, ex.getLocalizedMessage());
                // get this over with!
                transportError = true;
                return false;
            }
        } finally {
            CommunityConnector.close(is);
        }
    }

    /**
     * Sends the request first if needed through getInputStream; a null stream gives false.
     */
    final boolean dropInput() {
        InputStream is = getInputStream();
        if (is == null) {
            return false;
        }
        try {
            try {
                while (is.read(dropBuff) >= 0);
                return true;
            } catch (IOException ex) {
                Logger.getLogger(Getter.class.getName()).log(Level.WARNING, ex.getLocalizedMessage());
                // get this over with
                transportError = true;
                return false;
            }
        } finally {
            CommunityConnector.close(is);
        }
    }

    /**
     * Returns null when the request cannot be sent or the body cannot be opened. Before returning
     * null, it logs the error body and sets exactly one cause flag.
     */
    public final InputStream getInputStream() {
        try {
            if (!didPerform) {
                if (!perform()) {
                    return null;
                }
            }
            return conn.getInputStream();
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, ex.getLocalizedMessage());
            Logger.getLogger(getClass().getName()).log(Level.FINEST, ex.getLocalizedMessage(), ex);
            // try to retrieve information why things went awry

            InputStream in = conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                if (in != null) {
                    int read;
                    // Reads byte by byte until -1 so the whole error body is logged as one UTF-8
                    // string.
                    for (read = in.read(); read >= 0; read = in.read()) {
                        out.write(read);
                    }
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, "HTTP-ErrorStream: '" + out.toString("UTF-8") + "'");
                }
                // if nothing could be fetched, we won't care
            } catch (IOException e) {
                Logger.getLogger(getClass().getName()).log(Level.ALL, e.getLocalizedMessage(), e);
            } finally {
                CommunityConnector.close(in);
                CommunityConnector.close(out);
            }

            // A known non-2xx status counts as a remote error. For example, response 404 sets
            // remoteError, while 200 with a failed read does not.
            if (!transportError && response != -1) {
                if (response < 200 || response > 299) {
                    remoteError = true;
                }
            }

            // Any failure not put down to the server, including an unknown status of -1, is
            // treated as a transport failure.
            if (!remoteError) {
                transportError = true;
            }
            return null;
        }
    }

    /**
     * @return: Received response code
     *          (i.e. some server-response) or -1 if connection can't be established
     */
    final int getResponseCode() {
        // After a failed perform, didPerform is true and response is still -1, so later calls also
        // return -1 without trying again.
        if (!didPerform) {
            if (!perform()) {
                return -1;
            }
        }
        return response;
    }

    /**
     * Returns only the first value of a repeated header, or null when it is absent; it does not go
     * through perform, so the flags are not updated.
     */
    public final String getResponseProperty(String key) {
        List<String> values = conn.getHeaderFields().get(key);
        if (values != null && values.size() >= 1) {
            return values.get(0);
        }
        return null;
    }

    final boolean isRemoteError() {
        return remoteError;
    }

    final boolean isTransportError() {
        return transportError;
    }

    /**
     * Sets didPerform whether or not it succeeds, so callers never send the request a second time.
     */
    boolean perform() {
        try {
            response = conn.getResponseCode();   // perform connection
            didPerform = true;
            return true;
        } catch (IOException ex) {
            Logger.getLogger(Getter.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage());
            Logger.getLogger(Getter.class.getName()).log(Level.FINEST, "{0} ({1})", new Object[]{ex.getLocalizedMessage(), ex.getClass()});
            didPerform = true;
            // maybe try again?
            transportError = true;
            return false;
        }
    }
}
