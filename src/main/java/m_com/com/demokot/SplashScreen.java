/*
 * Launch screen that records the network state, sets the IP/port library's app id, and builds an
 * IpPortGSProcess with this activity, mode 2 and KOTLoginScreen. When external storage write
 * access is already held, it calls ModeBasedSelection and starts GetPrints at once. Otherwise it
 * requests read and write permissions, and the callback runs the same two steps only on a full
 * grant and also writes printer and server notes to external storage. GetPrints runs off the main
 * thread and puts its results in public static fields: the print counts, the printer address and
 * the printer type.
 */
package m_com.com.demokot;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import myapplication.com.m_fusilsolutions.com.ipportlib.IpConstants;
import myapplication.com.m_fusilsolutions.com.ipportlib.IpPortGSProcess;

import org.xmlpull.v1.XmlPullParserFactory;

public class SplashScreen extends Activity {
    Properties prop = new Properties();
    boolean access;
    public static String printerAddress = null;
    int ipPortMode = 2;
    GetPrints prints;
    IpPortGSProcess processIp;
    /**
     * Set by GetPrints. They keep Java defaults (0, and null for printerAddress) until a fetch
     * succeeds, and they keep earlier values when a fetch fails.
     */
    public static int kotprints, billprints, printerType;
    public XmlPullParserFactory xmlFactoryObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs before any permission check, so on a launch without storage access its LOG
        // write fails inside generateNoteOnSD and is only logged.
        access = IsNetworkAvailable();
        IpConstants.AppId = 100003;

        prints = new GetPrints();
        processIp = new IpPortGSProcess(this, ipPortMode, KOTLoginScreen.class);

        // Only write access is checked. When it is already held, no notes are written; that
        // happens only in the permission callback. Prints.txt is read at every launch.
        if (CheckSelfPermission()) {
            // ModeBasedSelection is called before GetPrints starts, and GetPrints reads
            // IpConstants for its URL only when doInBackground runs.
            processIp.ModeBasedSelection();
            prints.execute();
        } else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    private boolean CheckSelfPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results follow the request order, read at index 0 and write at index 1, and both must be
        // granted. A dismissed request brings no results and counts as a denial.
        boolean granted = requestCode == 1 && grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            Toast.makeText(this, "Permission Granted", Toast.LENGTH_SHORT).show();
            processIp.ModeBasedSelection();
            prints.execute();

            generateNoteOnSD("PrinterIP.txt", "192.168.1.201");

            generateNoteOnSD("StaticIP.txt", IpConstants.IpAddress + ":" + IpConstants.PortNo);
        } else
            processIp.ShowDialogOnDeny();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so this activity adds no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed with no action taken; any other item falls through to the
        // framework.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Reads "key=value" lines from the server's Prints.txt into the static print settings
    class GetPrints extends AsyncTask<Void, String, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Never reassigned, so doInBackground always returns an empty string, and results
            // reach other code only through the static fields.
            String prints = "";
            BufferedReader in = null;
            // Any failure to open or read the URL is logged and ends the loop. Settings already
            // parsed from earlier lines stay set.
            try {
                URL url = new URL("http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/Prints.txt");
                in = new BufferedReader(new InputStreamReader(url.openStream()));

                String str;
                while ((str = in.readLine()) != null) {
                    // split cuts at every '=' and drops trailing empty pieces.
                    // "NoofPrintsforKOT=2" gives the key and "2", so kotprints becomes 2.
                    // "PrinterAddress=a=b" keeps only "a". "NoofPrintsforKOT=" gives one piece, so
                    // list[1] throws and the catch sets kotprints to 1.
                    String[] list = str.split("=");
                    // Every piece is compared against the keys exactly and case-sensitively, so a
                    // key with surrounding spaces matches nothing.
                    for (String st : list) {
                        if (st.equals("NoofPrintsforKOT")) {

                            try {
                                kotprints = Integer.parseInt(list[1]);
                            } catch (Exception e) {
                                kotprints = 1;
                            }
                        } else if (st.equals("NoofPrintsforBill")) {

                            try {
                                billprints = Integer.parseInt(list[1]);
                            } catch (Exception e) {
                                billprints = 1;
                            }
                        } else if (st.equals("PrinterAddress")) {

                            // A missing address or a non-numeric printer type is only logged and
                            // leaves the earlier value in place; only the two print counts fall
                            // back to 1.
                            try {
                                printerAddress = list[1];
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (st.equals("PrinterType")) {
                            try {
                                printerType = Integer.parseInt(list[1]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the reader whether or not the read succeeded; a failed close is only
                // logged.
                try {
                    if (in != null)
                        in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return prints;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

        }
    }

    /**
     * Creates FUSIL/DEMOKOT under external storage and writes sBody to the named file only if that
     * file is absent, so an existing note is never overwritten. The mkdirs result is not checked;
     * if the folder cannot be made, FileWriter throws and the IOException is only logged.
     */
    public void generateNoteOnSD(String sFileName, String sBody) {
        try {
            File root = new File(Environment.getExternalStorageDirectory(), "FUSIL/DEMOKOT");
            if (!root.exists()) {
                root.mkdirs();
            }
            File gpxfile = new File(root, sFileName);
            if (!gpxfile.exists()) {
                FileWriter writer = new FileWriter(gpxfile);
                writer.append(sBody);
                writer.flush();
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean IsNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // getExtraInfo may return null, in which case Writer.append writes the text "null".
        // Because of the exists check, the LOG file keeps whatever the first successful write
        // stored.
        if (activeNetworkInfo != null)
            generateNoteOnSD("LOG", activeNetworkInfo.getExtraInfo());

        // True only when an active network exists and reports itself connected; an active network
        // that is still connecting gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
