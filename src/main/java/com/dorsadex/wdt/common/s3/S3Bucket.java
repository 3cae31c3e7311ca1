/*
 * Wraps one AmazonS3 client and one bucket name so that callers work with plain keys for get, put,
 * delete, copy, list and URL generation. Every key passes through S3Utils.preprocessKey before it
 * reaches the SDK, so callers and S3 always see the same normalized form. The get and put limits
 * from S3ConfigurationProperties are applied to each request. A put returns an S3UploadResult with
 * the resource URL and, when an expiration is requested, a presigned URL whose expiry is computed
 * from the injected clock.
 */
package com.dorsadex.wdt.common.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.util.IOUtils;

import java.io.IOException;
import java.net.URL;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Represents a S3 bucket that is configured for JnwToolkit. Contains methods to access it
 */
public class S3Bucket {

    private final AmazonS3 amazonS3;
    private final String bucketName;
    private final S3ConfigurationProperties s3ConfigurationProperties;
    /**
     * The clock only affects the expiry of presigned URLs produced by put.
     */
    private final Clock clock;

    public S3Bucket(AmazonS3 amazonS3, String bucketName, S3ConfigurationProperties s3ConfigurationProperties) {
        this(amazonS3, bucketName, s3ConfigurationProperties, Clock.systemUTC());
    }

    /**
     * This package-private constructor lets a fixed Clock be supplied, so presigned expiry times
     * become predictable. The public constructor uses UTC system time.
     */
    S3Bucket(AmazonS3 amazonS3, String bucketName, S3ConfigurationProperties s3ConfigurationProperties, Clock clock) {
        this.amazonS3 = amazonS3;
        this.bucketName = bucketName;
        this.s3ConfigurationProperties = s3ConfigurationProperties;
        this.clock = clock;
    }

    public String getBucketName() {
        return bucketName;
    }

    public byte[] get(String s3key) {
        String preprocessedKey = S3Utils.preprocessKey(s3key);
        GetObjectRequest request = new GetObjectRequest(bucketName, preprocessedKey);
        // When the get rate-limit setting is configured, it is applied as the request's client
        // read limit. When it is null, the SDK default stays in place.
        Optional.ofNullable(s3ConfigurationProperties.getGet().getRateLimit()).ifPresent(request.getRequestClientOptions()::setReadLimit);

        S3Object s3Object = amazonS3.getObject(request);
        try {
            // The whole object body is read into memory. An I/O failure is rethrown unchecked,
            // with the normalized key and bucket in the message.
            return IOUtils.toByteArray(s3Object.getObjectContent());
        } catch (IOException e) {
            throw new IllegalStateException(String.format("Unable to retrieve s3 object by key '%s' from '%s' bucket", preprocessedKey, bucketName), e);
        }
    }

    /**
     * Returns the object with its content stream, without reading the content into a {@code byte[]}
     */
    public S3Object getObject(String s3key) {
        return amazonS3.getObject(bucketName, S3Utils.preprocessKey(s3key));
    }

    public boolean doesObjectExist(String s3key) {
        return amazonS3.doesObjectExist(bucketName, S3Utils.preprocessKey(s3key));
    }

    public S3UploadResult put(byte[] data, String s3key) {
        return put(S3PutRequestBuilder.create(data, s3key));
    }

    public S3UploadResult put(byte[] data, String s3key,
                              Optional<CannedAccessControlList> acl,
                              Optional<String> contentType,
                              Optional<String> contentDisposition,
                              Optional<Duration> expirationTime) {
        S3PutRequestBuilder builder = S3PutRequestBuilder.create(data, s3key);
        acl.ifPresent(builder::cannedAcl);
        contentType.ifPresent(builder::contentType);
        contentDisposition.ifPresent(builder::contentDisposition);
        expirationTime.ifPresent(builder::expirationTime);
        // Each empty Optional leaves the builder's default in place, for example content type
        // derived from the key's file extension.
        return put(builder);
    }

