/*
 * Receives progress events: message count and total size, each file's success or failure, fatal
 * errors, and the end of the transfer.
 */
package com.cg.ccon;

public interface ProgressCallback {

    public void fatalErrorOccured(String fatal_error_msg);
    
    public void messageCountAvailable(int count, long totalSize);
    
    public void transferFailed(String failedFile);
    
    public void transferFinished(boolean error);
    
    public void transferSuccesful(String transferredFile);
}
