// Stand-in for the AWS SDK's com.amazonaws.auth.BasicAWSCredentials (there is no S3 bucket here):
// a fixed access key and secret.
package com.amazonaws.auth;

public class BasicAWSCredentials
{
    private final String access_key;
    private final String secret_key;

    public BasicAWSCredentials(String access_key, String secret_key)
    {
        if (access_key == null) { throw new IllegalArgumentException("Access key cannot be null."); }
        if (secret_key == null) { throw new IllegalArgumentException("Secret key cannot be null."); }
        this.access_key = access_key;
        this.secret_key = secret_key;
    }

    public String getAWSAccessKeyId() { return access_key; }
    public String getAWSSecretKey() { return secret_key; }
}
