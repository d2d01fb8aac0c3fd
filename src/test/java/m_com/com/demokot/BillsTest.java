/*
 * Tests billing a table's pending KOTs that were saved through the booking screen. Each test
 * starts from the shared KOT of Paneer Tikka and Veg Soup on T1 and uses get to load its lines
 * into the Bills screen. The tests then check line amounts, totals, round-off and what a save
 * writes to the service's tables. A test changes the service's config before opening Bills when it
 * needs other charges.
 */
package m_com.com.demokot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Billing a table's pending KOTs that were saved through the booking screen. */
public class BillsTest extends AppTestBase {

    /**
     * Picks T1 with the blank split and fetches its lines, then waits until both the next
     * transaction id and the next pending id have arrived, because a save depends on them.
     */
    static void get(KOTBillsScreen bills) {
        BookingTest.pick(bills.sptable, "T1");
        BookingTest.pick(bills.spsplit, "");
        bills.Get.performClick();
        waitFor("next ids", () -> bills.transid.length() > 0 && bills.pendingid.length() > 0);
    }

    /**
     * Builds a fresh row view from the bills list and reads one column's text.
     */
    static String cell(KOTBillsScreen bills, int row, int column) {
        return BookingTest.row((ListView) bills.findViewById(R.id.listview1), row, column);
    }

    @Test
    public void pendingLinesWithDiscountTaxesServiceChargeAndRoundOff() {
        // Per the order's description, row9 is the 10% discount on 180, so 18.00. The two line
        // amounts 197.28 and 109.60 sum to 306.88, the bill rounds to 307.00, and the round-off is
        // 307 - 306.8856 = 0.1144.
        KOTBillsScreen bills = billsAfterKot();
        get(bills);
        assertEquals(2, bills.listview.getAdapter().getCount());
        assertEquals("Paneer Tikka", cell(bills, 0, R.id.row2));
        assertEquals("18.00", cell(bills, 0, R.id.row9));
        assertEquals("10.69", cell(bills, 0, R.id.row11));
        assertEquals("0.19", cell(bills, 0, R.id.row13));
        assertEquals("0.10", cell(bills, 0, R.id.row15));
        assertEquals("8.10", cell(bills, 0, R.id.row17));
        assertEquals("197.28", cell(bills, 0, R.id.row18));
        assertEquals("109.60", cell(bills, 1, R.id.row18));
        assertEquals("307.00", bills.TotalBill.getText().toString());
        assertEquals(0.1144, bills._summary.RoundOff, 1e-9);
    }

    @Test
    public void withoutServiceCharge() throws Exception {
        // With the service charge rate set to zero, the line amounts are 180.11 + 100.06 = 280.17,
        // which rounds to a total of 280.00.
        service.update("UPDATE config SET DefaultValue = '0' WHERE ColumnName = 'Service Charge Rate'");
        KOTBillsScreen bills = billsAfterKot();
        get(bills);
        assertEquals("180.11", cell(bills, 0, R.id.row18));
        assertEquals("100.06", cell(bills, 1, R.id.row18));
        assertEquals("280.00", bills.TotalBill.getText().toString());
    }

    @Test
    public void serviceChargeThatIsNotRowWise() throws Exception {
        // Turning off row-wise service charge gives the same line amount and total as a zero
        // service charge rate.
        service.update("UPDATE config SET DefaultValue = '0' WHERE ColumnName = 'Row Wise SC'");
        KOTBillsScreen bills = billsAfterKot();
        get(bills);
        assertEquals("180.11", cell(bills, 0, R.id.row18));
        assertEquals("280.00", bills.TotalBill.getText().toString());
    }

    @Test
    public void discountRateComplimentaryAndPax() throws Exception {
        KOTBillsScreen bills = billsAfterKot();
        get(bills);
        // A lone "." in the discount rate must still produce a total, here 329.00. A rate of 10
        // then puts 10% of the soup's 90 into row9, that is 9.00.
        bills.DiscRate.setText(".");
        assertEquals("329.00", bills.TotalBill.getText().toString());
        bills.DiscRate.setText("10");
        assertEquals("9.00", cell(bills, 1, R.id.row9));
        assertEquals("0.10", cell(bills, 1, R.id.row13));
        assertEquals("296.00", bills.TotalBill.getText().toString());
        // Complimentary zeroes the taxes and the total. Clearing it brings the 9.00 discount back,
        // and a second click sets it again before the save with 4 pax. The saved row therefore
        // reads flag 1, pax 4, bill value 0.
        bills.complimentary.performClick();
        assertTrue(bills.complimentary.isChecked());
        assertEquals("0.00", cell(bills, 1, R.id.row13));
        assertEquals("0.00", bills.TotalBill.getText().toString());
        bills.complimentary.performClick();
        assertEquals("9.00", cell(bills, 1, R.id.row9));
        bills.complimentary.performClick();
        bills.packs.setText("4");
        bills.Save.performClick();
        assertEquals("1 4 0", service.value("SELECT Complimentary || ' ' || Pax || ' ' || CAST(BillValue AS INT) FROM bills"));
    }

    @Test
    public void billSaveSettlesTheTableAndRecordsItsTotals() throws Exception {
        KOTBillsScreen bills = billsAfterKot();
        BookingTest.pick(bills.sptable, "T1");
        BookingTest.pick(bills.spsplit, "");
        // Save is clicked before the ids arrive, so the first attempt is refused. With the bills
        // table renamed, the service cannot store the bill and the second attempt is refused as
        // well.
        bills.Get.performClick();
        bills.Save.performClick();
        assertEquals("Transaction not saved", ShadowToast.getTextOfLatestToast());
        waitFor("next ids", () -> bills.transid.length() > 0 && bills.pendingid.length() > 0);
        service.update("ALTER TABLE bills RENAME TO bills_away");
        bills.Save.performClick();
        assertEquals("Transaction not saved", ShadowToast.getTextOfLatestToast());
        service.update("ALTER TABLE bills_away RENAME TO bills");
        bills.Save.performClick();
        assertEquals("Transaction Saved Successfully", ShadowToast.getTextOfLatestToast());
        // The saved net 306.8856 plus round-off 0.1144 gives the bill value 307. Every pending
        // line ends fully billed, so the reloaded screen offers no tables.
        assertEquals("307 306.8856 0.1144 18.0000 12.6000 16.6320 25.2000", service.value("SELECT CAST(BillValue AS INT) || ' ' || Net || ' ' || RoundOff"
                + " || ' ' || Disc || ' ' || VAT || ' ' || ServiceTax || ' ' || ServiceCharge FROM bills"));
        assertEquals("0", service.value("SELECT CAST(SUM(Qty - CancelQty - BilledQty) AS INT) FROM pending"));
        KOTBillsScreen reloaded = next(bills, KOTBillsScreen.class);
        Spinner tables = reloaded.sptable;
        assertEquals(null, tables.getAdapter());
        assertEquals("1", service.value("SELECT VN FROM vouchers WHERE Kind = 'BILL'"));
    }

    @Test
    public void billsMenu() {
        KOTBillsScreen bills = billsAfterKot();
        // The up arrow returns to booking, exit goes to login, and refresh restarts the Bills
        // screen.
        bills.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        next(bills, KOTBookingScreen.class);
        shadowOf(bills).clickMenuItem(R.id.exit_menu_item);
        next(bills, KOTLoginScreen.class);
        shadowOf(bills).clickMenuItem(R.id.refresh_menu_item);
        next(bills, KOTBillsScreen.class);
    }
}
