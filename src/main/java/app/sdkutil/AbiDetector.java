/*
 * Works out the device's CPU family and the current process's bitness by reading single bytes from
 * the ELF headers of C library files, and combines them into one of "arm", "arm64", "x86" or
 * "x86_64". resolveAbi reads the architecture family from the system libc and the bitness from the
 * libc that this class loader resolves. Failures fall back to "arm" and "32" instead of throwing.
 * isMainProcess separately checks the running process name against the package name.
 */
package app.sdkutil;

import android.content.Context;

import dalvik.system.BaseDexClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;

public abstract class AbiDetector {

    public static String getMachineAbi() {
        RandomAccessFile fd;
        // Fallback returned when the file can't be read or the byte is neither value below.
        String result = "arm";
        File file = new File("/system/lib/libc.so");
        try {
            fd = new RandomAccessFile(file, "r");
            // ELF header: e_machine at offset 18 (0x03 = x86, 0x28 = ARM)
            fd.seek(18);
            int machine_type = fd.read();
            fd.close();

            switch (machine_type) {
                case 0x03:
                    result = "x86";
                    break;
                case 0x28:
                    result = "arm";
                    break;
                default:
                    Logger.error("get machine abi error, try arm");
                    break;
            }
        } catch (Exception ex) {
            Logger.error("get machine abi error, try arm");
        }
        return result;
    }

    public static String resolveAbi(Context context) {
        String abi = getMachineAbi();
        String proc_bits = getProcessBits(context);
        Logger.info("***** getProcess %s", proc_bits);
        // getMachineAbi only ever returns "arm" or "x86", so any other family takes the x86
        // branch; for example "x86" with bits "64" gives "x86_64".
        if (abi.equals("arm")) {
            abi = proc_bits.equals("32") ? "arm" : "arm64";
        } else {
            abi = proc_bits.equals("32") ? "x86" : "x86_64";
        }
        return abi;
    }

    public static String getProcessBits(Context context) {
        RandomAccessFile fd;
        int class_type;
        String result = "32";
        try {
            String libPath;
            try {
                // The library path comes from the loader that loaded these classes, so its ELF
                // class reflects how this app's process was started.
                BaseDexClassLoader pathClassLoader = (BaseDexClassLoader) SdkLog.class.getClassLoader();
                libPath = pathClassLoader.findLibrary("c");
                if (libPath == null) {
                    return result;
                }
            } catch (RuntimeException ex) {
                Logger.error("get findLibrary error, try 32 bit!");
                return result;
            }
            File file = new File(libPath);
            fd = new RandomAccessFile(file, "r");
            // ELF header: EI_CLASS at offset 4 (1 = 32-bit, 2 = 64-bit)
            fd.seek(4);
            class_type = fd.read();
            fd.close();

            if (class_type == 0x02) {
                result = "64";
            } else if (class_type == 0x00 || class_type > 0x02) {
                throw new Exception("get process bit error");
            }
        } catch (Exception e) {
            Logger.error("get process error, try 32 bit!");
        }
        return result;
    }

    public static boolean isMainProcess(Context context) {
        try {
            // cmdline holds NUL-separated arguments, so the first line is the process name plus
            // trailing NULs.
            BufferedReader cmdlineReader = new BufferedReader(new FileReader("/proc/self/cmdline"));
            String processName = cmdlineReader.readLine();
            if (!processName.isEmpty()) {
                // trim() strips characters up to U+0020, which includes the trailing NULs.
                processName = processName.trim();
            }
            cmdlineReader.close();
            // An empty file makes readLine return null; the resulting exception is caught and
            // gives false. A secondary process such as "pkg:remote" never matches.
            return processName.equalsIgnoreCase(context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
