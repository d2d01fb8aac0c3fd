// Stand-in for the Analogics Bluetooth thermal printer SDK (a device): sends the text to the
// Bluetooth printer at the given address over a serial-port-profile socket.
package com.analogics.thermalprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AnalogicsThermalPrinter {
    static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public void Call_PrintertoPrint(String address, String data) throws IOException {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(SPP);
        try {
            socket.connect();
            socket.getOutputStream().write(data.getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
        } finally {
            socket.close();
        }
    }
}
