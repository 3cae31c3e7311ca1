/*
 * Mutable builder for S3 uploads. It holds a data provider, a normalized key and optional ACL,
 * content type, content disposition, expiry and read limit. S3Bucket.put calls createRequest to
 * produce the PutObjectRequest, then reads getS3key and getExpirationTime to build the result.
 * Validation is deferred until createRequest, so fields can be set in any order.
 */
package com.dorsadex.wdt.common.s3;

import com.amazonaws.services.s3.internal.Mimetypes;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.dorsadex.wdt.common.s3.put.ByteArrayDataProvider;
import com.dorsadex.wdt.common.s3.put.PutRequestDataProvider;

import java.io.BufferedInputStream;
import java.time.Duration;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class S3PutRequestBuilder {

    private PutRequestDataProvider dataProvider;
    private String s3key;
    private CannedAccessControlList cannedAcl;
    private String contentType;
    private String contentDisposition;
    private Duration expirationTime;
    /**
     * The default is 128 KiB + 1 = 131073 bytes, the same as the stream buffer size in
     * createRequest. S3Bucket.put replaces it when a put rate limit is configured.
     */
    private int readLimit = 128 * 1024 + 1;

    public S3PutRequestBuilder() {
    }

    public S3PutRequestBuilder(PutRequestDataProvider dataProvider, String s3key) {
        this.dataProvider = dataProvider;
        // Keys are normalized as they are set, so getS3key and the request both see the processed
        // form.
        this.s3key = S3Utils.preprocessKey(s3key);
    }

    public S3PutRequestBuilder(byte[] data, String s3key) {
        this(new ByteArrayDataProvider(data), s3key);
    }

    public static S3PutRequestBuilder create() {
        return new S3PutRequestBuilder();
    }

    public static S3PutRequestBuilder create(byte[] data, String s3key) {
        return new S3PutRequestBuilder(data, s3key);
    }

    public static S3PutRequestBuilder create(PutRequestDataProvider dataProvider, String s3key) {
        return new S3PutRequestBuilder(dataProvider, s3key);
    }

    public S3PutRequestBuilder data(byte[] data) {
        this.dataProvider = new ByteArrayDataProvider(data);
        return this;
    }

    public S3PutRequestBuilder s3key(String s3key) {
        this.s3key = S3Utils.preprocessKey(s3key);
        return this;
    }

    public S3PutRequestBuilder cannedAcl(CannedAccessControlList cannedAcl) {
        this.cannedAcl = cannedAcl;
        return this;
    }

    public S3PutRequestBuilder contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public S3PutRequestBuilder contentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
        return this;
    }

    public S3PutRequestBuilder expirationTime(Duration expirationTime) {
        this.expirationTime = expirationTime;
        return this;
    }

    public S3PutRequestBuilder readLimit(int readLimit) {
        this.readLimit = readLimit;
        return this;
    }

    String getS3key() {
        return s3key;
    }

    Optional<Duration> getExpirationTime() {
        return Optional.ofNullable(expirationTime);
    }

    PutObjectRequest createRequest(String bucketName) {
        // Validating first means a missing provider or key fails with IllegalArgumentException
        // before the data provider is touched.
        validate();

        ObjectMetadata metadata = new ObjectMetadata();
        if (StringUtils.isNotEmpty(contentDisposition)) {
            metadata.setContentDisposition(contentDisposition);
        }
        // An explicit content type wins. Otherwise it is guessed from the key's file name.
        metadata.setContentType(getContentType());
        // The length is declared up front from the provider, so the SDK can send the stream
        // without measuring it first.
        metadata.setContentLength(dataProvider.getDataLength());

        BufferedInputStream dataStream = new BufferedInputStream(dataProvider.getInputStream(), 128 * 1024 + 1);

        PutObjectRequest request = new PutObjectRequest(bucketName, s3key, dataStream, metadata);
        if (cannedAcl != null) {
            request.setCannedAcl(cannedAcl);
        }
        request.getRequestClientOptions().setReadLimit(readLimit);
        return request;
    }

    private void validate() {
        if (dataProvider == null) {
            throw new IllegalArgumentException("Data provided is null");
        } else if (StringUtils.isEmpty(s3key)) {
            throw new IllegalArgumentException("S3 key provided is null or empty");
        }
    }

    private String getContentType() {
        // For key "docs/report.pdf", getFileName returns "report.pdf" and Mimetypes looks up the
        // type by that name's extension.
        return StringUtils.isNotEmpty(contentType)
                ? contentType
                : Mimetypes.getInstance().getMimetype(S3Bucket.getFileName(s3key));
    }
}
