// Stand-in for the AWS SDK's com.amazonaws.mobileconnectors.s3.transferutility.TransferState:
// where an upload stands.
package com.amazonaws.mobileconnectors.s3.transferutility;

/**
 * Only five of the SDK's states are given here; the SDK's enum has more, such as PAUSED.
 */
public enum TransferState
{
    WAITING,
    IN_PROGRESS,
    COMPLETED,
    CANCELED,
    FAILED
}
