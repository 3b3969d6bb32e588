// Stand-in for AndroidUtilCode's FileUtils: file and folder checks, creation, listing, copying
// and deletion by path.
package com.blankj.utilcode.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FileUtils {

    private FileUtils() {
    }

    public static boolean isFileExists(String filePath) {
        return filePath != null && new File(filePath).exists();
    }

    // The files and folders directly inside dirPath; empty if it is not a folder.
    public static List<File> listFilesInDir(String dirPath) {
        File[] files = dirPath == null ? null : new File(dirPath).listFiles();
        return files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
    }

    public static boolean createOrExistsFile(String filePath) {
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);
        if (file.exists()) {
            return file.isFile();
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean createOrExistsDir(String dirPath) {
        if (dirPath == null) {
            return false;
        }
        File dir = new File(dirPath);
        return dir.exists() ? dir.isDirectory() : dir.mkdirs();
    }

    public static String getFileName(String filePath) {
        if (filePath == null) {
            return "";
        }
        return filePath.substring(filePath.lastIndexOf(File.separator) + 1);
    }

    public static boolean deleteFile(String filePath) {
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);
        return !file.exists() || (file.isFile() && file.delete());
    }

    // Deletes the folder and everything in it; true if it is gone afterwards.
    public static boolean deleteDir(String dirPath) {
        // A plain file at dirPath is deleted here too; AndroidUtilCode's deleteDir returns false
        // for a path that is not a folder.
        return dirPath != null && deleteRecursively(new File(dirPath));
    }

    private static boolean deleteRecursively(File file) {
        if (!file.exists()) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    public static boolean copyFile(String srcFilePath, String destFilePath) {
        if (srcFilePath == null || destFilePath == null) {
            return false;
        }
        return copyFile(new File(srcFilePath), new File(destFilePath));
    }

    // Copies srcFile over destFile, creating destFile's folders.
    public static boolean copyFile(File srcFile, File destFile) {
        // Copying a file onto itself returns true here, as Files.copy does nothing for the same
        // file; AndroidUtilCode's copyFile returns false when both name the same file.
        if (srcFile == null || destFile == null || !srcFile.isFile()) {
            return false;
        }
        File parent = destFile.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try {
            Files.copy(srcFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
