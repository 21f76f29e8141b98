package stubs;

/**
 * Reads back the state of the native Orbit SDK stand-ins (stubs/native/OrbitSDK*.c): the values
 * that initOrbit got from the getters, one "name=value" a line, and the last background state
 * (-1 before any) with the number of changes. The libraries are loaded by OrbitSDKAndroidSupport.
 */
public final class Orbit {
    private Orbit() {
    }

    public static native String state();
}
