package com.dorsadex.wdt.common.s3.put;

import java.io.InputStream;

public interface PutRequestDataProvider {

    /**
     * @return stream with the request data
     */
    InputStream getInputStream();

    long getDataLength();
}
