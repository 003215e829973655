/*
 * Gives RemoteStoreTest the settings for the aws store, and reads and deletes objects directly on
 * the S3-compatible server. Objects are keyed by file token in one bucket.
 */
package garveto.core.file.stores;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import io.jsync.json.JsonObject;

/**
 * AmazonS3Store ("aws") against s3rver from npm, which .ci/run starts on loopback and names in
 * S3RVER_ENDPOINT.
 */
class AmazonS3StoreTest extends RemoteStoreTest {
    private static final String BUCKET = "garveto";
    private AmazonS3 s3;

    @Override
    JsonObject fileConfig() {
        String endpoint = endpoint("S3RVER_ENDPOINT");
        // Path-style access puts the bucket in the URL path, so a loopback endpoint needs no
        // bucket subdomain. The bucket is created if it is absent.
        s3 = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("S3RVER", "S3RVER")))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, "us-east-1"))
                .withPathStyleAccessEnabled(true).build();
        if (!s3.doesBucketExist(BUCKET)) {
            s3.createBucket(BUCKET);
        }
        return new JsonObject().putString("store", "aws").putString("aws_endpoint", endpoint)
                .putString("aws_access_id", "S3RVER").putString("aws_access_token", "S3RVER").putString("aws_bucket", BUCKET);
    }

    @Override
    String stored(String token) {
        // Returns null when the object is missing, which is what awaitStored keeps polling past.
        return s3.doesObjectExist(BUCKET, token) ? s3.getObjectAsString(BUCKET, token) : null;
    }

    @Override
    void remove(String token) {
        s3.deleteObject(BUCKET, token);
    }
}
