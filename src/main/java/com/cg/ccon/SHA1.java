/*
 * Gives a SHA-1 digest as 40 uppercase hex characters. The data is fed in with update, and digest
 * also resets the hash for the next use.
 */
package com.cg.ccon;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SHA1 {

    private final static char[] HexTable = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'A', 'B', 'C', 'D', 'E', 'F'
    };
    private final MessageDigest sha;

    public SHA1() throws NoSuchAlgorithmException {
        sha = MessageDigest.getInstance("SHA-1");
    }

    public String digest() {
        StringBuffer buff = new StringBuffer(2 * 20);
        byte[] digest = sha.digest();

        for (int i = 0; i < 20; i++) {
            // The & 0x0F removes sign extension: byte 0xFF is -1, -1 >> 4 is still -1, and masking
            // gives 15, which is 'F'.
            buff.append(HexTable[(digest[i] >> 4) & 0x0F]).
                    append(HexTable[digest[i] & 0x0F]);
        }
        return buff.toString();
    }

    void reset() {
        sha.reset();
    }

    public void update(byte[] buffer, int offset, int length) {
        sha.update(buffer, offset, length);
    }
}
