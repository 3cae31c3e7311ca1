/*
 * Immutable location of an S3 object. The constructor throws NullPointerException for a null
 * endpoint, bucket or key. toString joins them path-style, so bucket b and key docs/a.txt give
 * endpoint/b/docs/a.txt.
 */
package com.dorsadex.wdt.common.s3;

import java.util.Objects;

public class S3Url {

    private final String endpoint;
    private final String bucket;
    private final String key;

    public S3Url(String endpoint, String bucket, String key) {
        this.endpoint = Objects.requireNonNull(endpoint);
        this.bucket = Objects.requireNonNull(bucket);
        this.key = Objects.requireNonNull(key);
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getBucket() {
        return bucket;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return endpoint + "/" + bucket + "/" + key;
    }
}
