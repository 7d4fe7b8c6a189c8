/*
 * Supplies a message ID for a product file, given as a File or a name.
 */
package com.cg.ccon;

import java.io.File;

public interface MessageIdCallback {
    String getMessageID(File productfile);
    String getMessageID(String productfileName);
}
