// Stand-in for the host server's API factory: the server home is the setting server.home (default
// the working folder), and file access works on the real file system.
package com.me.devicemanagement.framework.server.factory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ApiFactoryProvider {
    public static UtilAccessAPI getUtilAccessAPI() {
        return new UtilAccessAPI();
    }

    public static FileAccessAPI getFileAccessAPI() {
        return new FileAccessAPI();
    }

    public static class UtilAccessAPI {
        public String getServerHome() {
            return System.getProperty("server.home", System.getProperty("user.dir"));
        }
    }

    public static class FileAccessAPI {
        public boolean isDirectory(String path) {
            return Files.isDirectory(Paths.get(path));
        }

        public boolean isFileExists(String path) {
            return Files.exists(Paths.get(path));
        }

        public boolean deleteFile(String path) throws IOException {
            return Files.deleteIfExists(Paths.get(path));
        }

        /** Deletes the directory with all its contents. */
        public boolean deleteDirectory(String path) throws IOException {
            List<Path> paths;
            try (Stream<Path> tree = Files.walk(Paths.get(path))) {
                paths = tree.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            }
            for (Path entry : paths) {
                Files.delete(entry);
            }
            return true;
        }
    }
}
