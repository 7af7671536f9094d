// Stand-in for the platform: turns the JSON bytes the engine keeps for a branch back into objects.
package kd.bos.kdtx.common.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.kdtx.common.exception.KdtxException;

public class JsonUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Maps, lists and plain values; no bytes give null. */
    public static Object deSerialization(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            return MAPPER.readValue(bytes, Object.class);
        } catch (IOException e) {
            throw new KdtxException("Cannot read the branch parameters: " + e.getMessage());
        }
    }
}
