/*
 * Turns the Getter's request into a POST and, when it has a payload, streams that payload as the
 * request body before reading the status code. The payload stream belongs to the Poster and is
 * closed after the send, whether it succeeds or fails.
 */
package com.cg.ccon;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.logging.Level;
import java.util.logging.Logger;

final class Poster extends Getter {

    private final InputStream payload;

    Poster(HttpURLConnection connection, InputStream payload) {
        super(connection);
        try {
            connection.setRequestMethod("POST");
            // Output is enabled only with a payload, so a null payload sends a POST with no body.
            connection.setDoOutput(payload != null);
        } catch (ProtocolException ex) {
            Logger.getLogger(Poster.class.getName()).log(Level.WARNING, ex.getLocalizedMessage(), ex);
            // The object is still built after this failure, so callers should check
            // isTransportError.
            transportError = true;
        }
        this.payload = payload;
    }

    @Override
    boolean perform() {
        OutputStream os = null;
        try {
            if (payload != null) {
                os = conn.getOutputStream();
                // Copies the payload in 4096-byte chunks until read returns -1.
                byte[] buff = new byte[0x1000];
                int size;
                while ((size = payload.read(buff)) >= 0) {
                    os.write(buff, 0, size);
                }
            }
            response = conn.getResponseCode();
            didPerform = true;
            return true;
        } catch (IOException ex) {
            Logger.getLogger(Poster.class.getName()).log(Level.WARNING, ex.getLocalizedMessage(), ex);
            didPerform = true;
            transportError = true;
            return false;
        } finally {
            CommunityConnector.close(os);
            // The payload is closed on success too, so it cannot be reused for a retry.
            CommunityConnector.close(payload);
        }
    }
}
