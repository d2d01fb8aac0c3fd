package m_com.com.demokot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import m_com.com.demokot.Adapters.CustomCancellationAdapter;
import m_com.com.demokot.Helpers.GetPreviousKOTData;
import m_com.com.demokot.Model.KotCancellationData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The booking screen: tables, products, KOT lines, save, ordered products and cancellation, run against the service stand-in. */
public class BookingTest extends AppTestBase {

    /**
     * Asks the adapter for a new view with no recycled view, so the text reflects the adapter's
     * current data rather than whatever is on screen.
     */
    static String row(ListView list, int position, int column) {
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(column)).getText().toString();
    }

    /**
     * Selects an item by its displayed text and fails if the spinner does not offer it.
     */
    static void pick(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
                // Idles the main looper once so that the selection settles.
                waitFor("selection " + item, () -> true);
                // Calls the listener directly because setSelection fires no callback when the
                // position is already selected. This applies, for example, to the first item.
                spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
                return;
            }
        throw new AssertionError(item + " not offered");
    }

    /**
     * Back steps up from Hot Drinks to the Beverages level so that Cold Drinks can be tapped.
     * Choosing the Lime Soda Jug unit adds a line at 150.0 and shows Lime Soda's siblings again.
     * The total is the Tea's 20 plus 150, that is 170.0.
     */
    @Test
    public void groupsChildrenUnitsAndRates() {
        KOTBookingScreen booking = login("admin", "admin123");
        tap(booking, "T1");
        tap(booking, "Beverages");
        tap(booking, "Hot Drinks");
        tap(booking, "Tea");
        waitForLines(booking, 1);
        booking.onBackPressed();
        tap(booking, "Cold Drinks");
        tap(booking, "Lime Soda");
        tap(booking, "Lime Soda Jug");
        waitForLines(booking, 2);
        waitFor("siblings after a unit", () -> cell(booking, "Lime Soda") != null);
        assertEquals("Lime Soda", row(booking.list, 1, R.id.row1));
        assertEquals("150.0", row(booking.list, 1, R.id.row3));
        assertEquals("170.0", booking.totalbill.getText().toString());
    }

    @Test
    public void productByCode() {
        KOTBookingScreen booking = login("admin", "admin123");
        tap(booking, "T1");
        booking.get.performClick();
        assertEquals("Please enter valid code", ShadowToast.getTextOfLatestToast());
        booking.productcode.setText("C01");
        booking.get.performClick();
        waitForLines(booking, 1);
        assertEquals("Coffee", row(booking.list, 0, R.id.row1));
        assertEquals("30.0", booking.totalbill.getText().toString());
    }

    @Test
    public void searchAddsThePickedProduct() {
        KOTBookingScreen booking = login("admin", "admin123");
        tap(booking, "T1");
        booking.search.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.searchitem)).setText("so");
        dialog.findViewById(R.id.btnsearch).performClick();
        ListView found = dialog.findViewById(R.id.searchlistview);
        assertEquals(2, found.getAdapter().getCount());
        assertEquals("Lime Soda", row(found, 0, R.id.row1));
        found.performItemClick(null, 1, 1);
        waitForLines(booking, 1);
        assertEquals("Veg Soup", row(booking.list, 0, R.id.row1));
        assertEquals("90.0", row(booking.list, 0, R.id.row3));
    }

    @Test
    public void editLineQuantityAndNarration() throws Exception {
        KOTBookingScreen booking = login("admin", "admin123");
        addTeaTwiceAndCoffee(booking);
        booking.list.performItemClick(null, 1, 1);
        AlertDialog edit = latestDialog();
        ((EditText) edit.findViewById(R.id.productqty)).setText("3");
        ((EditText) edit.findViewById(R.id.narration)).setText("strong");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("edited line", () -> row(booking.list, 1, R.id.row2).equals("3.0"));
        assertEquals("130.0", booking.totalbill.getText().toString());
        tap(booking, "Tea");
        waitFor("third tea", () -> row(booking.list, 0, R.id.row2).equals("3.0"));
        assertEquals("3.0", row(booking.list, 1, R.id.row2));
        booking.productcode.setText("C01");
        booking.get.performClick();
        waitForLines(booking, 3);
        saveKot(booking);
        assertEquals("3 ,3 strong,1 ", service.value("SELECT LISTAGG(CAST(Qty AS INT) || ' ' || Narration, ',')"
                + " WITHIN GROUP (ORDER BY PendingId) FROM pending"));
    }

    /**
     * Fakes a context-menu click titled Delete on position 1, the Coffee line. Only Tea at 40.00
     * remains. The total here is shown with a "Total:" prefix.
     */
    @Test
    public void deleteLine() {
        KOTBookingScreen booking = login("admin", "admin123");
        addTeaTwiceAndCoffee(booking);
        RoboMenuItem delete = new RoboMenuItem(R.id.listview1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 1, 1);
            }
        };
        delete.setTitle("Delete");
        booking.onContextItemSelected(delete);
        waitForLines(booking, 1);
        assertEquals("Tea", row(booking.list, 0, R.id.row1));
        assertEquals("40.00", row(booking.list, 0, R.id.row4));
        assertEquals("Total:40.0", booking.totalbill.getText().toString());
    }

    @Test
    public void customerNameAndMobileGoWithTheKot() throws Exception {
        KOTBookingScreen booking = login("admin", "admin123");
        tap(booking, "T2");
        booking.account.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etcustomername)).setText("Ravi & Co");
        ((EditText) dialog.findViewById(R.id.etcustomermobile)).setText("9876543210");
        dialog.findViewById(R.id.btncustomer).performClick();
        tap(booking, "Starters");
        tap(booking, "Veg Soup");
        waitForLines(booking, 1);
        saveKot(booking);
        assertEquals("Ravi & Co 9876543210", service.value("SELECT RefBillNo || ' ' || LRNo FROM vouchers WHERE Kind = 'KOT'"));
    }

    @Test
    public void splitDialog() {
        KOTBookingScreen booking = login("admin", "admin123");
        booking.split.performClick();
        AlertDialog dialog = latestDialog();
        pick((Spinner) dialog.findViewById(R.id.sptable), "T2");
        pick((Spinner) dialog.findViewById(R.id.spsplit), "B");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("groups", () -> cell(booking, "Starters") != null);
        assertEquals("T2B", booking.tablename.getText().toString());
        tap(booking, "Starters");
        tap(booking, "Veg Soup");
        waitForLines(booking, 1);
        saveKot(booking);
        waitFor("table T2 split B", () -> cell(booking, "T2B") != null);

        // For TMP, a split number of 3 is refused because it must be greater than 4. A value of 5
        // names the table TMP5 and sets splitid to "5".
        booking.split.performClick();
        AlertDialog temporary = latestDialog();
        pick((Spinner) temporary.findViewById(R.id.sptable), "TMP");
        EditText number = temporary.findViewById(R.id.multisplit);
        number.setText("3");
        temporary.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("toast", () -> "Please enter value greater than 4".equals(ShadowToast.getTextOfLatestToast()));
        number.setText("5");
        temporary.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("temporary split", () -> booking.tablename.getText().toString().equals("TMP5"));
        assertEquals("5", booking.splitid);
    }

    @Test
    public void kotSaveLeavesLinesPendingOnTheTable() throws Exception {
        KOTBookingScreen booking = login("admin", "admin123");
        orderPaneerAndSoupOnT1(booking);
        saveKot(booking);
        waitFor("table T1 taken", () -> cell(booking, "T1") != null && "1".equals(cell(booking, "T1").data.Status));
        assertEquals("2 270", service.value("SELECT COUNT(*) || ' ' || CAST(SUM(Qty * Rate) AS INT) FROM pending WHERE TableNoId = 11 AND SplitId = 0"));
        assertEquals("100110000001", service.value("SELECT TransId FROM vouchers"));
        assertEquals("100110000002", service.value("SELECT MAX(PendingId) FROM pending"));
    }

    @Test
    public void saveIsRefusedWhileAnIdRequestFails() throws Exception {
        KOTBookingScreen booking = login("admin", "admin123");
        addTeaTwiceAndCoffee(booking);
        service.update("ALTER TABLE bills RENAME TO bills_away");
        booking.save.performClick();
        waitFor("pending id refused", () -> "Transaction not saved".equals(ShadowToast.getTextOfLatestToast()));
        service.update("ALTER TABLE bills_away RENAME TO bills");
        service.update("ALTER TABLE vouchers RENAME TO vouchers_away");
        // Clears the earlier toast so that the second wait cannot pass on the first refusal.
        ShadowToast.reset();
        booking.save.performClick();
        waitFor("trans id refused", () -> "Transaction not saved".equals(ShadowToast.getTextOfLatestToast()));
        service.update("ALTER TABLE vouchers_away RENAME TO vouchers");
        // Nothing reached pending, so the final save is the first one that succeeds.
        assertEquals("0", service.value("SELECT COUNT(*) FROM pending"));
        saveKot(booking);
    }

    @Test
    public void orderedProductsOfATable() {
        KOTBookingScreen booking = login("admin", "admin123");
        orderTeaTwiceAndCoffee(booking);
        booking.order.performClick();
        AlertDialog dialog = latestDialog();
        pick((Spinner) dialog.findViewById(R.id.dialogtables), "T1");
        pick((Spinner) dialog.findViewById(R.id.dialogsplit), " ");
        dialog.findViewById(R.id.dialogget).performClick();
        ListView ordered = dialog.findViewById(R.id.dialoglistview);
        assertEquals(2, ordered.getAdapter().getCount());
        assertEquals("Tea", row(ordered, 0, R.id.row1));
        assertEquals("2.0", row(ordered, 0, R.id.row2));
        assertEquals("40.00", row(ordered, 0, R.id.row3));
    }

    /** Cancels a quantity of the first pending line of T1 through the cancellation dialog. */
    void cancel(KOTBookingScreen booking, String quantity) {
        // Opens the cancellation dialog, loads T1's lines, edits the quantity of the first one,
        // and confirms the outer dialog only after a transaction id has arrived.
        booking.cancel.performClick();
        AlertDialog dialog = latestDialog();
        pick((Spinner) dialog.findViewById(R.id.canceltables), "T1");
        pick((Spinner) dialog.findViewById(R.id.cancelsplit), " ");
        dialog.findViewById(R.id.cancelget).performClick();
        ListView lines = dialog.findViewById(R.id.cancellistview);
        lines.performItemClick(null, 0, 0);
        AlertDialog edit = latestDialog();
        ((EditText) edit.findViewById(R.id.editcanqty)).setText(quantity);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("transaction id", () -> booking.transid.length() > 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void cancellationTakesTheQuantityOffThePendingLine() throws Exception {
        KOTBookingScreen booking = login("admin", "admin123");
        orderTeaTwiceAndCoffee(booking);
        cancel(booking, "1");
        waitFor("saved", () -> "Transaction saved successfullly".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", service.value("SELECT CAST(Qty - CancelQty AS INT) FROM pending WHERE ProductId = 201"));

        cancel(booking, "5");
        assertEquals("Cancel qty would not greater than ordered qty", ShadowToast.getTextOfLatestToast());
        assertEquals("1", service.value("SELECT CAST(Qty - CancelQty AS INT) FROM pending WHERE ProductId = 201"));
    }

    @Test
    public void refusedCancellationIsReported() throws Exception {
        KOTBookingScreen booking = login("admin", "admin123");
        orderTeaTwiceAndCoffee(booking);
        cancel(booking, "1");
        service.update("UPDATE pending SET BilledQty = Qty");
        waitFor("refusal", () -> "Transaction not saved".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cancelButtonCancelsOnlyAnUntakenRow() throws Exception {
        List<KotCancellationData> lines = new GetPreviousKOTData().parseKOTDetails(HelpersTest.parser("<D>"
                + "<PendingData ProductId='201' ProductName='Tea' Qty='2' Rate='20' CancelQty='0' PendingId='1' Narration='' RNo='1' />"
                + "<PendingData ProductId='201' ProductName='Tea' Qty='1' Rate='20' CancelQty='0' PendingId='2' Narration='Taken' RNo='2' /></D>"));
        CustomCancellationAdapter adapter = new CustomCancellationAdapter(RuntimeEnvironment.getApplication(), lines);
        adapter.getView(0, null, null).findViewById(R.id.row4).performClick();
        assertEquals(2.0, lines.get(0).CancelQty, 0);
        assertNull(ShadowToast.getTextOfLatestToast());
        adapter.getView(1, null, null).findViewById(R.id.row4).performClick();
        assertEquals(0.0, lines.get(1).CancelQty, 0);
        assertEquals("Taken up products cannot be cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachCancellationSendsOnlyItsOwnLines() throws Exception {
        KOTBookingScreen booking = login("admin", "admin123");
        orderTeaTwiceAndCoffee(booking);
        cancel(booking, "1");
        waitFor("first", () -> "1".equals(serviceValue("SELECT COUNT(*) FROM vouchers WHERE Kind = 'CANCEL'")));
        ShadowToast.reset();
        cancel(booking, "1");
        waitFor("second", () -> "2".equals(serviceValue("SELECT COUNT(*) FROM vouchers WHERE Kind = 'CANCEL'")));
        assertEquals("2", service.value("SELECT COUNT(*) FROM voucher_lines l JOIN vouchers v ON v.TransId = l.TransId WHERE v.Kind = 'CANCEL'"));
        assertEquals("0", service.value("SELECT CAST(Qty - CancelQty AS INT) FROM pending WHERE ProductId = 201"));
    }

    /**
     * Rethrows the checked exception unchecked so that the query can be used inside a waitFor
     * lambda.
     */
    String serviceValue(String sql) {
        try {
            return service.value(sql);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void optionsMenuAndUpArrow() {
        KOTBookingScreen booking = login("admin", "admin123");
        tap(booking, "T1");
        assertEquals("T1", booking.tablename.getText().toString());
        shadowOf(booking).clickMenuItem(R.id.refresh_menu_item);
        assertEquals("", booking.tablename.getText().toString());
        shadowOf(booking).clickMenuItem(R.id.exit_menu_item);
        next(booking, KOTLoginScreen.class);
        booking.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AlertDialog logout = latestDialog();
        assertEquals("Are You Want to Logout?", shadowOf(logout).getTitle().toString());
        logout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(booking, KOTLoginScreen.class);
    }

    @Test
    public void repeatedProductIsGroupedAndSplitLettersMapToIds() {
        KOTBookingScreen booking = login("admin", "admin123");
        orderTeaTwiceAndCoffee(booking);
        booking.order.performClick();
        Spinner split = latestDialog().findViewById(R.id.dialogsplit);
        String[] ids = {"0", "1", "2", "3", "4"};
        for (int i = 0; i < ids.length; i++) {
            pick(split, split.getItemAtPosition(i).toString());
            assertEquals(ids[i], booking.dialogsplitid);
        }
    }

    @Test
    public void laterSavesTakeTheNextTransAndPendingIds() throws Exception {
        KOTBookingScreen booking = login("admin", "admin123");
        orderTeaTwiceAndCoffee(booking);
        tap(booking, "T2");
        tap(booking, "Starters");
        tap(booking, "Veg Soup");
        waitForLines(booking, 1);
        saveKot(booking);
        assertEquals("100110000001 100110000002", service.value("SELECT LISTAGG(TransId, ' ') WITHIN GROUP (ORDER BY TransId) FROM vouchers"));
        assertEquals("100110000003", service.value("SELECT PendingId FROM pending WHERE TableNoId = 12"));
    }
}
