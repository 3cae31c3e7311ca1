/*
 * Supplies put-request data from a caller-provided stream together with a length the caller
 * declares.
 */
package com.dorsadex.wdt.common.s3.put;

import java.io.InputStream;
import java.util.Objects;

public class InputStreamDataProvider implements PutRequestDataProvider{

    private final InputStream inputStream;

    private final long dataLength;

    public InputStreamDataProvider(InputStream inputStream, long dataLength) {
        this.inputStream = Objects.requireNonNull(inputStream, "InputStream must not be null");
        // The length is stored as given and is not compared with what the stream actually holds.
        this.dataLength = dataLength;
    }

    /**
     * Every call returns the same stream instance, so once it has been read, a later caller gets
     * only what remains.
     */
    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public long getDataLength() {
        return dataLength;
    }
}
