/*
 * Marker type for the library's settings; it declares no methods.
 */
package com.galvator.boha.usbprinterlib.interfaces_private;

public interface IConfiguration {
}
