/*
 * Runs the login screen. On creation it loads a list of sections from the server set in
 * IpConstants into a spinner, reads print settings from that server, and writes two default
 * configuration files to external storage. A login click checks connectivity, downloads
 * registration records and looks for one whose MachineId equals this device's id; a match, or a
 * null device id, starts the LoginDetails task. That task sends the user name, password and chosen
 * section id, stores the returned user and company fields in shared preferences, and opens
 * KOTBookingScreen. GetKOTSections and LoginDetails share the progress dialog field pd.
 */
package m_com.com.demokot;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import m_com.com.demokot.Constants.SPName;
import m_com.com.demokot.Constants.Transtype;
import m_com.com.demokot.Model.KOTHeaderData;
import m_com.com.demokot.Model.RegInfoData;
import m_com.com.fusiljarlibrary.GetResultsFromDataBase;

import myapplication.com.m_fusilsolutions.com.ipportlib.IpConstants;
import myapplication.com.m_fusilsolutions.com.ipportlib.IpPortGSProcess;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class KOTLoginScreen extends Activity implements View.OnClickListener{

    Button btnlogin=null;
    EditText etuser=null,etpwd=null;
    /**
     * Holds the parser returned by the registration request in onClick.
     */
    XmlPullParser myparser;
    /**
     * Each of these holds the last record built by its parser; every matching element overwrites
     * it.
     */
    KOTHeaderData _data,_headerdata;
    /**
     * Set when a spinner item is selected and empty until then; sectionid goes into the login
     * request and into the saved preferences.
     */
    String sectionid="",sectionname="";
    Spinner spsection;
    /**
     * Filled from the section task's result and searched by name when the spinner selection
     * changes.
     */
    List<KOTHeaderData> sectionlist = new ArrayList<>();
    ArrayList<HashMap<String, String>> mainoslist = new ArrayList<>();
    public XmlPullParserFactory xmlFactoryObject;
    /**
     * Each task's onPreExecute puts a new dialog here, and its onPostExecute dismisses whichever
     * dialog the field holds at that moment.
     */
    ProgressDialog pd;
    GetPrints prints;
    boolean access=false;
    /**
     * Replaced with an empty list before each registration request, then filled by
     * parseClientRegInfoXMLAndStoreIt.
     */
    List<RegInfoData> clientRegInfoList=new ArrayList<>();
    /**
     * Set to true only by a MachineId match, and reset to false before login starts, so every
     * later click has to match again.
     */
    boolean validimei=false;
    RegInfoData validReginfoData=new RegInfoData();
    /**
     * The device id, read after the permission is granted or on each login click.
     */
    String imei="";
    /**
     * Public static print settings written by GetPrints on a worker thread. They keep their
     * defaults (0 or null) until the settings file has been read and has the matching key.
     */
    public static int  billprints;
    public static int kotprints;
    public static String  printerAddress = null;
    public static int  printerType;
    /**
     * Set to 1 once the phone-state permission is known to be held, or on API 22 and lower.
     */
    private int PHONE_STATE=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kotloginscreen);
        btnlogin = (Button) findViewById(R.id.btnlogin);
        etuser = (EditText) findViewById(R.id.editusr);
        etuser.setEnabled(true);
        etpwd = (EditText) findViewById(R.id.editpwd);
        btnlogin.setOnClickListener(this);
        spsection=(Spinner)findViewById(R.id.spsection);

        // The extra defaults to 0, and only a positive value replaces IpConstants.Mode. A launch
        // without the extra keeps the mode already set; a launch with Mode=2 sets it to 2.
        int ModeVal=getIntent().getIntExtra("Mode",0);
        if(ModeVal>0)
        {
            IpConstants.Mode=ModeVal;
        }



        // The section list and the print settings load in the background while onCreate goes on.
        GetKOTSections kotsections=new GetKOTSections();
        kotsections.execute();

        prints=new GetPrints();
        prints.execute();

        // generateNoteOnSD writes only when the file does not exist yet, so values already edited
        // in these files are kept.
        generateNoteOnSD("PrinterIP.txt","192.168.1.201");
        // Saves the current server as "host:port", built the same way as the request URLs.
        generateNoteOnSD("StaticIP.txt",IpConstants.IpAddress+":"+IpConstants.PortNo);

        // Pressing Done on the password field starts LoginDetails directly; the connectivity and
        // registration steps of onClick are not part of this path.
        etpwd.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    LoginDetails loginDetails=new LoginDetails();
                    loginDetails.execute();
                }
                // Returning false lets the keyboard's default Done handling run as well.
                return false;
            }
        });


        // Runtime permission requests exist from API 23. On older versions the permission is
        // granted at install time, so the flag is set at once.
        if(Build.VERSION.SDK_INT>22)
        {
            CheckPermission();
        }
        else
        {
            PHONE_STATE=1;
        }

    }

    private void CheckPermission()
        {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Request code 2 is the value that onRequestPermissionsResult checks for.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        2);
            }
            else
            {
                PHONE_STATE=1;
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode,
                @NonNull String[] permissions,
                @NonNull int[] grantResults) {

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            // Only request code 2 is handled here; other codes only reach the superclass call.
            switch (requestCode) {

                case 2: {

                    // grantResults can be empty when the request is interrupted, so the length is
                    // checked before index 0 is read.
                    if (grantResults.length > 0
                            && grantResults[0]
                            == PackageManager.PERMISSION_GRANTED) {

                        PHONE_STATE=1;
                        // Reads the device id straight after the grant, so it is available before
                        // the first click.
                        GetIMEINoOfCurrentDevice();
                    }
                    return;
                }
            }
        }

        private void GetIMEINoOfCurrentDevice()
        {
            TelephonyManager mngr = (TelephonyManager)this.getSystemService(this.TELEPHONY_SERVICE);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            {
                // Only read when the permission is held, because getDeviceId requires
                // READ_PHONE_STATE.
                imei=mngr.getDeviceId();
            }
        }



        @Override
        public void onClick(View v) {

            // Without an active connected network the click opens NoInternetConnection instead of
            // trying to log in.
            access=isNetworkAvailable();
            if(access) {
                // An empty RegData element is the input for the registration lookup.
                String inputxele = "<RegData />";
                TelephonyManager manager = (TelephonyManager)this.getSystemService(this.TELEPHONY_SERVICE);

                // If the permission is not held the click does nothing further: no message and no
                // login.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                {
                    imei=manager.getDeviceId();


                    if(imei!=null)
                    {

                        if(imei.equals("000000000000000"))
                        {
                            imei="0";
                        }

                        try
                        {
                            clientRegInfoList = new ArrayList<>();

                            // The library task is started and get() waits on the calling thread
                            // until it returns. Its arguments are the procedure name, input XML,
                            // transaction type and "host:port"; the result is cast to a parser.
                            myparser=(XmlPullParser) new GetResultsFromDataBase().execute(SPName.USP_MA_Helper.toString(),inputxele,Transtype.GetRegInfoData.toString(),IpConstants.IpAddress+":"+IpConstants.PortNo).get();

                            // A null parser leaves clientRegInfoList empty, so no record can match
                            // below.
                            if(myparser!=null)
                            {
                                parseClientRegInfoXMLAndStoreIt(myparser);
                            }

                        }
                        catch(InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        catch(ExecutionException e)
                        {
                            e.printStackTrace();
                        }

                        // The first record whose MachineId equals the device id is kept and the
                        // loop stops there.
                        if (clientRegInfoList != null)
                        {
                            for (RegInfoData data : clientRegInfoList) {

                                if (data != null) {
                                    if (data.MachineId.equals(imei))
                                    {
                                        validimei = true;
                                        validReginfoData = data;
                                        break;
                                    }
                                }
                            }
                        }

                        if(validimei)
                        {
                            // Reset before login so this match is not reused on the next click.
                            validimei=false;
                            LoginDetails loginDetails=new LoginDetails();
                            loginDetails.execute();
                        }
                        else
                        {
                            Toast.makeText(this, "InValid Lincense Or License DeActivated", Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // A null device id skips the registration check and goes straight to
                        // login.
                        validimei=false;
                        LoginDetails loginDetails=new LoginDetails();
                        loginDetails.execute();
                    }

                }
            }

            else
            {
                Intent intent=new Intent(this, NoInternetConnection.class);
                // Tells NoInternetConnection that it was opened from the login screen.
                intent.putExtra("islogin",true);
                startActivity(intent);
            }

        }


    /**
     * Appends to the clientRegInfoList field and returns that same list. A record is built when
     * the parser reports the end of a ClientRegData element, from its MachineId, SystemName and
     * Active attributes. Active goes through Integer.parseInt, so a missing or non-numeric value
     * throws; the catch then ends parsing and keeps the records already added.
     */
    public List<RegInfoData> parseClientRegInfoXMLAndStoreIt(XmlPullParser myParser)
    {

        int event;
        String text = null;


        try
        {

            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                // getName is only used in the END_TAG case, where the element has a name.
                String name = myParser.getName();
                switch (event)
                {
                    case XmlPullParser.START_TAG:
                        break;

                    case XmlPullParser.TEXT:
                        text = myParser.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        if (name.equals("ClientRegData"))
                        {
                            RegInfoData data=new RegInfoData();

                            data.MachineId=myParser.getAttributeValue("","MachineId");
                            data.SystemName=myParser.getAttributeValue("","SystemName");
                            data.Active=Integer.parseInt(myParser.getAttributeValue("","Active"));

                            clientRegInfoList.add(data);
                        }

                        break;
                }

                // Moves to the next event; the loop ends at END_DOCUMENT or when an exception
                // escapes to the catch.
                event = myParser.next();

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return clientRegInfoList;
    }


    @Override
    public void onBackPressed()
    {

        // Back opens the home screen instead of finishing, so this activity stays in the back
        // stack.
        Intent startMain=new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);

    }


    /**
     * Takes a View so it fits the click-handler signature. Example: Mode 2 opens the IP and port
     * setup, while Mode 0 or 1 does nothing. Both sides of the single & are booleans, so it gives
     * the same result as &&.
     */
    public void IpPortConfigProcess(View view)
    {

        int val = IpConstants.Mode ;
        if ((val > 0) & (val !=1))
        {
            IpPortGSProcess process = new IpPortGSProcess(this, val);
            process.ProcessConfig();
        }

    }

    // Escapes a value for use inside a single-quoted XML attribute
    private static String escapeXml(String value)
    {
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again. "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }



    /**
     * Loads the section list in the background, then acts as the spinner's selection listener so a
     * selected section sets sectionid and sectionname.
     */
    class GetKOTSections extends AsyncTask<String, String,List<KOTHeaderData>> implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onPreExecute()
        {
            pd = new ProgressDialog(KOTLoginScreen.this);
            pd.setMessage("Loading....");
            // Not cancelable, so the screen stays blocked until onPostExecute dismisses the
            // dialog.
            pd.setCancelable(false);
            pd.show();
        }
        @Override
        protected List<KOTHeaderData> doInBackground(String... params)
        {
            String spname1 = "USP_MA_Helper";
            String transtype1 = "GetPartyList";
            String startxele = "<MstData>";
            String endxele = "</MstData>";
            String xele1 = "<Mst TypeId='1754' />";

            // The input XML is a fixed request: an MstData element with a single Mst child.
            String inputxele1 = startxele + xele1 + endxele;

            String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            // Each value is URL-encoded so the XML's angle brackets, quotes and spaces survive in
            // the query string.
            String parameters = "spName="+ URLEncoder.encode(spname1)+"&inputxele=" + URLEncoder.encode(inputxele1) + "&transType=" + URLEncoder.encode(transtype1);
            String ur = url + parameters;
            List<KOTHeaderData> resultdata = null;
            HttpURLConnection urlConnection = null;
            try
            {

                URL uri = new URL(ur);
                urlConnection = (HttpURLConnection) uri.openConnection();
                urlConnection.setRequestMethod("GET");
                int code = urlConnection.getResponseCode();
                // Any status other than 200 leaves resultdata null.
                if (code == HttpURLConnection.HTTP_OK)
                {
                    InputStream instream = urlConnection.getInputStream();
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(instream, null);
                    // Uses the outer class's parser, which reads Name and MstId from each Data
                    // element.
                    resultdata = parseXMLAndStoreIt(myparser);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally
            {
                // Runs on success and on failure, so the connection is released either way.
                if(urlConnection!=null)
                { urlConnection.disconnect();}
            }
            // Null after an error or a non-200 status; otherwise a list that may be empty.
            return resultdata;
        }

        @Override
        protected void onPostExecute(List<KOTHeaderData> result)
        {
            List<String> list =new ArrayList<String>();
            super.onPostExecute(result);
            // The result is only applied while the dialog field is set.
            if (pd != null)
            {
                pd.dismiss();

                // A null result leaves the spinner empty and sectionid as "".
                if (result != null)
                {
                    sectionlist=result;
                    for (KOTHeaderData colldata : result)
                    {
                        String name = colldata.Name;
                        list.add(name);
                    }
                    // The adapter lists names in the same order as result.
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(KOTLoginScreen.this, R.layout.support_simple_spinner_dropdown_item, list);
                    spsection.setAdapter(adapter);
                    // The listener is attached only after the adapter is set.
                    spsection.setOnItemSelectedListener(this);
                }
            }
        }


        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // Emptied on every selection change.
            mainoslist.clear();
            for(KOTHeaderData data:sectionlist)
            {

                // The spinner items are the same Name strings taken from sectionlist, so the
                // reference comparison finds the entry the item came from. There is no break, so
                // if two entries share that string the last one sets the ids.
                if (data.Name == spsection.getSelectedItem().toString())
                {
                    sectionid=data.MstId;
                    sectionname=data.Name;
                }
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {

        }
    }
    /**
     * Builds a new list on every call, with one record per Data element taken from its Name and
     * MstId attributes. An exception stops parsing and returns the records collected so far.
     */
    public List<KOTHeaderData> parseXMLAndStoreIt(XmlPullParser myParser)
    {
        List<KOTHeaderData> parselist = new ArrayList<KOTHeaderData>();
        int event;
        String text = null;
        try
        {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                String name = myParser.getName();
                switch (event)
                {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.TEXT:

                        text = myParser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("Data"))
                        {
                            _headerdata = new KOTHeaderData();
                            _headerdata.Name = myParser.getAttributeValue(null, "Name");
                            _headerdata.MstId = myParser.getAttributeValue(null, "MstId");
                            parselist.add(_headerdata);
                        }

                        break;
                }
                event = myParser.next();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return parselist;
    }
    /**
     * Sends the login request in the background and, if at least one user record comes back, saves
     * it and opens the booking screen.
     */
    class LoginDetails extends AsyncTask<String, String, List<KOTHeaderData>>
    {
        @Override
        public void onPreExecute()
        {
            pd = new ProgressDialog(KOTLoginScreen.this);
            pd.setMessage("Please wait....");
            pd.setCancelable(false);
            pd.show();
        }
        @Override
        protected List<KOTHeaderData> doInBackground(String... params)
        {

            String username = etuser.getText().toString();
            String password = etpwd.getText().toString();
            // User name and password are escaped for the single-quoted attributes; sectionid, from
            // the server's section list, goes in as it is. Example: the name O'Neil is sent as
            // O&apos;Neil.
            String inputxele="<LoginData UserName='" + escapeXml(username) + "' UserPassword='" + escapeXml(password) +"' SectionId='"+sectionid +"' />";
            String sp="USP_MA_ConferenceBooking";
            String tt="UserLogin";
            String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            String parameters = "spName=" + URLEncoder.encode(sp) + "&inputxele=" + URLEncoder.encode(inputxele) + "&transType=" + URLEncoder.encode(tt);
            String ur = url + parameters ;
            List<KOTHeaderData> resultdata = null;
            HttpURLConnection urlConnection=null;
            try
            {

                URL uri = new URL(ur);
                urlConnection = (HttpURLConnection) uri.openConnection();
                urlConnection.setRequestMethod("GET");
                int code = urlConnection.getResponseCode();
                // Any status other than 200 leaves resultdata null, which onPostExecute reports as
                // invalid credentials.
                if (code == HttpURLConnection.HTTP_OK)
                {
                    InputStream instream = urlConnection.getInputStream();
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(instream, null);
                    // Calls this task's own parseXMLAndStoreIt below, which reads the user and
                    // company fields instead of the section fields.
                    resultdata = parseXMLAndStoreIt(myparser);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if(urlConnection!=null) {urlConnection.disconnect(); }
            }
            return resultdata;
        }
        /**
         * Has the same signature as the outer parser, so calls made inside this task use this
         * version. It builds one record per Data element from its user, branch, price list, role
         * and company attributes.
         */
        public List<KOTHeaderData> parseXMLAndStoreIt(XmlPullParser myParser)
        {
            List<KOTHeaderData> parselist = new ArrayList<KOTHeaderData>();
            int event;
            String text = null;
            try
            {
                event = myParser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT)
                {
                    String name = myParser.getName();
                    switch (event)
                    {
                        case XmlPullParser.START_TAG:
                            break;
                        case XmlPullParser.TEXT:
                            text = myParser.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            if (name.equals("Data"))
                            {
                                // Assigns the outer _data field, which ends up holding the last
                                // record parsed.
                                _data = new KOTHeaderData();
                                _data.UserCodeId = myParser.getAttributeValue(null, "UserCodeId");
                                _data.BranchCodeId = myParser.getAttributeValue(null, "BranchCodeId");
                                _data.PriceListId = myParser.getAttributeValue(null, "PriceListId");
                                _data.UserId = myParser.getAttributeValue(null, "UserId");
                                _data.UserRoleId = myParser.getAttributeValue(null, "UserRoleId");
                                _data.CompanyName=myParser.getAttributeValue(null, "CompanyName");
                                _data.Address1=myParser.getAttributeValue(null, "Address1");
                                _data.Address2=myParser.getAttributeValue(null, "Address2");
                                _data.City=myParser.getAttributeValue(null, "City");
                                _data.OfficeNo=myParser.getAttributeValue(null, "OfficeNo");
                                _data.TIN=myParser.getAttributeValue(null, "TIN");
                                _data.Email =myParser.getAttributeValue(null, "Email");
                                parselist.add(_data);

                            }
                            break;
                    }
                    event = myParser.next();
                }
            }

            catch (Exception e)
            {
                e.printStackTrace();
            }
            return parselist;
        }



        @Override
        protected void onPostExecute(List<KOTHeaderData> result)
        {
            super.onPostExecute(result);
            if (pd != null)
            {
                // An empty list counts as a failed login, the same as null.
                if (result != null && !result.isEmpty())
                {
                    // Each record writes the same keys, so with several records the last one's
                    // values remain. commit writes each set of values synchronously before the
                    // next screen opens.
                    for (KOTHeaderData data : result)
                    {
                        SharedPreferences spf = KOTLoginScreen.this.getSharedPreferences("fusil", MODE_PRIVATE);
                        SharedPreferences.Editor e = spf.edit();
                        e.putString("UserCodeId", data.UserCodeId);
                        e.putString("BranchCodeId", data.BranchCodeId);
                        // SectionId and UserName come from this screen's current selection and
                        // user field, not from the response.
                        e.putString("SectionId", sectionid);
                        e.putString("PriceListId", data.PriceListId);
                        e.putString("UserId", data.UserId);
                        e.putString("UserRoleId", data.UserRoleId);
                        e.putString("UserName", etuser.getText().toString());
                        e.putString("CompanyName", data.CompanyName);
                        e.putString("Address1", data.Address1);
                        e.putString("Address2", data.Address2);
                        e.putString("City", data.City);
                        e.putString("OfficeNo", data.OfficeNo);
                        e.putString("TIN", data.TIN);
                        e.putString("Email",data.Email);
                        e.commit();
                    }

                    // The dialog is dismissed before the booking screen starts.
                    pd.dismiss();
                    Intent i = new Intent(KOTLoginScreen.this, KOTBookingScreen.class);
                    startActivity(i);


                    // Clears the password so it is empty when the user comes back to this screen.
                    etpwd.setText("");
                }
                else
                {
                    pd.dismiss();
                    Toast.makeText(KOTLoginScreen.this, "Please enter valid Credentials", Toast.LENGTH_LONG).show();
                    etpwd.setText("");
                    etpwd.requestFocus();
                }
            }
        }
    }

    /**
     * Reads the file that generateNoteOnSD created and joins its lines with no separator, so lines
     * "a" and "b" give "ab". On an IOException, such as a missing file, it shows the message and
     * returns whatever was read, possibly "".
     */
    public String GetPrinterIP()
    {
        //Get the text file
        File file = new File(Environment.getExternalStorageDirectory()+"/FUSIL/DEMOKOT/"+"PrinterIP.txt");

//read text from file
        StringBuilder text = new StringBuilder();
        try
        {
            FileInputStream fIn=new FileInputStream(file);
            BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
            String aDataRow = "";

            try
            {
                while ((aDataRow = myReader.readLine()) != null)
                {
                    text.append(aDataRow);
                }
            }
            finally
            {
                myReader.close();
            }
        }
        catch (IOException e)
        {
            Toast.makeText(getBaseContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
        }
        return text.toString();
    }

    /**
     * Reads the saved "host:port" file the same way, joining all lines without separators and
     * returning "" if the file cannot be opened.
     */
    public String GetStaticIP()
    {
        //Get the text file
        File file = new File(Environment.getExternalStorageDirectory()+"/FUSIL/DEMOKOT/"+"StaticIP.txt");

//read text from file
        StringBuilder text = new StringBuilder();
        try
        {
            FileInputStream fIn=new FileInputStream(file);
            BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
            String aDataRow = "";

            try
            {
                while ((aDataRow = myReader.readLine()) != null)
                {
                    text.append(aDataRow);
                }
            }
            finally
            {
                myReader.close();
            }
        }
        catch (IOException e)
        {
            Toast.makeText(getBaseContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
        }
        return text.toString();
    }

    public boolean isNetworkAvailable()
    {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // No active network, or one that is not connected, both give false.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Creates the folder when needed and writes sBody only if the file is absent, so an existing
     * file is never overwritten. An IOException is only printed.
     */
    public void generateNoteOnSD(String sFileName, String sBody) {
        try {
            File root = new File(Environment.getExternalStorageDirectory(), "FUSIL/DEMOKOT" );
            if (!root.exists()) {
                root.mkdirs();
            }
            File gpxfile = new File(root, sFileName );
            if( !gpxfile.exists() )
            {
                FileWriter writer = new FileWriter(gpxfile);
                writer.append(sBody );
                writer.flush();
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    /**
     * Downloads Prints.txt from the configured server and fills the static print settings from its
     * key=value lines.
     */
    class GetPrints extends AsyncTask<Void,String, String>
    {
        @Override
        protected String doInBackground(Void... voids) {
            String prints="";
            BufferedReader in = null;
            try {

                URL url = new URL("http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/Prints.txt");

                in = new BufferedReader (new InputStreamReader(url.openStream()));
                String str;
                while ((str = in.readLine()) != null) {
                    // Every piece of the split line is compared with the four keys, and the value
                    // is always taken from list[1]. Example: "NoofPrintsforKOT=3" sets kotprints
                    // to 3. "NoofPrintsforKOT=" splits to one element, so list[1] throws and
                    // kotprints falls back to 1. "PrinterAddress=a=b" stores only "a".
                    String[] list = str.split("=");
                    {
                        for (String st : list) {
                            if (st.equals("NoofPrintsforKOT")) {
                                try {
                                    kotprints = Integer.parseInt(list[1]);
                                } catch (Exception e) {
                                    kotprints = 1;
                                }
                            }
                            else if (st.equals("NoofPrintsforBill")) {
                                try {
                                    billprints = Integer.parseInt(list[1]);
                                } catch (Exception e) {
                                    billprints = 1;
                                }
                            }
                            else if (st.equals("PrinterAddress")) {
                                try {
                                    printerAddress = list[1];
                                } catch (Exception e) {
                                    // Here a failure is only printed, so printerAddress keeps its
                                    // earlier value.
                                    e.printStackTrace();
                                }
                            }
                            else if (st.equals("PrinterType")) {
                                try {
                                    printerType = Integer.parseInt(list[1]);
                                } catch (Exception e) {
                                    // A non-numeric PrinterType is printed and printerType keeps
                                    // its earlier value.
                                    e.printStackTrace();
                                }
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
                // Closes the reader whether or not the download succeeded.
                try {
                    if (in != null)
                        in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Always returns ""; the results are delivered only through the static fields.
            return prints;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }



}
