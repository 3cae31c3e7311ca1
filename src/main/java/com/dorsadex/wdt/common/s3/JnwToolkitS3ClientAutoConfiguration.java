/*
 * Spring Boot auto-configuration that turns S3ConnectionProperties into an AmazonS3 client and
 * passes that client, with S3ConfigurationProperties, into an S3Service bean. It also registers
 * the S3ManagementBackendService copy client and component-scans this package, which picks up
 * S3ConnectionProperties and S3Proxy. A client is built in two steps. amazonS3ClientBuilder
 * assembles the HTTPS, signer, path-style, credential and endpoint settings. amazonS3 then rejects
 * a builder without usable keys and builds the client. A missing key therefore fails startup with
 * IllegalArgumentException.
 */
package com.dorsadex.wdt.common.s3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Scope;

@AutoConfiguration
@ComponentScan
@EnableConfigurationProperties(S3ConfigurationProperties.class)
public class JnwToolkitS3ClientAutoConfiguration {
    @Bean
    public S3Service s3Service(S3ConnectionProperties connectionProperties, S3ConfigurationProperties s3ConfigurationProperties) {
        // @AutoConfiguration turns off bean-method proxying, so these direct calls are plain
        // method calls. They create a fresh builder and client for the S3Service instead of
        // reusing the registered amazonS3 bean.
        return new S3Service(connectionProperties, amazonS3(amazonS3ClientBuilder(connectionProperties)), s3ConfigurationProperties);
    }

    @Bean
    public S3ManagementBackendService s3FacadeService(@Value("${s3.management.be.internal.copy.url}") String baseUrl) {
        return new S3ManagementBackendService(baseUrl);

    }

    @Bean
    @Qualifier("jnw-toolkit")
    public AmazonS3 amazonS3(@Qualifier("jnw-toolkit") AmazonS3ClientBuilder builder) {
        // The builder only gets credentials when both keys are present, so a missing key shows up
        // here as a null provider. The checks run in order and report the first missing piece. A
        // blank or whitespace-only key is rejected the same way as an absent one.
        if (builder.getCredentials() == null || builder.getCredentials().getCredentials() == null) {
            throw new IllegalArgumentException("Unable to configure AmazonS3 client: credentials are not configured");
        } else if (StringUtils.isBlank(builder.getCredentials().getCredentials().getAWSAccessKeyId())) {
            throw new IllegalArgumentException("Unable to configure AmazonS3 client: access key is not configured");
        } else if (StringUtils.isBlank(builder.getCredentials().getCredentials().getAWSSecretKey())) {
            throw new IllegalArgumentException("Unable to configure AmazonS3 client: secret key is not configured");
        }
        return builder.build();
    }

    /**
     * Prototype scope hands each injection point a new builder, so changes one caller makes to a
     * builder cannot affect another client.
     */
    @Bean
    @Scope("prototype")
    @Qualifier("jnw-toolkit")
    public AmazonS3ClientBuilder amazonS3ClientBuilder(S3ConnectionProperties connectionProperties) {
        AmazonS3ClientBuilder builder =
                AmazonS3ClientBuilder
                        .standard()
                        .withClientConfiguration(
                                new ClientConfiguration()
                                        .withSignerOverride(connectionProperties.getS3SignerType())
                                        .withProtocol(Protocol.HTTPS)
                        ).withPathStyleAccessEnabled(true);
        // standard() starts with the SDK's own credentials chain, which looks for keys elsewhere,
        // the instance metadata service included. Only the configured keys count here.
        builder.setCredentials(null);

        if (connectionProperties.getAccessKey().isPresent() && connectionProperties.getSecretKey().isPresent()) {
            builder.withCredentials(
                    new AWSStaticCredentialsProvider(
                            new BasicAWSCredentials(connectionProperties.getAccessKey().get(),
                                    connectionProperties.getSecretKey().get())
                    )
            );
        }

        // Without an endpoint URL the SDK resolves its default endpoint. A configured URL is used
        // with a null signing region.
        connectionProperties.getEndpointUrl()
                .map(url -> new AwsClientBuilder.EndpointConfiguration(url, null))
                .ifPresent(builder::withEndpointConfiguration);

        return builder;
    }
}
