/*
 * Static helper that normalizes S3 keys before client calls.
 */
package com.dorsadex.wdt.common.s3;

import org.apache.commons.lang3.StringUtils;

public class S3Utils {

    private S3Utils() {
    }

    /**
     * Removes at most one leading slash, so "//a" gives "/a". Null and "" are returned unchanged.
     */
    public static String preprocessKey(String key) {
        return StringUtils.isNotEmpty(key) && key.startsWith("/")
                ? key.substring(1)
                : key;
    }
}
