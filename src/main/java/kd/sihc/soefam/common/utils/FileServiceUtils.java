/*
 * Reads an input stream to its end in 8 KB chunks and returns its bytes as a standard Base64
 * string, leaving the stream open for the caller.
 */
package kd.sihc.soefam.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * 文件服务工具: turns file contents into the forms the remote services take.
 */
public class FileServiceUtils {

    /**
     * 读取图片流并转为Base64编码，流由调用方关闭
     */
    public static String getImageBase64ByIO(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 only at end of stream; writing just the read count keeps a short final
        // chunk from carrying stale bytes left in the buffer.
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
