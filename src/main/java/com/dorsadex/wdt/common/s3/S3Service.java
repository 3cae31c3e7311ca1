/*
 * Resolves S3 object URLs into bucket and key and runs get, copy, move and delete through the
 * injected AmazonS3 client. getObjectByUrl parses the URL, requires its scheme-host-port endpoint
 * to match the configured endpoint URL, then reads the key through an S3Bucket built for that
 * call. Copy and delete strip one leading slash from each key with S3Utils before calling the
 * client.
 */
package com.dorsadex.wdt.common.s3;

import com.amazonaws.services.s3.AmazonS3;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.springframework.util.StringUtils;

public class S3Service {

    private final S3ConnectionProperties connectionProperties;
    private final AmazonS3 amazonS3;
    private final S3ConfigurationProperties s3ConfigurationProperties;


    public S3Service(S3ConnectionProperties connectionProperties,
                     AmazonS3 amazonS3,
                     S3ConfigurationProperties s3ConfigurationProperties) {
        this.connectionProperties = connectionProperties;
        this.amazonS3 = amazonS3;
        this.s3ConfigurationProperties = s3ConfigurationProperties;
    }

    public S3Bucket getBucket(String name) {
        return new S3Bucket(amazonS3, name, s3ConfigurationProperties);
    }

    /**
     * Endpoint validation runs before any request, so a URL for another host fails with
     * IllegalArgumentException and no object is read.
     */
    public byte[] getObjectByUrl(String url) {
        S3Url parsedUrl = parseUrl(url);
        validateUrl(parsedUrl);

        S3Bucket bucket = getBucket(parsedUrl.getBucket());
        return bucket.get(parsedUrl.getKey());
    }

    public S3Url parseUrl(String urlString) {
        final URL url = toUrl(urlString);
        final String endpoint = extractEndpoint(url);
        try {
            // The URL is read path-style: the decoded path "/my-bucket/a/b.txt" gives bucket
            // "my-bucket" and, through the limit of 3, the key "a/b.txt" with its inner slashes
            // kept.
            String path = StringUtils.uriDecode(url.getPath(), StandardCharsets.UTF_8);
            String bucket = path.split("/")[1];
            String key = path.split("/", 3)[2];
            return new S3Url(endpoint, bucket, key);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException(String.format("Unable to parse the url: %s", urlString), e);
        }
    }


    /**
     * The source is deleted only after copyObject returns without throwing; if the delete then
     * fails, the object exists in both places.
     */
    public void moveObject(String srcBucketName, String srcKey, String destBucketName, String destKey) {
        copyObject(srcBucketName, srcKey, destBucketName, destKey);
        deleteObject(srcBucketName, srcKey);
    }

    public void copyObject(String srcBucketName, String srcKey, String destBucketName, String destKey) {
        amazonS3.copyObject(srcBucketName, S3Utils.preprocessKey(srcKey), destBucketName, S3Utils.preprocessKey(destKey));
    }

    public void deleteObject(String bucketName, String key) {
        amazonS3.deleteObject(bucketName, S3Utils.preprocessKey(key));
    }

    public AmazonS3 getAmazonS3() {
        return amazonS3;
    }

    private void validateUrl(S3Url s3Url) {
        String expectedEndpoint = connectionProperties.getEndpointUrl()
                .map(url -> extractEndpoint(toUrl(url)))
                .orElse("");
        if (!expectedEndpoint.equalsIgnoreCase(s3Url.getEndpoint())) {
            throw new IllegalArgumentException(
                    String.format("Endpoint in provided URL '%s' does not match configured endpoint '%s'",
                            s3Url,
                            expectedEndpoint
                    )
            );
        }
    }

    private static URL toUrl(String urlString) {
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(String.format("Unable to parse the url: %s", urlString), e);
        }
    }

    private static String extractEndpoint(URL url) {
        String protocol = url.getProtocol();
        String host = url.getHost();
        int port = url.getPort();
        int defaultPort = url.getDefaultPort();

        return protocol + "://"
                + host
                + (port > -1 && port != defaultPort ? ":" + port : "");
    }

}
