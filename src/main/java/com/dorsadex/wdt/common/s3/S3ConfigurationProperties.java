/*
 * Binds the jnw.configuration.s3 properties into separate get and put settings, each holding an
 * optional rate limit that S3Bucket applies as the SDK read limit on its requests.
 */
package com.dorsadex.wdt.common.s3;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * With ignoreInvalidFields, a value that cannot be bound, such as a non-numeric limit, is skipped
 * instead of failing startup.
 */
@ConfigurationProperties(value = "jnw.configuration.s3", ignoreInvalidFields = true)
public class S3ConfigurationProperties {

    /**
     * Both groups start non-null, so getGet().getRateLimit() works even when no property is set.
     */
    private GetSettings get = new GetSettings();
    private PutSettings put = new PutSettings();

    public GetSettings getGet() {
        return get;
    }

    public void setGet(GetSettings get) {
        this.get = get;
    }

    public PutSettings getPut() {
        return put;
    }

    public void setPut(PutSettings put) {
        this.put = put;
    }

    public static class GetSettings {
        /**
         * A null limit means unset, and S3Bucket then leaves the SDK default alone.
         */
        private Integer rateLimit;

        public Integer getRateLimit() {
            return rateLimit;
        }

        public void setRateLimit(Integer rateLimit) {
            this.rateLimit = rateLimit;
        }
    }

    public static class PutSettings {
        private Integer rateLimit;

        public Integer getRateLimit() {
            return rateLimit;
        }

        public void setRateLimit(Integer rateLimit) {
            this.rateLimit = rateLimit;
        }
    }
}
