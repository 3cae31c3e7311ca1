/*
 * Example: a Spring Boot application that gets the S3 library through its auto-configuration
 * registration alone. It uploads the file named on the command line, reads it back by its URL,
 * lists the bucket and prints the download URL through the integration API. Start the local S3
 * server and the management backend stand-in first (README).
 */
package com.dorsadex.wdt.example;

import com.dorsadex.wdt.common.s3.S3Bucket;
import com.dorsadex.wdt.common.s3.S3Proxy;
import com.dorsadex.wdt.common.s3.S3Service;
import com.dorsadex.wdt.common.s3.S3UploadResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;

@SpringBootApplication
public class S3ExampleApplication implements CommandLineRunner {

    private static final String BUCKET = "example";

    private final S3Service s3Service;
    private final S3Proxy s3Proxy;

    public S3ExampleApplication(S3Service s3Service, S3Proxy s3Proxy) {
        this.s3Service = s3Service;
        this.s3Proxy = s3Proxy;
    }

    public static void main(String[] args) {
        new SpringApplicationBuilder(S3ExampleApplication.class)
                .properties("s3.endpoint.url=http://127.0.0.1:9090",
                        "s3.access-key=local-identity",
                        "s3.secret-key=local-credential",
                        "s3.management.be.internal.copy.url=http://127.0.0.1:9091",
                        "ct.integration.api.url=http://127.0.0.1:8080")
                .run(args)
                .close();
    }

    @Override
    public void run(String... args) throws IOException {
        Path file = Path.of(args[0]);
        if (!s3Service.getAmazonS3().doesBucketExistV2(BUCKET)) {
            s3Service.getAmazonS3().createBucket(BUCKET);
        }
        S3Bucket bucket = s3Service.getBucket(BUCKET);
        S3UploadResult result = bucket.put(Files.readAllBytes(file), "uploads/" + file.getFileName(),
                Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(Duration.ofMinutes(15)));
        System.out.println("direct URL:    " + result.getDirectUrl());
        System.out.println("sanitized URL: " + result.getSanitizedDirectUrl());
        System.out.println("presigned URL: " + result.getSignedUrl().orElseThrow());
        System.out.println("read back:     " + s3Service.getObjectByUrl(result.getDirectUrl()).length + " bytes");
        bucket.listObjects().forEach(summary -> System.out.println("listed:        " + summary.getKey() + " (" + summary.getSize() + " bytes)"));
        System.out.println("download URL:  " + s3Proxy.getSafeDownloadUrl(result));
    }
}
