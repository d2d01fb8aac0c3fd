// Stand-in for the Epson ePOS2 printer SDK (a device): told when a send has finished.
package com.epson.epos2.printer;

public interface ReceiveListener {
    void onPtrReceive(Printer printer, int code, PrinterStatusInfo status, String printJobId);
}
