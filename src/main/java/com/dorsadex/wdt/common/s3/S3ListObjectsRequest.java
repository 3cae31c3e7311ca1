/*
 * Collects options for S3Bucket.listObjects. Prefix, max keys and encoding type go to the S3
 * ListObjectsRequest. The date bounds and the all-keys flag stay on this object and are applied by
 * S3Bucket after the listing returns.
 */
package com.dorsadex.wdt.common.s3;

import com.amazonaws.services.s3.model.ListObjectsRequest;

import java.util.Date;
import java.util.Optional;

public class S3ListObjectsRequest {

    private String prefix;
    private Integer maxKeys;
    private String encodingType;
    private Date afterDate;
    private Date beforeDate;
    private boolean requestAllKeys;

    public S3ListObjectsRequest withPrefix(String prefix) {
        // The prefix is normalized like every other key, so it matches the keys stored by put.
        this.prefix = S3Utils.preprocessKey(prefix);
        return this;
    }

    public S3ListObjectsRequest withMaxKeys(Integer maxKeys) {
        this.maxKeys = maxKeys;
        return this;
    }

    public S3ListObjectsRequest withEncodingType(String encodingType) {
        this.encodingType = encodingType;
        return this;
    }

    public S3ListObjectsRequest withAfterModifiedDate(Date afterDate) {
        this.afterDate = afterDate;
        return this;
    }

    public S3ListObjectsRequest withBeforeModifiedDate(Date beforeDate) {
        this.beforeDate = beforeDate;
        return this;
    }

    public S3ListObjectsRequest withRequestAllKeys(boolean requestAllKeys) {
        this.requestAllKeys = requestAllKeys;
        return this;
    }

    /**
     * The bucket is supplied at call time, so one request object can be reused for different
     * buckets. Unset fields are passed on as null.
     */
    ListObjectsRequest toS3Request(String bucketName) {
        return new ListObjectsRequest().withBucketName(bucketName)
                .withPrefix(prefix)
                .withMaxKeys(maxKeys)
                .withEncodingType(encodingType);
    }

    Optional<Date> getAfterDate() {
        return Optional.ofNullable(afterDate);
    }

    Optional<Date> getBeforeDate() {
        return Optional.ofNullable(beforeDate);
    }

    /**
     * This is false by default, so only the first listing page is fetched unless a caller opts in.
     */
    boolean isRequestAllKeys() {
        return requestAllKeys;
    }

}
