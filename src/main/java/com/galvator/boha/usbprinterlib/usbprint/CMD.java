package com.galvator.boha.usbprinterlib.usbprint;

/**
 * The protocol's byte sequences, shared by the station's clients, the station and the printer.
 */
public class CMD {
    /** Status query; the reply starts with CmdStatusACK. */
    public static final byte[] CmdStatus = {0x1B, 0x14};
    public static final byte[] CmdStatusACK = {0x06, 20};
    /** Firmware-id query; the reply is 06 22, 40 + length, then the id. */
    public static final byte[] CmdGetFWID = {0x1B, 0x22};
    /**
     * Print header: CmdPrint, CmdRepeat, copy count (2 bytes, big-endian), the byte 5, PRID + 100;
     * 13 bytes in all, then the data.
     */
    public static final byte[] CmdPrint = {0x1B, 0x50, 0x52, 0x49, 0x4E, 0x54};
    public static final byte[] CmdRepeat = {0x1B, 0x43, 0x4E};
    /** Reply when a received file is no print job. */
    public static final byte[] AckNoPrinter = {0x15, 0};
}
