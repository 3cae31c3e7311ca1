package com.dorsadex.wdt.common.s3;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class S3ManagementBackendServiceTest extends LocalS3Test {

    @Autowired
    S3ManagementBackendService managementBackendService;

    @Test
    void copiesThroughTheManagementBackend() {
        S3Bucket source = newBucket("backend-source");
        source.put(bytes("first"), "docs/first.txt");
        source.put(bytes("quoted"), "docs/say \"hi\".txt");
        S3Bucket target = newBucket("backend-target");

        assertThat(managementBackendService.copy("backend-source", "/docs/first.txt", "backend-target", "/copies/first.txt")).isTrue();
        assertThat(managementBackendService.copy("backend-source", "docs/say \"hi\".txt", "backend-target", "copies/say \"hi\".txt")).isTrue();

        assertThat(target.get("copies/first.txt")).isEqualTo(bytes("first"));
        assertThat(target.get("copies/say \"hi\".txt")).isEqualTo(bytes("quoted"));
    }

    @Test
    void aFailedCopyReturnsFalse() {
        newBucket("backend-empty");

        assertThat(managementBackendService.copy("backend-empty", "missing.txt", "backend-empty", "copy.txt")).isFalse();
    }

    @Test
    void nothingListeningFailsWithIllegalState() throws IOException {
        // A free port is bound and closed at once, so the later connection is very likely refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Built directly from a base URL, outside the Spring context.
        S3ManagementBackendService unreachable = new S3ManagementBackendService("http://127.0.0.1:" + closedPort);

        assertThatThrownBy(() -> unreachable.copy("a", "b.txt", "c", "d.txt")).isInstanceOf(IllegalStateException.class);
    }
}
