package com.galvator.boha.usbprinterlib.config;

import android.content.Context;

import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;

/**
 * The library's settings; no code reads one yet, so it holds none.
 */
public class Configuration implements IConfiguration {
    public static IConfiguration loadConfiguration(Context cx) {
        return new Configuration();
    }
}
