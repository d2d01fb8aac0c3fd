// Stand-in for the Epson ePOS2 printer SDK (a device): the error its printer calls throw.
package com.epson.epos2;

public class Epos2Exception extends Exception {
    public Epos2Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
