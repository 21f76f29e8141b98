/*
 * Writes info logs by reflection to the platform log, computes a file's MD5 as hex, and loads a
 * native library. If loading fails, it logs where the library was found and that file's MD5 before
 * rethrowing the error.
 */
package app.sdkutil;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public abstract class SdkLog {

    public static void logInfo(String fmt, Object ... args) {
        String msg = String.format(fmt, args);
        // Calls Log.i(tag, msg) through reflection with the fixed tag "SDLog".
        ReflectUtils.invokeStatic("android.util.Log", "i", new Class<?>[] { String.class, String.class },
              new Object[] { "SDLog", msg });
    }

    public static String computeMd5(File file) {
        try {
            byte[] buffer = new byte[1024];
            int len;
            MessageDigest md = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(file);
            while ((len = fis.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            fis.close();
            // Sign value 1 keeps the number positive. toString(16) drops leading zeros, so a
            // digest starting with byte 0x0a gives a string starting with "a", and it can be
            // shorter than 32 characters.
            return new BigInteger(1, md.digest()).toString(16);
        }catch (Exception e){
            e.printStackTrace();
            // Any failure, including a missing file, returns "".
            return "";
        }
    }

    public static void loadNativeLibrary(String libname) {
        try {
            System.loadLibrary(libname);
        } catch (Throwable ex) {
            ex.printStackTrace();
            BaseDexClassLoader pathClassLoader = (BaseDexClassLoader)SdkLog.class.getClassLoader();
            // The loader's own search path shows which file System.loadLibrary would have used,
            // and its MD5 helps identify a corrupt or mismatched build.
            String libPath = pathClassLoader.findLibrary(libname);
            if (libPath != null) {
                //calculate jniLib md5
                logInfo("libPath %s md5 %s", libPath, computeMd5(new File(libPath)));
            } else {
                logInfo(String.format("%s is not found", libname));
            }
            // Rethrows the original error, so the caller still sees the failure after the
            // diagnostics.
            throw ex;
        }
    }

}
