// Stand-in for the outside IP/port configuration library (ipportlib). It asks once for the
// service's IP address and port, remembers them, fills IpConstants and opens the app's target
// screen; it can change the saved address later, and closes the app when permissions are denied.
package myapplication.com.m_fusilsolutions.com.ipportlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

public class IpPortGSProcess {
    static final String PREFS = "ipportlib";
    Activity activity;
    int mode;
    Class<?> target;

    public IpPortGSProcess(Activity activity, int mode) {
        this(activity, mode, null);
    }

    public IpPortGSProcess(Activity activity, int mode, Class<?> target) {
        this.activity = activity;
        this.mode = mode;
        this.target = target;
    }

    /** With a saved address, fills IpConstants and opens the target; else asks for it first. */
    public void ModeBasedSelection() {
        IpConstants.Mode = mode;
        SharedPreferences sp = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        if (sp.contains("IpAddress")) {
            IpConstants.IpAddress = sp.getString("IpAddress", "");
            IpConstants.PortNo = sp.getString("PortNo", "");
            Intent intent = new Intent(activity, target);
            intent.putExtra("Mode", mode);
            activity.startActivity(intent);
            activity.finish();
        } else
            ProcessConfig();
    }

    /** Asks for the address; once saved, the calling screen starts again with it. */
    public void ProcessConfig() {
        SharedPreferences sp = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        final EditText ip = new EditText(activity);
        ip.setHint("IP Address");
        ip.setText(sp.getString("IpAddress", ""));
        final EditText port = new EditText(activity);
        port.setHint("Port");
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        port.setText(sp.getString("PortNo", ""));
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(ip);
        layout.addView(port);
        new AlertDialog.Builder(activity).setTitle("Service IP and Port").setView(layout).setCancelable(false)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IpConstants.IpAddress = ip.getText().toString().trim();
                        IpConstants.PortNo = port.getText().toString().trim();
                        activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit().putString("IpAddress", IpConstants.IpAddress)
                                .putString("PortNo", IpConstants.PortNo).commit();
                        activity.startActivity(new Intent(activity.getIntent()).setClass(activity, activity.getClass()));
                        activity.finish();
                    }
                }).show();
    }

    public void ShowDialogOnDeny() {
        new AlertDialog.Builder(activity).setTitle("Permission Denied")
                .setMessage("Storage permission is needed to run this app.").setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).show();
    }
}
