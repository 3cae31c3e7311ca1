/*
 * Immutable result of an upload, holding the bucket, the direct URL, the file name and an optional
 * signed URL. None of the four may be null, so a missing signed URL must be passed as
 * Optional.empty. getSanitizedDirectUrl derives a URL with doubled slashes collapsed.
 */
package com.dorsadex.wdt.common.s3;

import java.util.Objects;
import java.util.Optional;

public class S3UploadResult {

    private final String bucketName;
    private final String directUrl;
    private final String filename;
    private final Optional<String> signedUrl;

    public S3UploadResult(String bucketName, String directUrl, String filename, Optional<String> signedUrl) {
        this.bucketName = Objects.requireNonNull(bucketName);
        this.directUrl = Objects.requireNonNull(directUrl);
        this.filename = Objects.requireNonNull(filename);
        this.signedUrl = Objects.requireNonNull(signedUrl);
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getDirectUrl() {
        return directUrl;
    }

    public String getSanitizedDirectUrl() {
        return sanitizeUrl(getDirectUrl());
    }

    public String getFilename() {
        return filename;
    }

    public Optional<String> getSignedUrl() {
        return signedUrl;
    }

    private String sanitizeUrl(String url) {
        String formatted = url.replace("//", "/");
        if (formatted.startsWith("https:")) {
            return formatted.replace("https:/", "https://");
        } else if (formatted.startsWith("http:")) {
            return formatted.replace("http:/", "http://");
        } else {
            return formatted;
        }
    }
}
