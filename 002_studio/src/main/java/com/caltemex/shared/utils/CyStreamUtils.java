package com.caltemex.shared.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers.
 */
public final class CyStreamUtils {

    private CyStreamUtils() {
        throw new CyUtilityCtorException();
    }

    /**
     * @param text the content
     * @return a stream reading the text as UTF-8
     */
    public static InputStream createMemoryStream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
