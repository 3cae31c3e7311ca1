/*
 * Exercises S3Bucket against the local server: reads, uploads with and without options, content
 * types, builder validation, listing with prefixes, paging and modified-date bounds, deletes,
 * in-bucket copies and generated URLs. Many cases rely on a leading slash in a key being dropped,
 * so /docs/first.txt and docs/first.txt name the same object.
 */
package com.dorsadex.wdt.common.s3;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.dorsadex.wdt.common.s3.put.InputStreamDataProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class S3BucketTest extends LocalS3Test {

    @Test
    void readsObjectsByKey() throws IOException {
        S3Bucket bucket = newBucket("read");
        // One key is written with a leading slash and read back without it, and the other is
        // written without one and read back with it.
        bucket.put(bytes("first"), "/docs/first.txt");
        bucket.put(bytes("second"), "docs/second.txt");

        assertThat(bucket.get("docs/first.txt")).isEqualTo(bytes("first"));
        try (S3Object object = bucket.getObject("/docs/second.txt")) {
            assertThat(object.getObjectContent().readAllBytes()).isEqualTo(bytes("second"));
        }
        assertThat(bucket.doesObjectExist("/docs/first.txt")).isTrue();
        assertThat(bucket.doesObjectExist("docs/third.txt")).isFalse();
        // A missing key makes doesObjectExist answer false but makes get throw.
        assertThatThrownBy(() -> bucket.get("docs/third.txt")).isInstanceOf(AmazonS3Exception.class);
    }

    @Test
    void uploadsAndDescribesTheResult() throws IOException {
        S3Bucket bucket = newBucket("upload");

        // This short put passes no ACL, content type, disposition or expiry, so no signed URL is
        // made. The direct URL has no doubled slash, so the sanitized form equals it.
        S3UploadResult plain = bucket.put(bytes("plain"), "/docs/plain.txt");
        assertThat(plain.getBucketName()).isEqualTo("upload");
        assertThat(plain.getDirectUrl()).isEqualTo(ENDPOINT + "/upload/docs/plain.txt");
        assertThat(plain.getSanitizedDirectUrl()).isEqualTo(plain.getDirectUrl());
        assertThat(plain.getFilename()).isEqualTo("docs/plain.txt");
        assertThat(plain.getSignedUrl()).isEmpty();

        // After data and key, the six-argument put takes ACL, content type, content disposition
        // and signed-URL lifetime in that order. The private object's signed URL is read here
        // without credentials within its five minutes.
        S3UploadResult signed = bucket.put(bytes("signed"), "docs/signed.bin", Optional.of(CannedAccessControlList.Private),
                Optional.empty(), Optional.of("attachment"), Optional.of(Duration.ofMinutes(5)));
        assertThat(read(signed.getSignedUrl().orElseThrow())).isEqualTo(bytes("signed"));
        assertThat(bucket.getObject("docs/signed.bin").getObjectMetadata().getContentDisposition()).isEqualTo("attachment");

        byte[] streamed = bytes("streamed");
        // The stream provider is given the byte count along with the stream.
        bucket.put(S3PutRequestBuilder.create(new InputStreamDataProvider(new ByteArrayInputStream(streamed), streamed.length), "docs/streamed.txt"));
        assertThat(bucket.get("docs/streamed.txt")).isEqualTo(streamed);
    }

    @Test
    void contentTypeFollowsTheKeyUnlessGiven() {
        S3Bucket bucket = newBucket("content-type");
        // With no content type given, the expected type follows the .html extension. For page.txt
        // the explicit text/html wins over the extension.
        bucket.put(bytes("<p/>"), "page.html");
        bucket.put(bytes("<p/>"), "page.txt", Optional.empty(), Optional.of("text/html"), Optional.empty(), Optional.empty());

        assertThat(bucket.getObject("page.html").getObjectMetadata().getContentType()).isEqualTo("text/html");
        assertThat(bucket.getObject("page.txt").getObjectMetadata().getContentType()).isEqualTo("text/html");
    }

    @Test
    void builderWithoutDataOrKeyIsRejected() {
        S3Bucket bucket = newBucket("rejected");

        // The builder is only checked when put runs, and the two messages tell a missing data
        // provider apart from a missing key.
        assertThatThrownBy(() -> bucket.put(S3PutRequestBuilder.create().s3key("a.txt")))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("Data provided is null");
        assertThatThrownBy(() -> bucket.put(S3PutRequestBuilder.create().data(bytes("a"))))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("S3 key provided is null or empty");
    }

    @Test
    void listsObjectsByPrefixAndPagesThroughAll() {
        S3Bucket bucket = newBucket("list");
        bucket.put(bytes("1"), "a/1.txt");
        bucket.put(bytes("2"), "a/2.txt");
        bucket.put(bytes("3"), "b/3.txt");

        assertThat(keys(bucket.listObjects())).containsExactly("a/1.txt", "a/2.txt", "b/3.txt");
        // The prefix loses its leading slash just as keys do, so only the two keys under a/ match.
        assertThat(keys(bucket.listObjects("/a/"))).containsExactly("a/1.txt", "a/2.txt");
        // withMaxKeys alone returns just the first page of two. Adding withRequestAllKeys makes
        // the bucket follow further pages until all three keys arrive.
        assertThat(keys(bucket.listObjects(new S3ListObjectsRequest().withMaxKeys(2)))).containsExactly("a/1.txt", "a/2.txt");
        assertThat(keys(bucket.listObjects(new S3ListObjectsRequest().withMaxKeys(2).withRequestAllKeys(true))))
                .containsExactly("a/1.txt", "a/2.txt", "b/3.txt");
    }

    @Test
    void modifiedDateBoundsAreExclusive() {
        S3Bucket bucket = newBucket("dates");
        bucket.put(bytes("1"), "one.txt");
        // The server's own timestamp is used so that the bounds compare against exactly what the
        // listing reports.
        Date modified = bucket.listObjects().get(0).getLastModified();

        // Both bounds are strict: an object modified exactly at either bound is excluded, while a
        // window one second wide on each side keeps it.
        assertThat(bucket.listObjects(new S3ListObjectsRequest().withAfterModifiedDate(modified))).isEmpty();
        assertThat(bucket.listObjects(new S3ListObjectsRequest().withBeforeModifiedDate(modified))).isEmpty();
        assertThat(keys(bucket.listObjects(new S3ListObjectsRequest()
                .withAfterModifiedDate(new Date(modified.getTime() - 1000))
                .withBeforeModifiedDate(new Date(modified.getTime() + 1000))))).containsExactly("one.txt");
    }

    @Test
    void deletesObjects() {
        S3Bucket bucket = newBucket("delete");
        bucket.put(bytes("1"), "one.txt");
        bucket.put(bytes("2"), "two.txt");

        // Both the bucket's delete and the service's deleteObject accept a leading slash on the
        // key.
        bucket.delete("/one.txt");
        s3Service.deleteObject("delete", "/two.txt");

        assertThat(bucket.listObjects()).isEmpty();
    }

    @Test
    void copiesInsideTheBucket() {
        S3Bucket bucket = newBucket("copy");
        bucket.put(bytes("data"), "source.txt");

        // The copy stays within one bucket, and the source must still be readable afterwards.
        bucket.copy("/source.txt", "/target.txt", CannedAccessControlList.Private);

        assertThat(bucket.get("source.txt")).isEqualTo(bytes("data"));
        assertThat(bucket.get("target.txt")).isEqualTo(bytes("data"));
    }

    @Test
    void objectUrlsReadTheObject() throws IOException {
        S3Bucket bucket = newBucket("urls");
        // PublicRead lets the plain getUrl address be fetched without credentials. The private
        // object is read through a presigned URL valid for one minute.
        bucket.put(bytes("public"), "public.txt", Optional.of(CannedAccessControlList.PublicRead),
                Optional.empty(), Optional.empty(), Optional.empty());
        bucket.put(bytes("private"), "private.txt");

        assertThat(read(bucket.getUrl("/public.txt").toString())).isEqualTo(bytes("public"));
        Date expiration = new Date(System.currentTimeMillis() + 60_000);
        assertThat(read(bucket.generatePresignedUrl("/private.txt", expiration).toString())).isEqualTo(bytes("private"));
    }

    private static List<String> keys(List<S3ObjectSummary> summaries) {
        return summaries.stream().map(S3ObjectSummary::getKey).toList();
    }
}
