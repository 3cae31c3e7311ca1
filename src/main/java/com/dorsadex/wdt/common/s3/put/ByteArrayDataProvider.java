/*
 * Supplies put-request data from an in-memory byte array, so the reported length is always exact.
 */
package com.dorsadex.wdt.common.s3.put;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Objects;

public class ByteArrayDataProvider implements PutRequestDataProvider {

    private final byte[] data;

    public ByteArrayDataProvider(byte[] data) {
        this.data = Objects.requireNonNull(data, "Byte array must not be null");
    }

    /**
     * Each call wraps the same array in a fresh stream, so every returned stream starts at byte 0.
     */
    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }

    @Override
    public long getDataLength() {
        return data.length;
    }
}
