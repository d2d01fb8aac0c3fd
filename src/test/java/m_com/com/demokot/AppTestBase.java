package m_com.com.demokot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

import m_com.com.demokot.CustomControls.CustomButton;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotservice.BackOfficeService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the service stand-in on a free loopback port and drives the app's screens as a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackOfficeService service;

    @Before
    public void startService() throws Exception {
        service = BackOfficeService.start(0);
        service.update("UPDATE prints SET Val = '0' WHERE Name = 'PrinterType'");
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** Runs the main looper until the condition holds, while the app's background tasks finish. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the screen that the given one starts next, and brings it up. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
                    started[0] = i;
            return started[0] != null;
        });
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Signs in on a fresh launch and waits for the booking screen's tables. */
    protected KOTBookingScreen login(String user, String password) {
        KOTLoginScreen login = launchToLogin();
        login.etuser.setText(user);
        login.etpwd.setText(password);
        login.btnlogin.performClick();
        KOTBookingScreen booking = next(login, KOTBookingScreen.class);
        waitFor("tables", () -> cell(booking, "T1") != null);
        return booking;
    }

    protected static CustomButton cell(KOTBookingScreen booking, String text) {
        if (booking.grid == null)
            return null;
        for (int i = 0; i < booking.grid.getAdapter().getCount(); i++) {
            CustomButton b = (CustomButton) booking.grid.getAdapter().getItem(i);
            if (b.getText().toString().equals(text))
                return b;
        }
        return null;
    }

    /** Waits for a grid cell and clicks it, as a user taps a table, group, product or unit. */
    protected static void tap(KOTBookingScreen booking, String text) {
        waitFor("cell " + text, () -> cell(booking, text) != null);
        cell(booking, text).performClick();
    }

    /** Waits until the KOT list shows the given number of lines. */
    protected static void waitForLines(KOTBookingScreen booking, int lines) {
        waitFor(lines + " KOT lines", () -> booking.list.getAdapter() != null && booking.list.getAdapter().getCount() == lines);
    }

    protected static List<EditText> editTexts(View view) {
        List<EditText> found = new ArrayList<>();
        if (view instanceof EditText)
            found.add((EditText) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(editTexts(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** First launch: grants storage, answers the address prompt, and comes back to the login screen. */
    protected KOTLoginScreen launchToLogin() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0, 0});
        AlertDialog prompt = latestDialog();
        List<EditText> fields = editTexts(prompt.findViewById(android.R.id.content));
        fields.get(0).setText("127.0.0.1");
        fields.get(1).setText(String.valueOf(service.port()));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SplashScreen again = next(splash, SplashScreen.class);
        KOTLoginScreen login = next(again, KOTLoginScreen.class);
        waitFor("sections", () -> login.spsection.getAdapter() != null);
        return login;
    }

    /** Signs in, saves a KOT of Paneer Tikka (180, 10% discount) and Veg Soup (90) on T1, opens Bills. */
    protected KOTBillsScreen billsAfterKot() {
        KOTBookingScreen booking = login("admin", "admin123");
        orderPaneerAndSoupOnT1(booking);
        saveKot(booking);
        waitFor("bills button", () -> booking.bills.getVisibility() == View.VISIBLE);
        booking.bills.performClick();
        KOTBillsScreen bills = next(booking, KOTBillsScreen.class);
        waitFor("configuration", () -> bills.complimentary.getVisibility() == View.VISIBLE);
        return bills;
    }

    protected static void orderPaneerAndSoupOnT1(KOTBookingScreen booking) {
        tap(booking, "T1");
        tap(booking, "Starters");
        tap(booking, "Paneer Tikka");
        waitForLines(booking, 1);
        tap(booking, "Veg Soup");
        waitForLines(booking, 2);
    }

    /** Saves the KOT and waits for the refreshed tables. */
    protected static void saveKot(KOTBookingScreen booking) {
        booking.save.performClick();
        waitFor("KOT saved", () -> "Transaction Saved Successfully".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("tables", () -> cell(booking, "T1") != null);
    }

    /** Orders Tea twice (grouped into one line) and Coffee on T1, and saves the KOT. */
    protected static void orderTeaTwiceAndCoffee(KOTBookingScreen booking) {
        addTeaTwiceAndCoffee(booking);
        saveKot(booking);
    }

    /** Adds Tea twice (one line of 2 x 20) and Coffee (30) to T1's KOT list. */
    protected static void addTeaTwiceAndCoffee(KOTBookingScreen booking) {
        tap(booking, "T1");
        tap(booking, "Beverages");
        tap(booking, "Hot Drinks");
        tap(booking, "Tea");
        waitForLines(booking, 1);
        tap(booking, "Tea");
        waitFor("tea twice", () -> BookingTest.row(booking.list, 0, R.id.row2).equals("2.0"));
        assertEquals(1, booking.list.getAdapter().getCount());
        tap(booking, "Coffee");
        waitForLines(booking, 2);
    }
}
