/*
 * A client's print job; callers can set only its copy count.
 */
package com.galvator.boha.usbprinterlib.interfaces;

public interface IPrintJob {
    void setCopyNumber(int copyNumber);
}
