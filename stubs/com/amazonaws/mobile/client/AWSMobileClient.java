// Stand-in for the AWS SDK's com.amazonaws.mobile.client.AWSMobileClient (there is no S3 bucket
// here): the process-wide client, whose configuration stays null because the app never
// initializes it.
package com.amazonaws.mobile.client;

import com.amazonaws.mobile.config.AWSConfiguration;

public final class AWSMobileClient
{
    private static final AWSMobileClient INSTANCE = new AWSMobileClient();

    private AWSMobileClient() {}

    public static AWSMobileClient getInstance()
    {
        return INSTANCE;
    }

    public AWSConfiguration getConfiguration()
    {
        return null;
    }
}
