/*
 * Holds the S3 endpoint, access key, secret key and signer type read from Spring properties. The
 * optional ones are exposed as Optional, which the auto-configuration uses to decide whether to
 * set credentials or a custom endpoint.
 */
package com.dorsadex.wdt.common.s3;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class S3ConnectionProperties {

    private final String s3EndpointUrl;
    private final String s3AccessKey;
    private final String s3SecretKey;
    private final String s3SignerType;

    /**
     * The #{null} defaults turn a missing property into null, so the matching getter returns an
     * empty Optional. The signer type always has a value, "S3SignerType" when s3.signer.type is
     * unset.
     */
    public S3ConnectionProperties(@Value("${s3.endpoint.url:#{null}}") String s3EndpointUrl,
                                  @Value("${s3.access-key:#{null}}") String s3AccessKey,
                                  @Value("${s3.secret-key:#{null}}") String s3SecretKey,
                                  @Value("${s3.signer.type:S3SignerType}") String s3SignerType) {
        this.s3EndpointUrl = s3EndpointUrl;
        this.s3AccessKey = s3AccessKey;
        this.s3SecretKey = s3SecretKey;
        this.s3SignerType = s3SignerType;
    }

    public Optional<String> getEndpointUrl() {
        return Optional.ofNullable(s3EndpointUrl);
    }

    public Optional<String> getAccessKey() {
        return Optional.ofNullable(s3AccessKey);
    }

    public Optional<String> getSecretKey() {
        return Optional.ofNullable(s3SecretKey);
    }

    public String getS3SignerType() {
        return s3SignerType;
    }
}
