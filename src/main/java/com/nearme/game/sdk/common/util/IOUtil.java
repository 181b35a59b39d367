/*
 * Java-serializes an object into bytes, giving null when writing fails, e.g. on a non-serializable
 * field.
 */
package com.nearme.game.sdk.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public final class IOUtil {
    public static byte[] ObjectToByte(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Read only after try-with-resources closed the ObjectOutputStream, which flushes its
        // buffered data; reading inside the try could miss the tail.
        return bytes.toByteArray();
    }
}
