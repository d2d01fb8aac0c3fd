/*
 * Drives the app from its launcher to the login screen against the test's back-office service. It
 * checks what the launch leaves behind: the section list, two note files under external storage,
 * and the print settings held in static fields. A second test gives the splash screen an empty
 * permission result and expects the denial dialog.
 */
package m_com.com.demokot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launch, and the README's start: the launcher reaches the login screen, which lists the sections; a denial. */
public class LaunchTest extends AppTestBase {

    @Test
    public void launchReachesLoginWithSections() throws Exception {
        // Set before the launch, so the 3 awaited at the end must come from settings read during
        // the launch.
        service.update("UPDATE prints SET Val = '3' WHERE Name = 'NoofPrintsforKOT'");
        KOTLoginScreen login = launchToLogin();
        Spinner sections = login.spsection;
        StringBuilder shown = new StringBuilder("Login screen sections:");
        for (int i = 0; i < sections.getCount(); i++)
            shown.append(' ').append(sections.getItemAtPosition(i));
        System.out.println(shown);
        assertEquals(2, sections.getCount());
        assertEquals("Restaurant", sections.getItemAtPosition(0));
        File notes = new File(Environment.getExternalStorageDirectory(), "FUSIL/DEMOKOT");
        assertTrue(new File(notes, "PrinterIP.txt").exists());
        assertTrue(new File(notes, "StaticIP.txt").exists());
        // The print settings are awaited with waitFor rather than asserted at once.
        waitFor("print settings", () -> SplashScreen.kotprints == 3 && "127.0.0.1".equals(SplashScreen.printerAddress)
                && KOTLoginScreen.kotprints == 3);
    }

    @Test
    public void dismissedPermissionRequestShowsTheDenial() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Empty permission and grant arrays, as from a dismissed request, must still lead to the
        // denial.
        splash.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("Permission Denied", shadowOf(latestDialog()).getTitle().toString());
    }
}
