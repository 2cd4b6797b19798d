package com.galvator.boha.usbprinterlib.usbprint;

/**
 * Status of a printer port as the port reports it; returnCode is 0 on success.
 */
public class PortStatus {
    public int status;
    public int returnCode;
    public String stringValue;
}
