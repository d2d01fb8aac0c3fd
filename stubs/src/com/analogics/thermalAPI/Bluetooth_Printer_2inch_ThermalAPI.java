// Stand-in for the Analogics 2-inch Bluetooth thermal printer SDK (a device): its helpers return
// the text to send; a font can't be shown in plain text, so each font line is the text itself.
package com.analogics.thermalAPI;

public class Bluetooth_Printer_2inch_ThermalAPI {

    public void Reset() {
    }

    public String font_Courier_19(String text) {
        return text + "\n";
    }

    public String font_Courier_24(String text) {
        return text + "\n";
    }

    public String font_Courier_29(String text) {
        return text + "\n";
    }

    public String line_Feed() {
        return "\n";
    }

    public String vertical_Tab() {
        return "\u000b";
    }
}
