// Stand-in for the AWS SDK's com.amazonaws.mobileconnectors.s3.transferutility.TransferListener:
// told, on the main thread, of an upload's states, progress and error.
package com.amazonaws.mobileconnectors.s3.transferutility;

public interface TransferListener
{
    void onStateChanged(int id, TransferState state);

    void onProgressChanged(int id, long bytes_current, long bytes_total);

    void onError(int id, Exception ex);
}
