/*
 * Loads classpath resources for a given class and turns them into a stream, a string or a list of
 * lines. Each lookup tries several forms of the name in turn and stops at the first that succeeds.
 * getResourceAsStream is the base of both string methods. It throws when nothing is found, while
 * getResource returns null instead.
 */
package de.norrivia.authenticator.diagnostics.utils;

import de.norrivia.authenticator.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.lang3.Validate;

public class ResourceHelper {

    public ResourceHelper() {
    }

    /**
     * Looks the name up relative to the class's package first. If that fails it looks it up from
     * the classpath root, returning null when both lookups fail.
     */
    public static URL getResource(Class<?> clazz, String filename) {
        URL resource = clazz.getResource(filename);
        if (resource != null) {
            return resource;
        }

        resource = clazz.getResource("/" + filename);

        return resource;
    }

    /**
     * Four lookups run in order: relative to the class, absolute via the class, then the plain
     * name and the slash-prefixed name via the class's loader.
     */
    public static InputStream getResourceAsStream(Class<?> clazz, String filename) {
        InputStream resource = clazz.getResourceAsStream(filename);
        if (resource != null) {
            return resource;
        }

        resource = clazz.getResourceAsStream("/" + filename);
        if (resource != null) {
            return resource;
        }

        resource = clazz.getClassLoader().getResourceAsStream(filename);

        if (resource != null) {
            return resource;
        }

        resource = clazz.getClassLoader().getResourceAsStream("/" + filename);

        if (resource != null) {
            return resource;
        }

        throw new RuntimeException("Die Resource konnte nicht geladen werden: " + filename);
    }

    public static String getResourceAsString(Class<?> clazz, String filename, Charset charset) {
        InputStream inputStream = getResourceAsStream(clazz, filename);
        Validate.notNull(inputStream, "Resource " + filename + " not found.");

        try {
            byte[] bytes = IOUtils.toByteArray(inputStream);
            return new String(bytes, charset);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<String> getResourceAsStringList(Class<?> clazz, String filename, Charset charset) {
        // Splits on LF or CRLF. String.split drops trailing empty strings, so "a\r\nb\n\n" gives
        // the immutable list ["a", "b"].
        return List.of(getResourceAsString(clazz, filename, charset).split("\\r?\\n"));
    }
}
