// Stand-in for the AWS SDK's com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
// (there is no S3 bucket here). upload copies the file, on a background thread, into the folder
// named by the system property hailrecon.s3dir (default: hailrecon-s3 under java.io.tmpdir) as
// <key>; the backend stand-in serves that folder back under its s3/ path as the photo's Url and
// ThumbnailUrl. The listener then hears IN_PROGRESS, the progress and COMPLETED; when the copy
// fails, or the client's key or secret is blank (S3 would refuse it), it hears FAILED and onError.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility
{
    private static final AtomicInteger next_id = new AtomicInteger(1);
    private static final ExecutorService uploads = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TransferUtility stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private final AmazonS3Client s3_client;

    private TransferUtility(AmazonS3Client s3_client)
    {
        this.s3_client = s3_client;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private AmazonS3Client s3_client;

        /**
         * The context is ignored here, while the SDK's build() refuses a missing one.
         */
        public Builder context(Context context) { return this; }
        public Builder awsConfiguration(AWSConfiguration configuration) { return this; }
        public Builder s3Client(AmazonS3Client s3_client) { this.s3_client = s3_client; return this; }

        public TransferUtility build()
        {
            if (s3_client == null) { throw new IllegalArgumentException("TransferUtility needs an s3Client"); }
            return new TransferUtility(s3_client);
        }
    }

    /** The folder uploads are stored in, shared with the backend stand-in. */
    static File storageFolder()
    {
        return new File(System.getProperty("hailrecon.s3dir", new File(System.getProperty("java.io.tmpdir"), "hailrecon-s3").getPath()));
    }

    /**
     * The bucket is ignored and every key lands in storageFolder(), unlike the SDK, which uploads
     * into that bucket.
     */
    public TransferObserver upload(String bucket, final String key, final File file)
    {
        final TransferObserver observer = new TransferObserver(next_id.getAndIncrement());
        uploads.execute(() -> {
            try
            {
                String access_key = s3_client.getCredentials() != null ? s3_client.getCredentials().getAWSAccessKeyId() : null;
                String secret_key = s3_client.getCredentials() != null ? s3_client.getCredentials().getAWSSecretKey() : null;
                if (access_key == null || access_key.trim().isEmpty() || secret_key == null || secret_key.trim().isEmpty())
                {
                    throw new IOException("S3 refused the upload: blank AWS access key or secret");
                }

                observer.stateChanged(TransferState.IN_PROGRESS);
                File folder = storageFolder();
                File stored = new File(folder, key);
                if (!stored.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath()))
                {
                    throw new IOException("Invalid object key: " + key);
                }
                Files.createDirectories(stored.getParentFile().toPath());
                Files.copy(file.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);

                observer.progressChanged(stored.length(), stored.length());
                observer.stateChanged(TransferState.COMPLETED);
            }
            catch (Exception e)
            {
                observer.stateChanged(TransferState.FAILED);
                observer.error(e);
            }
        });
        return observer;
    }
}
