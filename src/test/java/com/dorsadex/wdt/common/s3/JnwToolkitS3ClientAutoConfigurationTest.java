/*
 * Checks that the library reached through the plain TestApplication gives a working AmazonS3
 * client and its companion beans, and that it binds the rate-limit settings. It also checks that
 * each missing or blank credential stops a fresh context from starting with its own
 * IllegalArgumentException message.
 */
package com.dorsadex.wdt.common.s3;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;

class JnwToolkitS3ClientAutoConfigurationTest extends LocalS3Test {

    @Autowired
    ApplicationContext context;

    /**
     * The client is injected by the jnw-toolkit qualifier, the name the test expects the library's
     * client bean to carry.
     */
    @Autowired
    @Qualifier("jnw-toolkit")
    AmazonS3 amazonS3;

    @Autowired
    S3ConfigurationProperties configurationProperties;

    @Test
    void startupGivesWorkingBeans() {
        S3Bucket bucket = newBucket("startup");
        bucket.put(bytes("1"), "one.txt");
        bucket.put(bytes("2"), "two.txt");

        // S3 listings return keys in sorted order, so containsExactly fixes both the keys and
        // their order.
        assertThat(amazonS3.listObjects("startup").getObjectSummaries()).extracting(S3ObjectSummary::getKey)
                .containsExactly("one.txt", "two.txt");
        assertThat(context.getBean(S3ManagementBackendService.class)).isNotNull();
        assertThat(context.getBean(S3Proxy.class)).isNotNull();
        assertThat(context.getBean(S3ConnectionProperties.class).getEndpointUrl()).contains(ENDPOINT);
        // LocalS3Test sets get.rate-limit to 262144 and put.rate-limit to not-a-number. The test
        // expects the number to bind and the unparsable value to end as null without failing
        // startup.
        assertThat(configurationProperties.getGet().getRateLimit()).isEqualTo(262144);
        assertThat(configurationProperties.getPut().getRateLimit()).isNull();
    }

    @Test
    void aMissingOrBlankKeyFailsStartup() {
        // rootCause reaches past Spring's startup wrappers to the library's message. Leaving the
        // access key out entirely gives the credentials message, while a blank access key or empty
        // secret key gives the message for that key.
        assertThatThrownBy(() -> start("s3.secret-key=" + SECRET_KEY)).rootCause()
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage("Unable to configure AmazonS3 client: credentials are not configured");
        assertThatThrownBy(() -> start("s3.access-key= ", "s3.secret-key=" + SECRET_KEY)).rootCause()
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage("Unable to configure AmazonS3 client: access key is not configured");
        assertThatThrownBy(() -> start("s3.access-key=" + ACCESS_KEY, "s3.secret-key=")).rootCause()
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage("Unable to configure AmazonS3 client: secret key is not configured");
    }
}
