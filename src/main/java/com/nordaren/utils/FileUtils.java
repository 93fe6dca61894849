package com.nordaren.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * True when the file system holding path (or its nearest existing parent) has at least mb
     * megabytes free.
     */
    public static boolean hasEnoughSpace(String path, int mb) {
        File f = path == null ? null : new File(path);
        while (f != null && !f.exists()) {
            f = f.getParentFile();
        }
        return f != null && f.getUsableSpace() >= mb * 1024L * 1024L;
    }

    public static boolean hasFreeSpace(String path, int mb) {
        return hasEnoughSpace(path, mb);
    }

    public static boolean checkSpace(String path, int mb) {
        return hasEnoughSpace(path, mb);
    }

    /**
     * Makes sure the directory for path exists: path itself when isDir, else its parent.
     */
    public static boolean isValidPath(String path, boolean isDir) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File dir = isDir ? new File(path) : new File(path).getParentFile();
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    /**
     * Every caller names a file (the PTZ union's picture with true): its folder is made sure of.
     */
    public static boolean checkPath(String path, boolean flag) {
        return isValidPath(path, false);
    }

    public static boolean ensureDir(String path) {
        return isValidPath(path, true);
    }

    public static boolean copyFile(String src, String dst) {
        if (!isValidPath(dst, false)) {
            return false;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /** Closes c when it is not null; a failure to close is only printed. */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
