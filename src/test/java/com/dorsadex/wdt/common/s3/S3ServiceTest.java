/*
 * Covers S3Service URL handling and cross-bucket operations: splitting a direct URL into endpoint,
 * bucket and key, fetching by URL, rejecting URLs that do not parse or name another endpoint, and
 * copying versus moving objects between buckets.
 */
package com.dorsadex.wdt.common.s3;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class S3ServiceTest extends LocalS3Test {

    @Test
    void readsObjectsByUrl() {
        S3Bucket bucket = newBucket("by-url");
        S3UploadResult first = bucket.put(bytes("first"), "docs/a.txt");
        S3UploadResult second = bucket.put(bytes("second"), "docs/b.txt");

        S3Url url = s3Service.parseUrl(first.getDirectUrl());
        assertThat(url.getEndpoint()).isEqualTo(ENDPOINT);
        assertThat(url.getBucket()).isEqualTo("by-url");
        assertThat(url.getKey()).isEqualTo("docs/a.txt");
        assertThat(s3Service.getObjectByUrl(first.getDirectUrl())).isEqualTo(bytes("first"));
        assertThat(s3Service.getObjectByUrl(second.getDirectUrl())).isEqualTo(bytes("second"));

        // The key holds ?, #, + and a space, all special in URLs. The test expects the direct URL
        // from put to lead getObjectByUrl back to this same key.
        S3UploadResult odd = bucket.put(bytes("odd"), "docs/c?#+ d.txt");
        assertThat(s3Service.getObjectByUrl(odd.getDirectUrl())).isEqualTo(bytes("odd"));
        // A literal plus in the path must stay a plus and not become a space, as it would under
        // form decoding.
        assertThat(s3Service.parseUrl(ENDPOINT + "/by-url/docs/a+b.txt").getKey()).isEqualTo("docs/a+b.txt");
    }

    @Test
    void rejectsUnparsableAndForeignUrls() {
        assertThatThrownBy(() -> s3Service.parseUrl("not a url")).isInstanceOf(IllegalArgumentException.class)
                .hasMessage("Unable to parse the url: not a url");
        // An endpoint with no bucket or key path fails with the same message as text that is not a
        // URL at all.
        assertThatThrownBy(() -> s3Service.parseUrl("http://127.0.0.1:1")).isInstanceOf(IllegalArgumentException.class)
                .hasMessage("Unable to parse the url: http://127.0.0.1:1");
        // This URL parses, but its endpoint differs from the configured one, so getObjectByUrl
        // refuses it before reading anything.
        assertThatThrownBy(() -> s3Service.getObjectByUrl("http://127.0.0.1:1/by-url/docs/a.txt"))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage("Endpoint in provided URL 'http://127.0.0.1:1/by-url/docs/a.txt' does not match configured endpoint '%s'", ENDPOINT);
    }

    @Test
    void copiesAndMovesAcrossBuckets() {
        S3Bucket source = newBucket("across-source");
        S3Bucket target = newBucket("across-target");
        source.put(bytes("copied"), "copied.txt");
        source.put(bytes("moved"), "moved.txt");

        // copyObject leaves the source in place and moveObject removes it; both accept leading
        // slashes on the keys.
        s3Service.copyObject("across-source", "/copied.txt", "across-target", "/copy.txt");
        s3Service.moveObject("across-source", "/moved.txt", "across-target", "/move.txt");

        assertThat(target.get("copy.txt")).isEqualTo(bytes("copied"));
        assertThat(target.get("move.txt")).isEqualTo(bytes("moved"));
        assertThat(source.doesObjectExist("copied.txt")).isTrue();
        assertThat(source.doesObjectExist("moved.txt")).isFalse();
    }
}
