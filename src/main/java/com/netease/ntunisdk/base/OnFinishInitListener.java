/*
 * A single callback that carries the init result code.
 */
package com.netease.ntunisdk.base;

/**
 * Told once a channel plug-in has finished its init; 0 means success.
 */
public interface OnFinishInitListener {
    void finishInit(int code);
}
