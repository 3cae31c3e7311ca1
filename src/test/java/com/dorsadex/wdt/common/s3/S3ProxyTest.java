/*
 * Checks that S3Proxy builds download URLs as the integration API base, then /api/v1/s3-proxy/,
 * the bucket and the key without its leading slash. Without the property it should fail only when
 * a URL is requested.
 */
package com.dorsadex.wdt.common.s3;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;

class S3ProxyTest extends LocalS3Test {

    @Autowired
    S3Proxy s3Proxy;

    @Test
    void buildsDownloadUrlsThroughTheIntegrationApi() {
        S3UploadResult result = newBucket("proxied").put(bytes("data"), "/docs/a.txt");

        assertThat(s3Proxy.getSafeDownloadUrl(result)).isEqualTo(INTEGRATION_API_URL + "/api/v1/s3-proxy/proxied/docs/a.txt");
        assertThat(s3Proxy.getSafeDownloadUrl("other", "b.txt")).isEqualTo(INTEGRATION_API_URL + "/api/v1/s3-proxy/other/b.txt");
    }

    @Test
    void failsWithoutTheIntegrationApiUrl() {
        // This context has credentials but no ct.integration.api.url: the bean still exists, and
        // the failure comes at call time.
        try (ConfigurableApplicationContext context = start("s3.access-key=" + ACCESS_KEY, "s3.secret-key=" + SECRET_KEY)) {
            assertThatThrownBy(() -> context.getBean(S3Proxy.class).getSafeDownloadUrl("other", "b.txt"))
                    .isInstanceOf(IllegalStateException.class)
                    .hasMessage("'ct.integration.api.url' property is not set");
        }
    }
}
