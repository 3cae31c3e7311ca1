/*
 * Asks an HTTP management backend to copy an object between buckets. The caller gets true on HTTP
 * 200 and false on any other status, which is logged. Transport errors and interrupts are rethrown
 * as IllegalStateException.
 */
package com.dorsadex.wdt.common.s3;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3ManagementBackendService {

    private static final Logger logger = LoggerFactory.getLogger(S3ManagementBackendService.class);

    /**
     * The placeholders are filled in order: source key, target bucket, target key. Each value is
     * escaped first so that it cannot break out of its JSON string.
     */
    public final static String COPY_REQUEST_BODY = """
            {
                "object_key": "%s",
                "target_bucket_name": "%s",
                "target_object_key": "%s"
            }
            """.stripIndent();

    private final String baseUrl;

    public S3ManagementBackendService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public boolean copy(String sourceBucket, String sourceKey, String targetBucket, String targetKey) {
        // The resulting address has the form baseUrl + "/internal/api/v1/buckets/" + sourceBucket
        // + "/objects/copy". The source bucket goes in the path and the other values go in the
        // body.
        URI uri = URI.create("%s/internal/api/v1/buckets/%s/objects/copy".formatted(baseUrl, sourceBucket));
        // A new HttpClient is created for every call and closed by try-with-resources when the
        // request finishes.
        try (HttpClient httpClient = HttpClient.newHttpClient()) {
            String requestBody = COPY_REQUEST_BODY.formatted(
                    escapeJson(S3Utils.preprocessKey(sourceKey)),
                    escapeJson(targetBucket),
                    escapeJson(S3Utils.preprocessKey(targetKey))
            );
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(uri)
                    .header("Content-Type", "application/json")
                    .header("Accept", "*/*")
                    .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Only exactly 200 counts as success, so 201 or 204 return false as well.
            if (response.statusCode() == 200) {
                return true;
            } else {
                logger.error("Failed to copy file from bucket {} to bucket {}:\n  uri: {}\n  request: {}\n  response: {}",
                        sourceBucket, targetBucket, uri, requestBody, response.body());
                return false;
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Unable to send request to s3-facade-service", e);
        }
    }

    // escapes a value so it can be placed inside a JSON string literal
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            // Quotes and backslashes get a preceding backslash, so a"b becomes a\"b.
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

}