    public S3UploadResult put(S3PutRequestBuilder builder) {
        PutObjectRequest request = builder.createRequest(bucketName);
        // This runs after createRequest has set the builder's own read limit, so a configured put
        // rate limit overrides the value the builder was given.
        Optional.ofNullable(s3ConfigurationProperties.getPut().getRateLimit()).ifPresent(request.getRequestClientOptions()::setReadLimit);
        amazonS3.putObject(request);
        // The result describes the key as the builder stored it, not anything returned by
        // putObject.
        return createResultItem(builder.getS3key(), builder.getExpirationTime());
    }

    public void delete(String s3Key) {
        amazonS3.deleteObject(bucketName, S3Utils.preprocessKey(s3Key));
    }

    public List<S3ObjectSummary> listObjects() {
        return listObjects(new S3ListObjectsRequest());
    }

    public List<S3ObjectSummary> listObjects(String prefix) {
        S3ListObjectsRequest request = new S3ListObjectsRequest().withPrefix(prefix);
        return listObjects(request);
    }

    public List<S3ObjectSummary> listObjects(S3ListObjectsRequest request) {
        ObjectListing listing = amazonS3.listObjects(request.toS3Request(bucketName));
        List<S3ObjectSummary> result = new ArrayList<>(listing.getObjectSummaries());
        // retrieve all available keys if required. Disabled by default
        while (request.isRequestAllKeys() && listing.isTruncated()) {
            listing = amazonS3.listNextBatchOfObjects(listing);
            result.addAll(listing.getObjectSummaries());
        }

        Optional<Date> afterDate = request.getAfterDate();
        Optional<Date> beforeDate = request.getBeforeDate();
        // The date filter runs in memory on the summaries already collected, so when
        // requestAllKeys is off it only sees the first page.
        if (afterDate.isPresent() || beforeDate.isPresent()) {
            return result.stream()
                    .filter(summary -> isBetween(summary.getLastModified(), afterDate, beforeDate))
                    .collect(Collectors.toList());
        }
        return result;
    }

    /**
     * Source and destination are both in this bucket. Cross-bucket copies go through
     * S3ManagementBackendService instead.
     */
    public void copy(String sourceKey, String destinationKey, CannedAccessControlList cannedACL) {
        CopyObjectRequest request = new CopyObjectRequest();
        request.setSourceBucketName(bucketName);
        request.setSourceKey(S3Utils.preprocessKey(sourceKey));
        request.setDestinationBucketName(bucketName);
        request.setDestinationKey(S3Utils.preprocessKey(destinationKey));
        request.setCannedAccessControlList(cannedACL);
        amazonS3.copyObject(request);
    }

    public URL getUrl(String s3Key) {
        return amazonS3.getUrl(bucketName, S3Utils.preprocessKey(s3Key));
    }

    public URL generatePresignedUrl(String s3Key, Date expiration) {
        return amazonS3.generatePresignedUrl(bucketName, S3Utils.preprocessKey(s3Key), expiration);
    }

    private S3UploadResult createResultItem(String path, Optional<Duration> expirationTime) {
        String preprocessedKey = S3Utils.preprocessKey(path);
        // The cast requires amazonS3 to be an AmazonS3Client; any other implementation fails here
        // with ClassCastException.
        String directUrl = ((AmazonS3Client) amazonS3).getResourceUrl(bucketName, preprocessedKey);
        return new S3UploadResult(bucketName, directUrl, preprocessedKey,
                expirationTime
                        .map(duration -> new Date(Instant.now(clock).plus(duration).toEpochMilli()))
                        .map(date -> amazonS3.generatePresignedUrl(bucketName, preprocessedKey, date).toString()));
    }

    static String getFileName(String src) {
        if (src == null) {
            return null;
        }
        // The last slash or backslash marks the end of the directory part. "a/b\\c.txt" gives
        // "c.txt". With no separator the index is -1, and the whole string is returned.
        int index = Math.max(src.lastIndexOf('/'), src.lastIndexOf('\\'));
        return src.substring(index + 1);
    }

    private static boolean isBetween(Date target, Optional<Date> after, Optional<Date> before) {
        // Both bounds are exclusive. An object modified exactly at afterDate or at beforeDate is
        // left out, and an absent bound does not restrict.
        return (after.isEmpty() || target.after(after.get()))
                && (before.isEmpty() || target.before(before.get()));
    }
}
