/*
 * Stand-in for the platform's file service: files kept in a local folder (see FileServiceFactory),
 * addressed by their path below it.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.web.actions.utils.FilePathUtil;

public class FileService {
    private final Path root;

    FileService(Path root) {
        this.root = root;
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores the bytes under the path and returns the normalised path. */
    public String upload(String path, byte[] content) {
        try {
            Path file = resolve(path);
            Files.createDirectories(file.getParent());
            Files.write(file, content);
            return FilePathUtil.dealPath(path, "attach");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path resolve(String path) {
        return root.resolve(FilePathUtil.dealPath(path, "attach").substring(1));
    }
}
