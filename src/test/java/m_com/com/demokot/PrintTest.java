/*
 * Checks what the KOT and bill receipts send to a printer, for the two printer types the service's
 * prints table selects. Type 1 takes a host:port address and is reached through a loopback socket.
 * Type 2 takes a Bluetooth address, and Robolectric's shadow socket exposes what is written to it.
 * Each helper first writes the address and type into the service, then starts a thread that
 * collects the bytes. The tests poll the collected text until a closing line appears, then assert
 * on the whole text.
 */
package m_com.com.demokot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The bill receipt and the KOT print on the printer that the service's settings name. */
public class PrintTest extends AppTestBase {
    /**
     * Set only by epsonPrinter; closePrinter checks it for null because the Bluetooth tests never
     * open it.
     */
    ServerSocket printer;
    /**
     * A StringBuffer, because the accept thread appends to it while the test thread reads it in
     * waitFor.
     */
    final StringBuffer printed = new StringBuffer();

    /** A loopback TCP listener standing for the network printer; it keeps what each connection sends. */
    void epsonPrinter() throws Exception {
        printer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        service.update("UPDATE prints SET Val = ? WHERE Name = 'PrinterAddress'", "127.0.0.1:" + printer.getLocalPort());
        service.update("UPDATE prints SET Val = '1' WHERE Name = 'PrinterType'");
        new Thread(() -> {
            try {
                // Loops until closePrinter closes the socket, which makes accept throw and ends
                // the thread through the empty catch. readAllBytes returns only when the app
                // closes a connection, so each append holds one whole connection's output.
                while (true)
                    try (Socket s = printer.accept()) {
                        printed.append(new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                    }
            } catch (Exception closed) {
            }
        }).start();
    }

    @After
    public void closePrinter() throws Exception {
        if (printer != null)
            printer.close();
    }

    void waitForPrint(String text) {
        waitFor("print of " + text, () -> printed.toString().contains(text));
    }

    /** A Bluetooth printer at the address that the service's settings name; it keeps what the app sends it. */
    ByteArrayOutputStream bluetoothPrinter() throws Exception {
        String address = "00:11:22:33:AA:BB";
        service.update("UPDATE prints SET Val = ? WHERE Name = 'PrinterAddress'", address);
        service.update("UPDATE prints SET Val = '2' WHERE Name = 'PrinterType'");
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The shadow gives what is written to this socket's output as an InputStream, which the
        // thread below reads byte by byte.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        new Thread(() -> {
            try {
                // read returns -1 at end of stream, which ends the loop; an exception also ends
                // the thread silently.
                for (int b; (b = sink.read()) >= 0; )
                    received.write(b);
            } catch (Exception closed) {
            }
        }).start();
        return received;
    }

    @Test
    public void kotPrintsEveryCopyOnTheNetworkPrinterAfterASave() throws Exception {
        epsonPrinter();
        // Two KOT copies, checked below by counting the company heading and the total line, each
        // exactly twice.
        service.update("UPDATE prints SET Val = '2' WHERE Name = 'NoofPrintsforKOT'");
        KOTBookingScreen booking = login("admin", "admin123");
        orderTeaTwiceAndCoffee(booking);
        waitForPrint("Total Items:");
        String kot = printed.toString();
        assertTrue(kot, kot.contains("TableNo:T1") && kot.contains("Rec:KOT 1") && kot.contains("Fusion Kitchen"));
        assertTrue(kot, kot.contains("   Tea") && kot.contains("   Coffee") && kot.contains("Total Items:                        3.0"));
        // A split limit of -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences even when the text ends with the searched string. For example, two
        // occurrences give three pieces.
        assertEquals(kot, 2, kot.split("Fusion Kitchen", -1).length - 1);
        assertEquals(kot, 2, kot.split("Total Items:                        3.0", -1).length - 1);
        assertFalse(ShadowToast.showedToast("Print unsucessfull 4"));
    }

    @Test
    public void kotPrintsLineAmountsOnBluetooth() throws Exception {
        ByteArrayOutputStream received = bluetoothPrinter();
        KOTBookingScreen booking = login("admin", "admin123");
        // Saves only after SplashScreen.printerType shows the Bluetooth type 2.
        waitFor("print settings", () -> SplashScreen.printerType == 2);
        addTeaTwiceAndCoffee(booking);
        booking.save.performClick();
        waitFor("bluetooth KOT", () -> received.toString().contains("Thank You"));
        String kot = received.toString();
        // The Tea line reads as quantity 2 at rate 20.0, giving 40.0.
        assertTrue(kot, kot.contains("Tea\n            2  20.0    40.0\n") && kot.contains("Total                  70.0\n"));
    }

    @Test
    public void billReceiptPrintsOnTheNetworkPrinter() throws Exception {
        epsonPrinter();
        KOTBillsScreen bills = billsAfterKot();
        BillsTest.get(bills);
        bills.packs.setText("2");
        bills.Save.performClick();
        waitForPrint("Thank you visit Again");
        // Starting at the TIN line leaves out any earlier output on the same printer.
        String receipt = printed.substring(printed.indexOf("TIN No:"));
        assertTrue(receipt, receipt.contains("Bill No:1") && receipt.contains("TableNo:T1") && receipt.contains("Pax:2"));
        assertTrue(receipt, receipt.contains("Paneer Tikka") && receipt.contains("Veg Soup") && receipt.contains("Total:                 2.0              270.0"));
        // Grand Total exceeds the 270.0 item total by 37.00.
        assertTrue(receipt, receipt.contains("Grand Total                            307.00"));
        // After the save, another bills screen must open.
        next(bills, KOTBillsScreen.class);
    }

    @Test
    public void billReceiptPrintsOnBluetoothAfterALaunchWithPermissionHeld() throws Exception {
        KOTBillsScreen bills = billsAfterKot();
        // The printer is configured after billsAfterKot. The wait below relies on the SplashScreen
        // launch that follows to bring printerType to 2.
        ByteArrayOutputStream received = bluetoothPrinter();
        Robolectric.buildActivity(SplashScreen.class).setup();
        waitFor("print settings", () -> SplashScreen.printerType == 2);
        BillsTest.get(bills);
        bills.Save.performClick();
        waitFor("bluetooth receipt", () -> received.toString().contains("Thank You visit Again"));
        String receipt = received.toString();
        assertTrue(receipt, receipt.contains("Paneer Tikka") && receipt.contains("Grand Total          307.00"));
        // The bill number comes from the VN the service stored for the BILL voucher, and the
        // receipt must show it on the date's line.
        String billNo = service.value("SELECT VN FROM vouchers WHERE Kind = 'BILL'");
        assertTrue(receipt, receipt.contains("\n" + bills.date + "       " + billNo + "\n"));
        // The latest toast is only the failure message; the check itself is that the bills screen
        // is finishing.
        assertTrue(ShadowToast.getTextOfLatestToast(), bills.isFinishing());
    }
}
