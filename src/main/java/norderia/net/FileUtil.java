package norderia.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Small file helpers. None of them throws: a failure gives null, "" or false.
 */
public class FileUtil {

    /**
     * Null when the file can't be read.
     */
    public static Properties readProperties(String path) {
        Properties p = new Properties();
        // Properties.load on a stream reads ISO-8859-1, not UTF-8.
        try (InputStream in = new FileInputStream(path)) {
            p.load(in);
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * "" when the file is missing or can't be read.
     */
    public static String readFile(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public static String[] readLines(String path) {
        // Splits on \n or \r\n, and trailing empty lines are dropped. A missing file gives one
        // empty string, not an empty array.
        return readFile(path).split("\\r?\\n");
    }

    public static boolean writeFile(String path, String text) {
        try {
            // Creates the file or replaces all of its contents.
            Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        // False when the file is missing or is a folder that is not empty.
        return new File(path).delete();
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /**
     * Full paths of the folder's entries; null when it is not a folder.
     */
    public static String[] listFiles(String folder) {
        // Null also on an I/O error. The order of the entries is not fixed.
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return null;
        }
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getPath();
        }
        return paths;
    }
}
