/*
 * Filesystem helpers: a recursive delete, and listings of the ".apk" files or prefixed ".dex"
 * files in one directory, sorted by their full path strings.
 */
package app.sdkutil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public abstract class FileUtils {
    /**
     * Deletes children before their directory, because File.delete fails on a non-empty directory.
     * Return values are ignored, so a failure is silent. A path that doesn't exist is neither file
     * nor directory, so nothing happens.
     */
    public static void deleteRecursively(File file)
    {
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            // A null array means the listing failed; the directory is still given one delete
            // attempt.
            if (files == null || files.length == 0) {
                file.delete();
            }else {
                for (File f : files) {
                    deleteRecursively(f);
                }
                file.delete();
            }
        }
    }
    public static File[] listApkFiles(String path) {
        File extraDir = new File(path);
        File[] results = extraDir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".apk");
            }
        });
        // listFiles returns null when the path isn't a readable directory, so callers get an empty
        // array instead.
        if (results == null) {
            results = new File[0];
        } else {
            // Plain string order, so "b10.apk" sorts before "b2.apk".
            Arrays.sort(results, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    String path1 = file1.toString();
                    String path2 = file2.toString();
                    return path1.compareTo(path2);
                }
            });
        }

        return results;
    }

    public static File[] listDexFiles(String path, final String file_name) {
        File extraDir = new File(path);
        File[] results = extraDir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                // Only the file name is lower-cased, so file_name must be lower case to match:
                // "classes" matches "Classes2.DEX", but "Classes" matches nothing.
                return name.toLowerCase().endsWith(".dex") && name.toLowerCase().startsWith(file_name);
            }
        });
        if (results == null) {
            return new File[0];
        }
        // '.' sorts before digits, so "classes.dex" comes before "classes2.dex".
        Arrays.sort(results, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                String path1 = file1.toString();
                String path2 = file2.toString();
                return path1.compareTo(path2);
            }
        });
        return results;
    }
}
