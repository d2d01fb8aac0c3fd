// Stand-in for the Epson ePOS2 printer SDK (a device): connection and online state.
package com.epson.epos2.printer;

public class PrinterStatusInfo {
    int connection, online;

    PrinterStatusInfo(int connection, int online) {
        this.connection = connection;
        this.online = online;
    }

    public int getConnection() {
        return connection;
    }

    public int getOnline() {
        return online;
    }

    @Override
    public String toString() {
        return "Printer connection " + connection + ", online " + online;
    }
}
