package m_com.com.demokot;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shown by the login screen when the device has no network.
 */
public class NoInternetConnection extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nointernetconnection);
    }
}
