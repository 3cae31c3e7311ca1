/*
 * Stand-in for the management backend, which cannot be had here. It serves the one call that
 * S3ManagementBackendService makes, POST {url}/internal/api/v1/buckets/{sourceBucket}/objects/copy
 * with object_key, target_bucket_name and target_object_key in a JSON body, and really copies the
 * object in the S3 server with the AWS SDK. It answers 200 when it copied, the S3 server's status
 * when the copy fails (404 for a missing source object) and 400 for a malformed body.
 *
 * Run: ManagementBackendStub PORT S3_ENDPOINT_URL ACCESS_KEY SECRET_KEY (listens on 127.0.0.1).
 */
package managementbackend;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ManagementBackendStub {

    private static final Pattern COPY_PATH = Pattern.compile("/internal/api/v1/buckets/([^/]+)/objects/copy");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("Management backend stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, String s3EndpointUrl, String accessKey, String secretKey) throws IOException {
        AmazonS3 amazonS3 = AmazonS3ClientBuilder.standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(s3EndpointUrl, "us-east-1"))
                .withPathStyleAccessEnabled(true)
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)))
                .build();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/internal/api/v1/buckets/", exchange -> {
            Matcher path = COPY_PATH.matcher(exchange.getRequestURI().getPath());
            int status = 200;
            String message = "copied";
            if (!"POST".equals(exchange.getRequestMethod()) || !path.matches()) {
                status = 404;
                message = "no such route";
            } else {
                try {
                    JsonNode body = new ObjectMapper().readTree(exchange.getRequestBody());
                    amazonS3.copyObject(path.group(1), text(body, "object_key"),
                            text(body, "target_bucket_name"), text(body, "target_object_key"));
                } catch (JsonProcessingException | IllegalArgumentException e) {
                    status = 400;
                    message = "malformed body: " + e.getMessage();
                } catch (AmazonServiceException e) {
                    status = e.getStatusCode();
                    message = "copy failed: " + e.getErrorMessage();
                }
            }
            byte[] answer = message.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    private static String text(JsonNode body, String field) {
        JsonNode value = body == null ? null : body.get(field);
        if (value == null || !value.isTextual()) {
            throw new IllegalArgumentException("'" + field + "' is missing");
        }
        return value.asText();
    }
}
