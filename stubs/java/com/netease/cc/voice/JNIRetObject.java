package com.netease.cc.voice;

/**
 * Stand-in for the CC voice engine's reply object (outside code): a return code and a JSON text.
 */
public class JNIRetObject {
    public int retVal;
    public String result = "";
}
