/*
 * Signs in through the login screen against the back-office service and checks the session values
 * stored in the fusil preferences. It then checks three refusals: a wrong password, a device id
 * without a licence, and no active network. Last, it uses the server settings dialog to point the
 * app at a second service, whose renamed section then shows on the login screen.
 */
package m_com.com.demokot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import kotservice.BackOfficeService;
import myapplication.com.m_fusilsolutions.com.ipportlib.IpConstants;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The service address change and the sign-in, with the refusals the login checks. */
public class LoginTest extends AppTestBase {

    /**
     * Searches the view tree depth first for the first Button whose text matches exactly. It
     * returns null when none matches, so a caller that clicks the result would get a
     * NullPointerException.
     */
    static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void signInStoresTheAnswersAndOpensBooking() {
        KOTBookingScreen booking = login("waiter", "waiter1");
        SharedPreferences sp = booking.getSharedPreferences("fusil", 0);
        assertEquals("2", sp.getString("UserId", ""));
        assertEquals("2", sp.getString("UserCodeId", ""));
        assertEquals("1", sp.getString("SectionId", ""));
        assertEquals("Fusion Kitchen", sp.getString("CompanyName", ""));
        // The bills button must be hidden for this user both after sign-in and after the refresh
        // menu item is used.
        assertEquals(View.GONE, booking.bills.getVisibility());
        shadowOf(booking).clickMenuItem(R.id.refresh_menu_item);
        assertEquals(View.GONE, booking.bills.getVisibility());
    }

    @Test
    public void wrongPasswordImeiWithoutLicenceAndNoNetworkAreRefused() {
        KOTLoginScreen login = launchToLogin();
        login.etuser.setText("admin");
        login.etpwd.setText("wrong");
        login.btnlogin.performClick();
        waitFor("refusal", () -> "Please enter valid Credentials".equals(ShadowToast.getTextOfLatestToast()));

        // With the right password, the device id set next is what gets refused as unlicensed.
        login.etpwd.setText("admin123");
        shadowOf((TelephonyManager) login.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        login.btnlogin.performClick();
        assertEquals("InValid Lincense Or License DeActivated", ShadowToast.getTextOfLatestToast());

        // With no active network, the next click must open NoInternetConnection, and its intent
        // must carry islogin true.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login.btnlogin.performClick();
        NoInternetConnection screen = next(login, NoInternetConnection.class);
        assertTrue(screen.getIntent().getBooleanExtra("islogin", false));
    }

    @Test
    public void serviceAddressChangeFromTheLoginScreen() throws Exception {
        // This second service has its own store on a free port. Renaming MstId 2 there is what
        // tells its section list apart from the first service's.
        BackOfficeService other = BackOfficeService.start(0);
        try {
            other.update("UPDATE mst SET Name = 'Garden' WHERE MstId = 2");
            KOTLoginScreen login = launchToLogin();
            button(login.getWindow().getDecorView(), "Server Settings").performClick();
            AlertDialog prompt = latestDialog();
            List<EditText> fields = editTexts(prompt.findViewById(android.R.id.content));
            // Field index 1 of the dialog is the port, which starts at the running service's port.
            assertEquals(String.valueOf(service.port()), fields.get(1).getText().toString());
            fields.get(1).setText(String.valueOf(other.port()));
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Confirming the dialog opens a new login screen. The new port must reach
            // IpConstants.PortNo, and the sections must come from the other service, hence Garden
            // at position 1.
            KOTLoginScreen again = next(login, KOTLoginScreen.class);
            assertEquals(String.valueOf(other.port()), IpConstants.PortNo);
            waitFor("sections of the other service", () -> again.spsection.getAdapter() != null);
            Spinner sections = again.spsection;
            assertEquals("Garden", sections.getItemAtPosition(1));
        } finally {
            // Stopped in finally, so a failed assertion does not leave its HTTP server and
            // in-memory database open.
            other.stop();
        }
    }
}
