// Stand-in for the AWS SDK's com.amazonaws.mobile.config.AWSConfiguration (there is no S3 bucket
// here): only the type TransferUtility.Builder.awsConfiguration takes; the app passes what
// AWSMobileClient holds, which is null since it is never initialized.
package com.amazonaws.mobile.config;

public class AWSConfiguration
{
}
