/*
 * Builds download URLs that point at an integration API's S3 proxy route instead of at S3
 * directly, taking the base address from ct.integration.api.url.
 */
package com.dorsadex.wdt.common.s3;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class S3Proxy {

    private final String integrationApiUrl;

    public S3Proxy(
            @Value("${ct.integration.api.url:#{null}}") String integrationApiUrl) {
        this.integrationApiUrl = integrationApiUrl;
    }

    public String getSafeDownloadUrl(S3UploadResult s3UploadResult) {
        return getSafeDownloadUrl(s3UploadResult.getBucketName(), s3UploadResult.getFilename());
    }

    public String getSafeDownloadUrl(String bucketName, String filename) {
        // The property is optional at startup, so a missing value only fails when a URL is
        // actually requested.
        if (integrationApiUrl == null) {
            throw new IllegalStateException("'ct.integration.api.url' property is not set");
        }
        // The result has the form integrationApiUrl + "/api/v1/s3-proxy/" + bucketName + "/" +
        // filename.
        return "%s/api/v1/s3-proxy/%s/%s".formatted(integrationApiUrl, bucketName, filename);
    }

}
