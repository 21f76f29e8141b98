/*
 * Calls public static methods by class and method name through reflection, turning every failure
 * into a printed stack trace and a null result.
 */
package app.sdkutil;

import java.lang.reflect.Method;

public abstract class ReflectUtils {

    /**
     * Calls a public static method by name. Returns its result, or null when the class or the
     * method is missing or the call throws.
     */
    public static Object invokeStatic(String className, String methodName, Class<?>[] paramTypes, Object[] args) {
        // getMethod finds only public methods; invoke with a null target works only for a static
        // one, otherwise it throws and null comes back.
        try {
            Method method = Class.forName(className).getMethod(methodName, paramTypes);
            return method.invoke(null, args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
