/*
 * A plain unit test without Spring: the sanitized URL collapses repeated slashes in the path,
 * while the two slashes after http: or https: stay.
 */
package com.dorsadex.wdt.common.s3;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class S3UploadResultTest {

    @Test
    void sanitizedUrlDropsDoubleSlashesButKeepsTheScheme() {
        assertThat(new S3UploadResult("b", "http://127.0.0.1:9090//b//docs/a.txt", "docs/a.txt", Optional.empty())
                .getSanitizedDirectUrl()).isEqualTo("http://127.0.0.1:9090/b/docs/a.txt");
        assertThat(new S3UploadResult("b", "https://127.0.0.1/b//docs/a.txt", "docs/a.txt", Optional.empty())
                .getSanitizedDirectUrl()).isEqualTo("https://127.0.0.1/b/docs/a.txt");
    }
}
