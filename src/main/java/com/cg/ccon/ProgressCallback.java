package com.cg.ccon;

public interface ProgressCallback {

    public void fatalErrorOccured(String fatal_error_msg);
    
    public void messageCountAvailable(int count, long productIDs);
    
    public void transferFailed(String failedProductID);
    
    public void transferFinished(boolean connection_established_flag);
    
    public void transferSuccesful(String downloadedProductID);
}
