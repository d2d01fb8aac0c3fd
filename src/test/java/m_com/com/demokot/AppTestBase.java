package m_com.com.demokot;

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

/** Starts the service stand-in on a free loopback port and drives the app's screens as a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackOfficeService service;

    @Before
    public void startService() throws Exception {
        service = BackOfficeService.start(0);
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

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertTrue("expected " + type.getSimpleName() + " to start", intent != null);
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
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
}
