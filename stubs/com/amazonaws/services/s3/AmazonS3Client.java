// Stand-in for the AWS SDK's com.amazonaws.services.s3.AmazonS3Client (there is no S3 bucket
// here): holds the credentials the TransferUtility stand-in checks before storing a file.
package com.amazonaws.services.s3;

import com.amazonaws.auth.BasicAWSCredentials;

public class AmazonS3Client
{
    private final BasicAWSCredentials credentials;

    public AmazonS3Client(BasicAWSCredentials credentials)
    {
        this.credentials = credentials;
    }

    /** Stand-in plumbing: the credentials uploads are made with. */
    public BasicAWSCredentials getCredentials()
    {
        return credentials;
    }
}
