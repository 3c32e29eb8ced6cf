/*
 * Turns text into gzip-compressed UTF-8 bytes written as URL-safe Base64, and back again, so
 * decode(encode(s)) gives s.
 */
package com.calnelor.tenant.security.core.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressionUtils {

    public static String encode(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The URL-safe alphabet avoids '+' and '/', so the result can travel in a header or URL;
        // '=' padding is kept.
        return Base64.getUrlEncoder().encodeToString(bytes.toByteArray());
    }

    public static String decode(String encoded) throws IOException {
        // Input that is not valid Base64 throws IllegalArgumentException here, while decoded bytes
        // that are not gzip throw IOException below.
        byte[] bytes = Base64.getUrlDecoder().decode(encoded);
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
