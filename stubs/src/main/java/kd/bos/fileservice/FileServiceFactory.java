/*
 * Stand-in for the platform's file-service factory. The files live in the folder named by the
 * system property "kd.fileservice.root", by default "kd-fileservice" under java.io.tmpdir.
 */
package kd.bos.fileservice;

import java.nio.file.Paths;

public class FileServiceFactory {
    private FileServiceFactory() {
    }

    public static FileService getImageFileService() {
        String root = System.getProperty("kd.fileservice.root",
                Paths.get(System.getProperty("java.io.tmpdir"), "kd-fileservice").toString());
        return new FileService(Paths.get(root));
    }
}
