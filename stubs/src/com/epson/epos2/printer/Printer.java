// Stand-in for the Epson ePOS2 printer SDK (a device): a network receipt printer that buffers the
// added text and, on sendData, writes it as plain text to the "TCP:host[:port]" target (port 9100
// unless given). As a device does, it reports each finished job later, on the main thread, not from
// within sendData. Alignment, style, font and cut can't be shown in text and are only accepted.
package com.epson.epos2.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.epson.epos2.Epos2Exception;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Printer {
    public static final int FALSE = 0;
    public static final int TRUE = 1;
    StringBuilder buffer = new StringBuilder();
    ReceiveListener listener;
    Socket socket;

    public Printer(int series, int lang, Context context) {
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        this.listener = listener;
    }

    public void addText(String text) {
        buffer.append(text);
    }

    public void addFeedLine(int lines) {
        for (int i = 0; i < lines; i++)
            buffer.append('\n');
    }

    public void addTextAlign(int align) {
    }

    public void addTextStyle(int reverse, int underline, int bold, int color) {
    }

    public void addTextFont(int font) {
    }

    public void addCut(int type) {
        buffer.append('\n');
    }

    public void clearCommandBuffer() {
        buffer.setLength(0);
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        String address = target.substring(target.indexOf(':') + 1);
        int colon = address.lastIndexOf(':');
        try {
            socket = new Socket();
            socket.connect(colon < 0 ? new InetSocketAddress(address, 9100)
                    : new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 10000);
        } catch (IOException | RuntimeException e) {
            throw new Epos2Exception("connect " + target, e);
        }
    }

    public void beginTransaction() throws Epos2Exception {
    }

    public void endTransaction() throws Epos2Exception {
    }

    public PrinterStatusInfo getStatus() {
        int connected = socket != null && socket.isConnected() && !socket.isClosed() ? TRUE : FALSE;
        return new PrinterStatusInfo(connected, connected);
    }

    public void sendData(int timeout) throws Epos2Exception {
        try {
            socket.getOutputStream().write(buffer.toString().getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
        } catch (IOException | RuntimeException e) {
            throw new Epos2Exception("sendData", e);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null)
                listener.onPtrReceive(this, 0, getStatus(), "");
        });
    }

    public void disconnect() throws Epos2Exception {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            throw new Epos2Exception("disconnect", e);
        }
    }
}
