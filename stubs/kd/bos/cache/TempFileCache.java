// Stand-in for the platform: keeps a file for a while and gives the URL it can be read from.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class TempFileCache {
    public String saveAsUrl(String name, InputStream in, int expireSeconds) {
        try {
            return saveAsUrl(name, in.readAllBytes(), expireSeconds);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String saveAsUrl(String name, byte[] data, int expireSeconds) {
        try {
            Path file = Files.createTempDirectory("tempfile").resolve(name);
            Files.write(file, data);
            file.toFile().deleteOnExit();
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
