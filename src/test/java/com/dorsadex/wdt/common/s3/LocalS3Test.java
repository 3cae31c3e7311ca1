package com.dorsadex.wdt.common.s3;

import com.dorsadex.wdt.testapp.TestApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import managementbackend.ManagementBackendStub;
import org.gaul.s3proxy.AuthenticationType;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Starts s3proxy in-process with an in-memory store and the management backend stand-in, once for
 * all tests, and a Spring Boot context of the plain TestApplication against both.
 */
@SpringBootTest(classes = TestApplication.class, properties = {
        "s3.access-key=" + LocalS3Test.ACCESS_KEY,
        "s3.secret-key=" + LocalS3Test.SECRET_KEY,
        "ct.integration.api.url=" + LocalS3Test.INTEGRATION_API_URL,
        "jnw.configuration.s3.get.rate-limit=262144",
        "jnw.configuration.s3.put.rate-limit=not-a-number"})
abstract class LocalS3Test {

    static final String ACCESS_KEY = "local-identity";
    static final String SECRET_KEY = "local-credential";
    static final String INTEGRATION_API_URL = "http://127.0.0.1:8088";
    static final String ENDPOINT = startS3Server();
    static final String MANAGEMENT_BACKEND_URL = startManagementBackend();

    @Autowired
    S3Service s3Service;

    // Both URLs carry ports chosen at run time, so they cannot go into the annotation's fixed
    // properties and are registered here instead.
    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) {
        registry.add("s3.endpoint.url", () -> ENDPOINT);
        registry.add("s3.management.be.internal.copy.url", () -> MANAGEMENT_BACKEND_URL);
    }

    // The in-memory store lives for the whole JVM and is shared by every test class, so each test
    // passes a bucket name of its own.
    S3Bucket newBucket(String name) {
        s3Service.getAmazonS3().createBucket(name);
        return s3Service.getBucket(name);
    }

    /**
     * Starts another TestApplication against the local servers with the given extra properties.
     */
    static ConfigurableApplicationContext start(String... properties) {
        // Only the server URLs are preset and no credentials are set, so the startup-failure tests
        // can leave keys out or blank them through the extra properties.
        return new SpringApplicationBuilder(TestApplication.class)
                .web(WebApplicationType.NONE)
                .properties("s3.endpoint.url=" + ENDPOINT, "s3.management.be.internal.copy.url=" + MANAGEMENT_BACKEND_URL)
                .properties(properties)
                .run();
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads a URL without credentials.
     */
    static byte[] read(String url) throws IOException {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            return in.readAllBytes();
        }
    }

    private static String startS3Server() {
        try {
            org.gaul.s3proxy.S3Proxy server = org.gaul.s3proxy.S3Proxy.builder()
                    .blobStore(ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore())
                    .endpoint(URI.create("http://127.0.0.1:0"))
                    .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ACCESS_KEY, SECRET_KEY)
                    .build();
            server.start();
            return "http://127.0.0.1:" + server.getPort();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to start s3proxy", e);
        }
    }

    private static String startManagementBackend() {
        try {
            return "http://127.0.0.1:" + ManagementBackendStub.start(0, ENDPOINT, ACCESS_KEY, SECRET_KEY).getAddress().getPort();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to start the management backend stand-in", e);
        }
    }
}
