/*
 * Runs a dining bill screen: the user picks a table with pending KOT rows and a split letter, Get
 * loads those rows from a web service and prices each one, and Save posts the whole bill as one
 * XML transaction and prints a receipt. Server calls go to serviceurl with a stored procedure
 * name, an XML input and a transaction type; some block through get(), others land later in
 * AsyncTask callbacks that write fields. Get, the discount field and the complimentary toggle
 * share billlist, totalnet, round and _summary, and all three reprice every row the same way. Save
 * depends on Get having run, because Get starts the tasks that produce transid and pendingid.
 */
package m_com.com.demokot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.analogics.thermalAPI.Bluetooth_Printer_2inch_ThermalAPI;
import com.analogics.thermalprinter.AnalogicsThermalPrinter;
import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import m_com.com.demokot.Adapters.KOTBillAdapter;
import m_com.com.demokot.Constants.SPName;
import m_com.com.demokot.Constants.Transtype;
import m_com.com.demokot.Helpers.DBHelper;
import m_com.com.demokot.Helpers.GetKOTBillData;
import m_com.com.demokot.Helpers.GetTablesByMenuItemId;
import m_com.com.demokot.Helpers.SaveAndUpdateMechanism;
import m_com.com.demokot.Model.KOTBillData;
import m_com.com.demokot.Model.KOTHeaderData;

import myapplication.com.m_fusilsolutions.com.ipportlib.IpConstants;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class KOTBillsScreen extends AppCompatActivity implements View.OnClickListener,AdapterView.OnItemSelectedListener,TextWatcher,ReceiveListener {

    KOTBillData _bodydata;

    /**
     * Tables offered by the table spinner, loaded once in onCreate; each element's Name becomes a
     * spinner entry.
     */
    List<KOTHeaderData> tablelist = new ArrayList<KOTHeaderData>();
    /**
     * Bill header shared by all requests and receipts. User and company details come from the
     * "fusil" preferences in onCreate, TaxClassId from the configuration task, branch, location
     * and bin ids from the loaded rows via HeaderDataFilling, and IsComplimentary and NoofPacks
     * from the screen.
     */
    KOTHeaderData _headerdata = new KOTHeaderData();
    /**
     * Rows fetched by Get. The three repricing paths rewrite their amounts in place and
     * GetXelementForSave serialises them; while the list is empty, the discount field and the
     * complimentary toggle change nothing.
     */
    List<KOTBillData> billlist = new ArrayList<KOTBillData>();
    /**
     * Rows for the printed receipt, fetched separately by GetSummaryData at save time. Both
     * receipts list these rows, but their tax and grand totals come from _summary, which is summed
     * from billlist.
     */
    List<KOTBillData> printlist = new ArrayList<KOTBillData>();
    List<String> splitlist = new ArrayList<String>();

    /**
     * transid stays empty until GetMaxTransId has finished once; date is the creation day in
     * yyyy-MM-dd and goes unchanged into every saved element and both receipts.
     */
    String transid="",date="",uid = "",bid="";
    String pendingid = "";
    String serviceurl = "",printerip = "",currenttime = "",tablename = "";
    String vs="",user="";


    /**
     * Each background task replaces this factory before parsing its own response.
     */
    XmlPullParserFactory xmlFactoryObject;
    XmlPullParser myparser;

    SimpleDateFormat dateformat;

    /**
     * Holds the service charge rate from the configuration, the round-off from the latest
     * repricing and the bill totals that GetXelementForSave sums; both receipts print from it.
     */
    KOTBillData _summary = new KOTBillData();
    /**
     * Two fixed decimals for screen and receipt amounts, e.g. 198 shows as 198.00 and -0.27 as
     * -0.27.
     */
    DecimalFormat form = new DecimalFormat("0.00");
    /**
     * totalnet is the running sum of row Net values and is reset before each repricing pass;
     * discrate is the percentage last typed into the discount field, 0 when the field is empty or
     * unparseable.
     */
    double totalnet = 0,totalassval = 0,discrate = 0;
    public Printer mPrinter = null;

    /**
     * Rate texts for the receipt labels: fdisc is the raw typed discount, while fvat, fst and fsc
     * are taken from whichever row was repriced last.
     */
    String fdisc = "",fvat = "",fst = "",fsc = "";
    /**
     * vn is the bill number printed on receipts, set to the server's VN plus one; rowwise 1 turns
     * on the per-row service charge; enablecomplimentary starts at 1, so the complimentary toggle
     * stays hidden unless the configuration reports IsHidden 0.
     */
    int vn = 0,rowwise = 0, enablecomplimentary = 1;
    /**
     * Math.round of totalnet after the latest row, i.e. the whole-number bill total shown in
     * TotalBill.
     */
    double round = 0;

    private BluetoothAdapter mBluetoothAdapter = null;
    BluetoothDevice device;
    KOTBillAdapter adapter;
    EditText DiscRate,TotalBill,packs;
    ListView listview;
    Spinner sptable,spsplit;
    Button Get,Save;
    CheckedTextView complimentary;
    DBHelper dbhelper;
    /**
     * splitid goes out as SplitId in both row queries and as DivisionId on save; it stays null
     * until the split spinner reports a selection.
     */
    String splitid,splitname;

    /**
     * The last Data elements parsed for the highest TransId and PendingId.
     */
    KOTHeaderData maxdata,pendingdata;

    /**
     * Reads the user and company profile, loads the pending tables, wires both spinners, the
     * buttons and the discount watcher, and starts the configuration request. The table query
     * blocks the UI thread through get() until its task returns.
     */
    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.kotbillsscreen);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle("KOT Bills");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#1e90ff")));
        // The bill date is taken once here; later saves and receipts reuse it.
        dateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        date = dateformat.format(new Date());
        // Profile values come from the private "fusil" preferences; any missing key becomes an
        // empty string.
        SharedPreferences sp = getSharedPreferences("fusil",MODE_PRIVATE);

        sptable = (Spinner)findViewById(R.id.sptable);
        spsplit = (Spinner)findViewById(R.id.spsplitid);
        Get = (Button)findViewById(R.id.btnget);
        Save = (Button)findViewById(R.id.btnsave);
        DiscRate = (EditText)findViewById(R.id.etdiscrate);
        TotalBill = (EditText)findViewById(R.id.ettotalbill);
        packs = (EditText)findViewById(R.id.etnoofpacks);
        complimentary = (CheckedTextView)findViewById(R.id.complimentary);
        complimentary.setOnClickListener(this);


        _headerdata.UserId = sp.getString("UserId", "");
        _headerdata.UserRoleId = sp.getString("UserRoleId","");
        _headerdata.CompanyName = sp.getString("CompanyName", "");
        _headerdata.Address1 = sp.getString("Address1", "");
        _headerdata.Address2 = sp.getString("Address2", "");
        serviceurl = IpConstants.IpAddress + ":" + IpConstants.PortNo;
        _headerdata.UserCodeId = sp.getString("UserCodeId", "");
        _headerdata.BranchCodeId = sp.getString("BranchCodeId", "");

        _headerdata.City = sp.getString("City", "");
        _headerdata.OfficeNo = sp.getString("OfficeNo", "");
        _headerdata.TIN = sp.getString("TIN", "");
        _headerdata.Email = sp.getString("Email", "");
        user = sp.getString("UserName","");

        try {
            // Tables come from USP_MA_KOTBills with the GetPendingKotBillTables type, filtered by
            // the user id; a thrown exception is printed and leaves tablelist as the empty list it
            // started as.
            String spname = SPName.USP_MA_KOTBills.toString();
            String inputxele = "<KOT><KOTData MenuItemId='2755' TypeId='1755' UserId='" + xmlAttr(_headerdata.UserId)+ "' /></KOT>";
            String transtype = Transtype.GetPendingKotBillTables.toString();
            tablelist = new GetTablesByMenuItemId().execute(spname,inputxele, transtype, serviceurl).get();
        }catch (Exception e){
            e.printStackTrace();
        }

        List<String> ctdfinallist = new ArrayList<String>();
        // With no tables, the spinner gets no adapter and no selection listener, so no table is
        // ever chosen on this screen.
        if(tablelist!=null && tablelist.size()>0) {
            for (KOTHeaderData tabledata : tablelist) {
                String name = tabledata.Name;
                ctdfinallist.add(name);
            }

            ArrayAdapter<String> tableadapter = new ArrayAdapter<String>(this,R.layout.spinner_item,ctdfinallist);

            sptable.setAdapter(tableadapter);
            sptable.setOnItemSelectedListener(this);
            tableadapter.notifyDataSetChanged();
        }

        Get.setOnClickListener(this);
        Save.setOnClickListener(this);

        // The blank first entry is the default selection and maps to split id 0 in onItemSelected.
        splitlist.add("");
        splitlist.add("A");
        splitlist.add("B");
        splitlist.add("C");
        splitlist.add("D");


        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item,splitlist);

        spsplit.setAdapter(dataAdapter);
        spsplit.setOnItemSelectedListener(this);
        dataAdapter.notifyDataSetChanged();
        // From here on, each edit of the discount field reprices every loaded row through
        // onTextChanged.
        DiscRate.addTextChangedListener(this);

        // The configuration arrives later on its own; until then rowwise stays 0 and TaxClassId
        // and the service charge rate are not yet read, so a Get pressed first prices without
        // them.
        GetConfigurationValues configvalues = new GetConfigurationValues();
        configvalues.execute();
        // The address file on external storage wins; an empty read falls back to the fixed address
        // below.
        printerip = GetPrinterIP();

        if(printerip.equals("")){
            printerip = "192.168.1.201";
        }

    }

    /**
     * Fetches configuration rows for the user role in the background and parses them into fields.
     * The returned list carries nothing, so onPostExecute acts on enablecomplimentary instead.
     */
    class GetConfigurationValues extends AsyncTask<String,String,List<KOTHeaderData>>{
        @Override
        protected List<KOTHeaderData> doInBackground(String... params) {
                List<KOTHeaderData> resultdata = null;

                String spname = SPName.USP_MA_Helper.toString();
                String transtype = Transtype.GetConfigurationValues.toString();
                String inputxele = "<Mst MenuItemId='2762' UserRoleId='" + xmlAttr(_headerdata.UserRoleId) + "'/>";

                // The four request tasks in this class use this endpoint, each of the three
                // parameters URL-encoded so the XML input travels as one query value.
                String url = "http://" + serviceurl + "/MobileServices.svc/GetAllReportsMethod?";
                String parameters = "spName=" + URLEncoder.encode(spname)
                        + "&inputxele=" + URLEncoder.encode(inputxele)
                        + "&transType=" + URLEncoder.encode(transtype);

                String fullUrl = url + parameters;

                HttpURLConnection urlConnection = null;
                try {
                    URL uri = new URL(fullUrl);
                    urlConnection = (HttpURLConnection) uri.openConnection();
                    urlConnection.setRequestMethod("GET");
                    // Any status other than 200 skips parsing and returns null; exceptions from
                    // connecting or parsing also end in null.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream instream = urlConnection.getInputStream();
                        xmlFactoryObject = XmlPullParserFactory.newInstance();
                        XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
                        xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        xmlPullParser.setInput(instream, null);
                        resultdata = ParseConfigurationXML(xmlPullParser);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    resultdata = null;
                } finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
            return resultdata;
        }

        /**
         * Runs on the UI thread after the parse has written enablecomplimentary; the toggle
         * becomes visible only for IsHidden 0.
         */
        @Override
        protected void onPostExecute(List<KOTHeaderData> result) {
            if(enablecomplimentary==0){
                complimentary.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Walks the whole response and, at each HeaderData end tag, matches the ColumnName attribute
     * against four settings, storing DefaultValue or IsHidden in a field. The returned list is
     * never filled. A value that fails to parse stops the walk, keeping the settings read before
     * it.
     */
    public List<KOTHeaderData> ParseConfigurationXML(XmlPullParser myParser){
        List<KOTHeaderData> parselist = new ArrayList<KOTHeaderData>();
        int event;

        try{
            event = myParser.getEventType();
            while(event != XmlPullParser.END_DOCUMENT){
                String name = myParser.getName();
                switch (event){
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;
                    case XmlPullParser.END_TAG:
                        if(name.equals("HeaderData")){
                            // The four checks are independent, so a ColumnName matching none of
                            // them is passed over.
                            if(myParser.getAttributeValue(null,"ColumnName").equals("Tax Class")){
                                _headerdata.TaxClassId = myParser.getAttributeValue(null,"DefaultValue");
                            }
                            if(myParser.getAttributeValue(null,"ColumnName").equals("Service Charge Rate")){
                                _summary.ServiceChargeRate = Double.parseDouble(myParser.getAttributeValue(null,"DefaultValue"));
                            }
                            if(myParser.getAttributeValue(null,"ColumnName").equals("Row Wise SC")){
                                rowwise = Integer.parseInt(myParser.getAttributeValue(null,"DefaultValue"));
                            }
                            if(myParser.getAttributeValue(null,"ColumnName").equals("Is Complimentary")){
                                // IsHidden 0 shows the complimentary toggle once the values
                                // are in; any other value leaves it hidden.
                                enablecomplimentary = Integer.parseInt(myParser.getAttributeValue(null,"IsHidden"));
                            }
                        }
                        break;
                }
                event = myParser.next();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return parselist;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflate = getMenuInflater();
        inflate.inflate(R.menu.options_menu, menu);

        return true;
    }

    /**
     * Each item starts a new activity without finishing this one; refresh opens a fresh copy of
     * this screen, which reloads tables and configuration from scratch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                Intent bookingIntent = new Intent(this,KOTBookingScreen.class);
                startActivity(bookingIntent);
                break;
            case R.id.exit_menu_item:
                Intent login = new Intent(this,KOTLoginScreen.class);
                startActivity(login);
                break;
            case R.id.refresh_menu_item:
                Intent refresh = new Intent(this,KOTBillsScreen.class);
                startActivity(refresh);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Handles Get, Save and the complimentary toggle. Get and the toggle reprice rows; Save builds
     * and posts the bill, and on success prints and reopens the screen.
     */
    @Override
    public void onClick(View v) {

        switch(v.getId()){
            case R.id.btnget:
                // The running total restarts so a second Get does not add onto the first.
                totalnet = 0;
                try {
                    String spname = SPName.USP_MA_KOTBills.toString();
                    // Rows are selected by tax class, table and split, each value escaped by
                    // xmlAttr before it goes into its attribute.
                    String inputxele = "<KOT><KOTData MenuItemId='2755' TaxClassId='"+xmlAttr(_headerdata.TaxClassId)+"' TableNoId='"+ xmlAttr(_headerdata.TableId)+"' SplitId='"+xmlAttr(splitid)+"' /></KOT>";
                    String transtype = Transtype.GetPendingKOTBils.toString();
                    // Blocks until the rows arrive; an exception here skips the pricing, but Get
                    // still starts the two id tasks below.
                    billlist = new GetKOTBillData().execute(spname, inputxele, transtype, serviceurl).get();

                    if(billlist!=null && billlist.size()>0){
                        // Branch, location, bin, section and price list ids are taken from the
                        // rows before pricing.
                        HeaderDataFilling(billlist);
                        for(KOTBillData data:billlist){

                            // These rate texts feed the receipt labels; after the loop they hold
                            // the last row's rates.
                            fvat = String.valueOf(data.VATRate);
                            fsc = String.valueOf(_summary.ServiceChargeRate);
                            fst = String.valueOf(data.STRate);

                            // On Get, each row uses its own DiscRate from the server rather than
                            // the typed screen rate.
                            data.Disc = (data.Gross*data.DiscRate)/100;
                            data.AssVal = data.Gross-data.Disc;
                            data.ST = (data.AssVal*data.STRate)/100;
                            // The cesses are taken from ST as it stands here, before any service
                            // charge is added to the ST base.
                            data.EdCess = (data.ST*data.EdCessRate)/100;
                            data.SHEdCess = (data.ST*data.SHEdCessRate)/100;

                            data.VAT = (data.AssVal * data.VATRate)/100;

                            // The service charge applies only row-wise (rowwise 1); otherwise
                            // the row is priced without it.
                            if(_summary.ServiceChargeRate>0 && rowwise==1){

                                    // Worked example: AssVal 180, STRate 5, VATRate 5, no cesses
                                    // and a service charge rate of 10 give ServiceCharge 18, ST
                                    // (180+18)*5/100 = 9.9, VAT 9 and Net 216.9; the other branch
                                    // gives ST 9 and Net 198.
                                    data.ServiceCharge = (data.AssVal * _summary.ServiceChargeRate)/100;
                                    data.ST = ((data.AssVal+data.ServiceCharge) * data.STRate)/100;
                                    data.Net = data.AssVal+data.ST+data.SHEdCess+data.EdCess+data.VAT+data.ServiceCharge;
                                    totalnet +=data.Net;
                                    // round and RoundOff follow the running total, so after the
                                    // last row they hold the rounded bill and its difference, e.g.
                                    // totalnet 216.9 gives round 217 and RoundOff about 0.1.
                                    round = Math.round(totalnet);
                                    _summary.RoundOff = round-totalnet;
                            }else{
                                data.ST = (data.AssVal * data.STRate)/100;
                                data.Net = data.AssVal+data.ST+data.SHEdCess+data.EdCess+data.VAT;
                                totalnet +=data.Net;
                                round = Math.round(totalnet);
                                _summary.RoundOff = round-totalnet;
                            }

                            // The list view is rebound to billlist so it shows the new amounts;
                            // the adapter also receives TotalBill.
                            listview = (ListView)findViewById(R.id.listview1);
                            adapter = new KOTBillAdapter(this,billlist,TotalBill);
                            listview.setAdapter(adapter);
                        }
                        // The bill box shows the rounded total, e.g. 217.00.
                        TotalBill.setText(form.format(round));
                    }else{
                        Toast.makeText(this,"No Pending Bills",Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The next TransId and PendingId come back asynchronously. Save reads the transid
                // and pendingid fields and refuses while they are still "".
                GetMaxTransId transid = new GetMaxTransId();
                transid.execute();

                GetMaxPendingId pending = new GetMaxPendingId();
                pending.execute();

                break;
            case R.id.btnsave:
                // The next TransId and PendingId must be back from Get before a bill is saved.
                if(this.transid.length()==0 || pendingid.length()==0){
                    Toast.makeText(this,"Transaction not saved",Toast.LENGTH_LONG).show();
                    break;
                }
                // Fetches printlist and starts the voucher number task before the bill is built,
                // so the receipt has rows to list.
                GetSummaryData();

                // An empty packs field keeps whatever NoofPacks held before.
                if (packs.getText().toString().length()>0) {
                    _headerdata.NoofPacks = packs.getText().toString();
                }

                String sname = SPName.USP_MA_KOTBills.toString();
                String ttype = Transtype.KOTBillSaveMechanism.toString();
                String result = "";
                try {
                    // The XML is built before currenttime is set; the HH:mm value set next is what
                    // the Epson receipt prints as the time.
                    String inputxele = GetXelementForSave();
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm");
                    currenttime = dateFormatter.format(new Date());

                    // Blocks until the save task returns; a thrown exception leaves result as the
                    // empty string and takes the not-saved branch.
                    result = new SaveAndUpdateMechanism().execute(sname, inputxele, ttype, serviceurl).get();
                }catch (Exception e){
                    e.printStackTrace();
                }
                if (result == "success") {

                    Toast.makeText(this,"Transaction Saved Successfully",Toast.LENGTH_LONG).show();
                    // Printing runs before the screen closes and reopens itself with the same
                    // intent, which starts again with no bill loaded.
                    findPrinter();
                    finish();
                    startActivity(getIntent());

                }else{
                    Toast.makeText(this,"Transaction not saved",Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.complimentary:
                // CheckedTextView does not flip its own state on click, so the handler sets it and
                // mirrors it into IsComplimentary, which is saved as CostCentreId.
                if(complimentary.isChecked()==false){
                    complimentary.setChecked(true);
                    _headerdata.IsComplimentary = 1;
                }else {
                    complimentary.setChecked(false);
                    _headerdata.IsComplimentary = 0;
                }
                    // The toggle reprices only loaded rows; before Get it just records the flag.
                    if(billlist.size()>0){
                        totalnet=0;
                        for(KOTBillData data:billlist){
                            fvat = String.valueOf(data.VATRate);
                            fsc = String.valueOf(_summary.ServiceChargeRate);
                            fst = String.valueOf(data.STRate);

                            // A complimentary bill discounts each row by its full Gross, so
                            // AssVal, ST, cesses, VAT, service charge and Net all become 0;
                            // unchecking applies the typed screen rate, not the rows' own
                            // DiscRate.
                            if(complimentary.isChecked() == false){
                                data.Disc = (data.Gross*discrate)/100;
                            }else{
                                data.Disc = data.Gross;
                            }
                            data.AssVal = data.Gross-data.Disc;
                            data.ST = (data.AssVal*data.STRate)/100;
                            data.EdCess = (data.ST*data.EdCessRate)/100;
                            data.SHEdCess = (data.ST*data.SHEdCessRate)/100;

                            data.VAT = (data.AssVal * data.VATRate)/100;

                            if(_summary.ServiceChargeRate>0 && rowwise==1){

                                    data.ServiceCharge = (data.AssVal * _summary.ServiceChargeRate)/100;
                                    data.ST = ((data.AssVal+data.ServiceCharge) * data.STRate)/100;
                                    data.Net = data.AssVal+data.ST+data.SHEdCess+data.EdCess+data.VAT+data.ServiceCharge;
                                    totalnet +=data.Net;
                                    round = Math.round(totalnet);
                                    _summary.RoundOff = round-totalnet;
                            }else{
                                data.ST = (data.AssVal * data.STRate)/100;
                                data.Net = data.AssVal+data.ST+data.SHEdCess+data.EdCess+data.VAT;
                                totalnet +=data.Net;
                                round = Math.round(totalnet);
                                _summary.RoundOff = round-totalnet;
                            }

                            listview = (ListView)findViewById(R.id.listview1);
                            adapter = new KOTBillAdapter(this,billlist,TotalBill);
                            listview.setAdapter(adapter);
                        }
                        TotalBill.setText(form.format(round));
                    }
                break;
            default:
                break;
        }
    }

    /**
     * Asks for the highest PendingId under this branch and user and, on the UI thread, stores the
     * next one in pendingid, which Save requires and puts into PendingData.
     */
    class  GetMaxPendingId extends AsyncTask<String,String,List<KOTHeaderData>>{
        @Override
        protected List<KOTHeaderData> doInBackground(String... params) {

            List<KOTHeaderData> resultdata = null;

            String spname = SPName.USP_MA_Helper.toString();
            String transtype = Transtype.GetMaxPendingId.toString();
            // The pattern is "100", the branch code, the user code and "%", e.g. branch 2 and user
            // 5 give "10025%".
            String branchcode = "100"+_headerdata.BranchCodeId+_headerdata.UserCodeId+"%";
            String inputxele = "<Trans BranchCode='"+xmlAttr(branchcode)+"' />";

            String url = "http://" + serviceurl + "/MobileServices.svc/GetAllReportsMethod?";
            String parameters = "spName=" + URLEncoder.encode(spname)
                    + "&inputxele=" + URLEncoder.encode(inputxele)
                    + "&transType=" + URLEncoder.encode(transtype);

            String fullUrl = url + parameters;

            HttpURLConnection urlConnection = null;
            try {
                URL uri = new URL(fullUrl);
                urlConnection = (HttpURLConnection) uri.openConnection();
                urlConnection.setRequestMethod("GET");
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream instream = urlConnection.getInputStream();
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(instream, null);
                    resultdata = PendingIdParsing(myparser);
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultdata = null;
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return resultdata;
        }
        /**
         * Adds one entry for each Data end tag, carrying its PendingId attribute; a parse error
         * returns what was collected so far.
         */
        public List<KOTHeaderData> PendingIdParsing(XmlPullParser myParser) {
            List<KOTHeaderData> parselist = new ArrayList<KOTHeaderData>();

            int event;

            try {
                event = myParser.getEventType();

                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = myParser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            break;
                        case XmlPullParser.TEXT:
                            break;
                        case XmlPullParser.END_TAG:
                            if (name.equals("Data")) {
                                pendingdata = new KOTHeaderData();
                                pendingdata.PendingId = myParser.getAttributeValue(null, "PendingId");
                                parselist.add(pendingdata);
                            }
                            break;
                    }
                    event = myParser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return parselist;
        }
        /**
         * The last entry decides: a null list, an empty one or a null id on the last entry leaves
         * pid at 0.
         */
        @Override
        protected void onPostExecute(List<KOTHeaderData> result) {

            super.onPostExecute(result);
            long pid = 0;
            if(result!=null){
                for(KOTHeaderData data1:result){
                    if(data1.PendingId==null){
                        pid = 0;
                    }else{
                        pid = Long.parseLong(data1.PendingId);
                    }
                }
            }

            // no previous id: start the branch/user sequence at 0000001
            if(pid==0){
                // With branch 2 and user 5 this gives 100250000001.
                pendingid = "100"+_headerdata.BranchCodeId+_headerdata.UserCodeId+"0000001";
            }else{
                // Otherwise the id is one past the highest, e.g. 100250000007 becomes
                // 100250000008.
                pendingid = String.valueOf(pid+1);
            }

        }
    }
    /**
     * Works like GetMaxPendingId but with the GetMaxTransId type and the TransId attribute,
     * writing transid, which every saved element carries.
     */
    class GetMaxTransId extends AsyncTask<String,String,List<KOTHeaderData>>{

        @Override
        protected List<KOTHeaderData> doInBackground(String... params) {

            List<KOTHeaderData> resultdata = null;

            String spname = SPName.USP_MA_Helper.toString();
            String transtype = Transtype.GetMaxTransId.toString();
            String branchcode = "100"+_headerdata.BranchCodeId+_headerdata.UserCodeId+"%";
            String inputxele = "<Trans BranchCode='"+xmlAttr(branchcode)+"' />";

            String url = "http://" + serviceurl + "/MobileServices.svc/GetAllReportsMethod?";
            String parameters = "spName=" + URLEncoder.encode(spname)
                    + "&inputxele=" + URLEncoder.encode(inputxele)
                    + "&transType=" + URLEncoder.encode(transtype);

            String fullUrl = url + parameters;

            HttpURLConnection urlConnection = null;
            try {
                URL uri = new URL(fullUrl);
                urlConnection = (HttpURLConnection) uri.openConnection();
                urlConnection.setRequestMethod("GET");
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream instream = urlConnection.getInputStream();
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(instream, null);
                    resultdata = TransIdParsing(myparser);
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultdata = null;
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return resultdata;
        }

        public List<KOTHeaderData> TransIdParsing(XmlPullParser myParser) {
            List<KOTHeaderData> parselist = new ArrayList<KOTHeaderData>();

            int event;

            try {
                event = myParser.getEventType();

                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = myParser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            break;
                        case XmlPullParser.TEXT:
                            break;
                        case XmlPullParser.END_TAG:
                            if (name.equals("Data")) {
                                maxdata = new KOTHeaderData();
                                maxdata.TransId = myParser.getAttributeValue(null, "TransId");
                                parselist.add(maxdata);
                            }
                            break;
                    }
                    event = myParser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return parselist;
        }

        /**
         * As for pending ids, the last entry decides, and a missing or null id restarts the
         * sequence.
         */
        @Override
        protected void onPostExecute(List<KOTHeaderData> result) {

            super.onPostExecute(result);

            long tid = 0;
            if(result!=null){
                for(KOTHeaderData data1:result){
                    if(data1.TransId==null){
                        tid = 0;
                    }else{
                        tid = Long.parseLong(data1.TransId);
                    }
                }
            }

            // no previous id: start the branch/user sequence at 0000001
            if(tid==0){
                transid = "100"+_headerdata.BranchCodeId+_headerdata.UserCodeId+"0000001";
            }else{
                transid = String.valueOf(tid+1);
            }

        }
    }

    /**
     * Picks the printer path from SplashScreen.printerType: 1 prints through the Epson ePOS2
     * Printer, 2 through the Bluetooth thermal printer at SplashScreen.printerAddress, and any
     * other value prints nothing. Exceptions are printed, not shown.
     */
    private void findPrinter() {

        try {
            if(SplashScreen.printerType==1) {
                mPrinter = new Printer(9, 0, getApplicationContext());

                if (mPrinter != null) {
                    printmechanism();
                } else if (mPrinter == null) {
                    Toast.makeText(this, "Printer not Intialized", Toast.LENGTH_LONG).show();
                }

            }else if(SplashScreen.printerType==2){
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null) {

                    // getRemoteDevice builds a device object for the stored address without
                    // contacting it; an address it rejects throws into the outer handler.
                    device = mBluetoothAdapter.getRemoteDevice(SplashScreen.printerAddress);
                    try {
                        if (device.getAddress() != null) {
                            bluetoothprintmechanism();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "Bluetooth Printer not found", Toast.LENGTH_LONG).show();
                    }
                } else if (mBluetoothAdapter == null) {
                    Toast.makeText(this, "Bluetooth is not available.", Toast.LENGTH_LONG).show();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Updates the fields the queries read from whichever spinner changed; the split spinner sets
     * splitid and splitname.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Spinner spinner = (Spinner)parent;

        if(spinner.getId() == R.id.sptable){
            for(KOTHeaderData data : tablelist){
                if(data.Name == sptable.getSelectedItem().toString()){
                    _headerdata.TableId = data.MstId;
                    tablename = data.Name;
                }
            }
        }else if(spinner.getId() == R.id.spsplitid){
            if(spsplit.getSelectedItem().toString() == "A"){
                splitid = "1";
                splitname = "A";
            }else if(spsplit.getSelectedItem().toString() == "B"){
                splitid = "2";
                splitname = "B";
            }else if(spsplit.getSelectedItem().toString() == "C"){
                splitid = "3";
                splitname = "C";
            }else if(spsplit.getSelectedItem().toString() == "D"){
                splitid = "4";
                splitname = "D";
            }else{
                // The blank entry gives split id 0 and leaves splitname as it was.
                splitid = "0";
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Every keystroke reprices all rows at the typed rate. An empty field means 0%, and so does
     * text that is not a number yet, such as ".".
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        discrate = 0;
        if(s.length()>0){
            // fdisc keeps the raw text for the receipt's discount label, even when it does not
            // parse.
            fdisc = s.toString();
            try {
                discrate = Double.parseDouble(s.toString());
            } catch (NumberFormatException e) {
                discrate = 0;
            }
        }
        // Nothing is repriced before Get has loaded rows, and TotalBill then keeps its text.
        if(billlist.size()>0){
            totalnet=0;
            totalassval = 0;
            for(KOTBillData data:billlist){
                fvat = String.valueOf(data.VATRate);
                fsc = String.valueOf(_summary.ServiceChargeRate);
                fst = String.valueOf(data.STRate);

                    // Each row takes the screen-wide discount, e.g. 10 typed and Gross 200 gives
                    // Disc 20. The cesses use the ST on the new AssVal.
                    data.Disc = (data.Gross*discrate)/100;
                data.AssVal = data.Gross-data.Disc;
                data.ST = (data.AssVal*data.STRate)/100;
                data.EdCess = (data.ST*data.EdCessRate)/100;
                data.SHEdCess = (data.ST*data.SHEdCessRate)/100;

                data.VAT = (data.AssVal * data.VATRate)/100;

                // Same row-wise service charge branch as Get, so all three paths agree for the
                // same rates.
                if(_summary.ServiceChargeRate>0 && rowwise==1){

                        data.ServiceCharge = (data.AssVal * _summary.ServiceChargeRate)/100;
                        data.ST = ((data.AssVal+data.ServiceCharge) * data.STRate)/100;
                        data.Net = data.AssVal+data.ST+data.SHEdCess+data.EdCess+data.VAT+data.ServiceCharge;
                        totalnet +=data.Net;
                        round = Math.round(totalnet);
                        _summary.RoundOff = round-totalnet;
                }else{
                    data.ST = (data.AssVal * data.STRate)/100;
                    data.Net = data.AssVal+data.ST+data.SHEdCess+data.EdCess+data.VAT;
                    totalnet +=data.Net;
                    round = Math.round(totalnet);
                    _summary.RoundOff = round-totalnet;
                }

                listview = (ListView)findViewById(R.id.listview1);
                adapter = new KOTBillAdapter(this,billlist,TotalBill);
                listview.setAdapter(adapter);
            }
            TotalBill.setText(form.format(round));
        }

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Fetches the current highest voucher number in the background and stores the next one in vn
     * for the receipts; its String result is null or empty, and onPostExecute does nothing with
     * it.
     */
    class GetMaxVoucherNo extends AsyncTask<String,String,String>{

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            String inputxele = "<MaxData MenuItemId='2762' />";
            String spname = SPName.USP_MA_Helper.toString();
            String transtype = Transtype.GetMaxVN.toString();
            String url = "http://"+serviceurl+"/MobileServices.svc/GetAllReportsMethod?";
            String parameters = "spName="+ URLEncoder.encode(spname)+
                    "&inputxele="+URLEncoder.encode(inputxele)+
                    "&transType="+URLEncoder.encode(transtype);
            String fullUrl = url+parameters;
            HttpURLConnection urlConnection = null;
            try{
                URL uri = new URL(fullUrl);
                urlConnection = (HttpURLConnection) uri.openConnection();
                urlConnection.setRequestMethod("GET");
                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                    InputStream instream = urlConnection.getInputStream();
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(instream,null);
                    result = parseXMLAndStoreIt(myparser);
                }
            }catch(Exception e){
                e.printStackTrace();
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        public String parseXMLAndStoreIt(XmlPullParser myParser){
            int event;
            String result = null;

            try{
                event = myParser.getEventType();

                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = myParser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            break;
                        case XmlPullParser.TEXT:
                            break;
                        case XmlPullParser.END_TAG:
                            if (name.equals("Data")) {

                                // vn is one past the server's VN, e.g. 41 becomes 42. With several
                                // Data elements the last one wins, and a non-numeric VN stops the
                                // parse, leaving vn as before.
                                vn = Integer.parseInt(myParser.getAttributeValue(null, "VN"))+1;

                            }
                            break;
                    }
                    event = myParser.next();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Serialises the whole bill into one Trans document in a fixed order: voucher, header and KOT
     * elements, then one ProductsData, PendingSetOffData and StockLedgerData per row numbered from
     * 1, an optional PendingData and SummaryData. It also totals billlist into _summary, which the
     * receipts print afterwards.
     */
    public String GetXelementForSave(){
        String sxele = "<Trans>";
        String exele = "</Trans>";

        // This switches the shared dateformat to a time pattern; the local currenttime, with
        // seconds, goes only into VoucherData, while the field the receipt prints is set in
        // onClick.
        dateformat = new SimpleDateFormat("HH:mm:ss");
        String currenttime = dateformat.format(new Date());

        String voucherxele = "<VoucherData TransId='"+xmlAttr(transid)+"' UserId='"+xmlAttr(_headerdata.UserId)+"' CreatedDate='"+date+"' CreatedTime='"+currenttime+"' />";

        int rno = 1;
        String productsxele = "";
        String pendingxele = "";
        String pendingsetoffxele = "";
        String stockledgerxele = "";

        // Several header attributes carry screen values under other names: DivisionId holds
        // splitid, CostCentreId IsComplimentary, WareHouseId rowwise, RefBillNo the customer name,
        // LRNo the mobile number and Waybill the number of packs.
        String headerxele = "<HeaderData Date='"+date+"' TransId='"+xmlAttr(transid)+"' BranchId='"+xmlAttr(_headerdata.BranchId)+"' LocationId='"+ xmlAttr(_headerdata.Location)+"' DivisionId='"+xmlAttr(splitid)+"' CostCentreId='"+_headerdata.IsComplimentary+"' " +
                "WareHouseId='"+rowwise+"' PriceListId='"+xmlAttr(_headerdata.PriceListId)+"' RefBillNo='"+xmlAttr(_headerdata.CustomerName)+"' TaxClassId='"+xmlAttr(_headerdata.TaxClassId)+"'  LRNo='"+xmlAttr(_headerdata.MobileNo)+"' Waybill='"+xmlAttr(_headerdata.NoofPacks)+"' " +
                "BinId='"+xmlAttr(_headerdata.BinId)+"' />";

        String kotxele = "<KOTHeaderData TransId='"+xmlAttr(transid)+"' SectionId='"+xmlAttr(_headerdata.SectionId)+"' TableNoId='"+xmlAttr(_headerdata.TableId)+"' />";
        // The row amounts are summed afresh on every save, so a retry after a refusal counts them once.
        _summary.AssVal = _summary.Net = _summary.Qty = _summary.Gross = _summary.Disc = _summary.ST = _summary.VAT = 0;
        _summary.EdCess = _summary.SHEdCess = _summary.ServiceCharge = 0;
        for(KOTBillData data:billlist){

            // Each product row sends the screen-wide discrate as DiscRate, the service charge rate
            // and amount as AddlDiscRate and AddlDisc, AssVal also as GrossMinusDisc, and the
            // row's KOTNo as LineInfo.
            productsxele += "<ProductsData TransId='"+xmlAttr(transid)+"' RNo='"+rno+"' ProductId='"+xmlAttr(data.ProductId)+"' Qty='"+data.Qty+"' Rate='"+data.Rate+"' Gross='"+data.Gross+"' " +
                    "DiscRate='"+discrate+"' Disc='"+data.Disc+"' AddlDiscRate='"+_summary.ServiceChargeRate+"' AddlDisc='"+data.ServiceCharge+"' GrossMinusDisc='"+data.AssVal+"' AssVal='"+data.AssVal+"' ServiceTaxRate='"+data.STRate+"' ServiceTax='"+data.ST+"' " +
                    "VATRate='"+data.VATRate+"' VAT='"+data.VAT+"' Net='"+data.Net+"' CostCentreId='"+_headerdata.IsComplimentary+"' BinId='"+xmlAttr(_headerdata.BinId)+"' LocationId='"+xmlAttr(_headerdata.Location)+"' LineInfo='"+xmlAttr(data.KOTNo)+"' />";
            // Each row settles its own PendingId by its quantity, and the stock ledger books the
            // same quantity out at the Gross value.
            pendingsetoffxele+="<PendingSetOffData PendingId='"+xmlAttr(data.PendingId)+"' TransId='"+xmlAttr(transid)+"' RNo='"+rno+"' PendingSetoffValue='"+data.Qty+"' />";
            stockledgerxele+="<StockLedgerData TransId='"+xmlAttr(transid)+"' RNo='"+rno+"' Date='"+date+"' BranchId='"+xmlAttr(_headerdata.BranchId)+"' LocationId='"+xmlAttr(_headerdata.Location)+"' ProductId='"+xmlAttr(data.ProductId)+"' OutputQty='"+data.Qty+"' OutputValue='"+data.Gross+"' BinId='"+xmlAttr(_headerdata.BinId)+"' />";

            rno = rno+1;

            _summary.AssVal = _summary.AssVal + data.AssVal;
            _summary.Net = _summary.Net + data.Net;
            _summary.Qty = _summary.Qty + data.Qty;
            _summary.Gross = _summary.Gross + data.Gross;
            _summary.Disc = _summary.Disc + data.Disc;
            _summary.ST = _summary.ST + data.ST;
            _summary.VAT = _summary.VAT + data.VAT;
            _summary.EdCess = _summary.EdCess+data.EdCess;
            _summary.SHEdCess = _summary.SHEdCess+data.SHEdCess;
            _summary.ServiceCharge = _summary.ServiceCharge + data.ServiceCharge;
        }

        // Both branches round the summed Net to a whole number; with rowwise 1 RoundOff keeps the
        // value from the last repricing, otherwise it is recomputed here, e.g. Net 198.27 gives
        // BillValue 198 and RoundOff -0.27.
        if(rowwise==1){
            _summary.BillValue = Math.round(_summary.Net);
        }else{
            _summary.BillValue=Math.round(_summary.Net);
            _summary.RoundOff = _summary.BillValue-_summary.Net;
        }

        // A bill of 0, such as a fully complimentary one, sends no PendingData; anything above 0
        // opens one pending entry against the table for BillValue.
        if(_summary.BillValue>0){
            pendingxele = "<PendingData TransId='"+xmlAttr(transid)+"' RNo='1' PendingId='"+xmlAttr(pendingid)+"' PendingBranchId='"+xmlAttr(_headerdata.BranchId)+"' PendingBaseId='"+xmlAttr(_headerdata.TableId)+"' " +
                    "PendingItemId='"+xmlAttr(_headerdata.TableId)+"' PendingValue='"+_summary.BillValue+"' />";
        }

        // The totals are the sums from the loop; BED carries the total service charge.
        String summaryxele = "<SummaryData TransId='"+xmlAttr(transid)+"' Qty='"+_summary.Qty+"' QtyInBase='"+_summary.Qty+"' Gross='"+_summary.Gross+"' " +
                "Disc='"+_summary.Disc+"' GrossMinusDisc='"+_summary.AssVal+"' AssVal='"+_summary.AssVal+"' " +
                "ServiceTax='"+_summary.ST+"' BED='"+_summary.ServiceCharge+"' EdCess='"+_summary.EdCess+"' SHEdCess='"+_summary.SHEdCess+"' VAT='"+_summary.VAT+"' " +
                "Net='"+_summary.Net+"' Roundoff='"+_summary.RoundOff+"' BillValue='"+_summary.BillValue+"' />";

        // Empty fragments add nothing, so a bill with no rows still yields the voucher, header,
        // KOT and summary elements.
        String inputxele = sxele+voucherxele+headerxele+kotxele+productsxele+pendingxele+pendingsetoffxele+stockledgerxele+summaryxele+exele;
        return inputxele;
    }

    /**
     * Escapes ampersands, angle brackets, quotes and apostrophes through TextUtils.htmlEncode so a
     * value stays inside its single-quoted attribute; null becomes the text "null".
     */
    private static String xmlAttr(Object value){
        return TextUtils.htmlEncode(String.valueOf(value));
    }


    /**
     * Copies header ids from each row in turn, so the last row's values win; an empty list leaves
     * the header unchanged.
     */
    public void HeaderDataFilling(List<KOTBillData> list){

        for(KOTBillData data : list){
            _headerdata.MobileNo = data.MobileNo;
            _headerdata.CustomerName = data.CustomerName;
            _headerdata.BranchId = data.BranchId;
            _headerdata.Location = data.LocationId;
            _headerdata.BinId = data.StorageBinId;
            _headerdata.SectionId = data.SectionId;
            _headerdata.PriceListId = data.PriceListId;
        }
    }

    /**
     * Runs the Epson sequence: create a Printer, queue the receipt commands, then connect and
     * send. A failure at the queue or send step clears and drops the printer object; true means
     * the data was sent, and the disconnect follows later through onPtrReceive.
     */
    public boolean printmechanism() {
        if (initializeObject()) {
            if (!createReceiptData()) {
                finalizeObject();

            } else
            {
                if (!printData()) {
                    finalizeObject();
                }
                else {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A new Printer is created here, replacing any earlier one, and this activity is registered to
     * receive the print result callback.
     */
    private boolean initializeObject() {
        try {

            mPrinter = new Printer(9, 0, getApplicationContext());
        } catch (Exception e) {
            Toast.makeText(this,"Printer not Intialized",Toast.LENGTH_LONG).show();
            return false;
        }

        mPrinter.setReceiveEventListener(this);
        return true;
    }

    /**
     * Queues the receipt on mPrinter's command buffer: company header, bill details, one line per
     * printlist row, then totals from _summary. Nothing is sent yet; any exception while queuing
     * shows a toast and returns false.
     */
    private boolean createReceiptData() {

        double totalqty = 0;
        double totalgross = 0;
        StringBuilder textData = new StringBuilder();

        if (mPrinter == null) {
            return false;
        }

        try {

            mPrinter.addTextAlign(1);

            mPrinter.addFeedLine(1);

            mPrinter.addTextStyle(0, 0, 1, -1);

            mPrinter.addTextFont(2);

            textData.append(_headerdata.CompanyName + "\n");
            mPrinter.addText(textData.toString());
            textData.delete(0, textData.length());

            mPrinter.addTextFont(0);

            mPrinter.addTextStyle(0, 0, 0, -1);

            textData.append(_headerdata.Address1+","+_headerdata.Address2 + "\n");
            textData.append(_headerdata.City+" Ph: " + _headerdata.OfficeNo + "\n");
            textData.append(_headerdata.Email + "\n");
            textData.append("TIN No:" + _headerdata.TIN + "\n");
            textData.append("Dining");
            textData.append("\n");
            textData.append("\n");


            mPrinter.addText(textData.toString());
            textData.delete(0, textData.length());

            mPrinter.addTextAlign(0);

            String newformat = "dd-MM-yyyy";
            String oldformat = "yyyy-MM-dd";

            // date is stored as yyyy-MM-dd and printed as dd-MM-yyyy by parsing it and then
            // switching the pattern.
            SimpleDateFormat sdf = new SimpleDateFormat(oldformat);
            Date parsed = null;
            try {
                parsed = sdf.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            sdf.applyPattern(newformat);
            String currentdate = sdf.format(parsed);

            String dt = currentdate+ " " + currenttime;
            // vn holds whatever the voucher task has stored by the time this runs.
            textData.append("  Date:" + currentdate + "                 Bill No:"+vn+"\n");
            textData.append("  User:"+user+"                     Time:" + currenttime + "\n");

            textData.append("  TableNo:"+tablename+"                       Pax:"+ _headerdata.NoofPacks+"\n");
            textData.append("---------------------------------------------\n");
            textData.append("Item                   Qty    Rate      Amount\n");
            textData.append("---------------------------------------------\n");

            for(KOTBillData data:printlist){
                totalqty +=data.Qty;
                totalgross +=data.Gross;
                String pname = "";
                // Names longer than 20 characters are cut to 20 so the columns line up.
                if(data.ProductName.length()>20){
                    pname = data.ProductName.substring(0,20);
                }else{
                    pname = data.ProductName;
                }

                // pad the name column to 20 characters plus the quantity column width
                int padding = 0;
                if(pname.length()<=20){
                    padding = (20 - pname.length())+6;
                }
                // The quantity is right-aligned in padding characters, e.g. a 12-character name
                // gives padding 14, so with rate (9) and amount (10) the line is 12 + 14 + 9 + 10
                // = 45 characters, matching the dashed rules.
                String qty = String.format("%"+padding+"s",data.Qty);
                String rate = String.format("%9s",data.Rate);
                String gross = String.format("%10s",data.Gross);

                textData.append(pname+qty+rate+gross+"\n");
            }

            mPrinter.addText(textData.toString());
            textData.delete(0, textData.length());

            textData.append("---------------------------------------------\n");
            textData.append("Total:                 "+totalqty+"              "+totalgross+"\n");
            textData.append("------------------------------------------------");
            // The discount line appears only when the summed discount is above 0; its label uses
            // the raw typed text.
            if(_summary.Disc>0){
                textData.append("Disc@"+fdisc+"%"+" :                              "+form.format(_summary.Disc)+"\n");
            }
            textData.append("VAT@"+fvat+"% :                            "+form.format(_summary.VAT)+"\n");
            textData.append("ST@"+fst+"% :                              "+ form.format(_summary.ST)+"\n");
            textData.append("SC@"+fsc+" :                               "+form.format(_summary.ServiceCharge)+"\n");
            textData.append("Round Off :                            "+form.format(_summary.RoundOff)+"\n");
            textData.append("------------------------------------------------");
            textData.append("Grand Total                            "+form.format(_summary.BillValue)+"\n");
            textData.append("------------------------------------------------");
            textData.append("--------------Thank you visit Again----------\n");
            textData.append("----BanquetHall of 100 Capacity Available----\n");


            mPrinter.addText(textData.toString());
            textData.delete(0, textData.length());

            mPrinter.addFeedLine(2);

            mPrinter.addCut(1);

        } catch (Exception e) {
            Toast.makeText(this,"Type Conversion failed",Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Drops queued commands, detaches the result listener and releases mPrinter, so the next print
     * starts from a new object.
     */
    private void finalizeObject() {
        if (mPrinter == null) {
            return;
        }

        mPrinter.clearCommandBuffer();

        mPrinter.setReceiveEventListener(null);

        mPrinter = null;
    }
    /**
     * Connects over TCP to SplashScreen.printerAddress when one is set, otherwise to printerip,
     * then opens a transaction; if the transaction cannot begin, the connection is closed and
     * false is returned.
     */
    private boolean connectPrinter() {

        boolean isBeginTransaction = false;

        if (mPrinter == null) {
            return false;
        }

        try {
            if(SplashScreen.printerAddress.length()>0){
                mPrinter.connect("TCP:" + SplashScreen.printerAddress, -2);
            }else{
                mPrinter.connect("TCP:" + printerip, -2);
            }
        } catch (Epos2Exception e) {
            Toast.makeText(this,"Unable to connect printer",Toast.LENGTH_LONG).show();
            return false;
        }

        try {
            mPrinter.beginTransaction();
            isBeginTransaction = true;
        } catch (Exception e) {
            Toast.makeText(this,"Print unsucessfull 3",Toast.LENGTH_LONG).show();
        }
        if (isBeginTransaction == false) {
            try {
                mPrinter.disconnect();
            } catch (Epos2Exception e) {
                return false;
            }
        }
        return isBeginTransaction;
    }

    /**
     * Needs a connected printer that reports itself connected and online; otherwise it disconnects
     * and fails. The queued buffer is then sent SplashScreen.billprints times, one copy each; a
     * count of 0 sends nothing but still returns true.
     */
    private boolean printData() {

        if (mPrinter == null) {
            return false;
        }
        if (!connectPrinter()) {
            return false;
        }
        // The status is read after connecting, so it describes the printer just reached.
        PrinterStatusInfo status = mPrinter.getStatus();

        if (!isPrintable(status)) {
            Toast.makeText(this,status.toString(),Toast.LENGTH_LONG).show();
            try {
                mPrinter.disconnect();
            }
            catch(Exception ex){

            }
            return false;
        }

        try {
            for(int i=0;i<SplashScreen.billprints;i++){
                mPrinter.sendData(-2);
            }
        } catch (Exception e) {
            Toast.makeText(this,"Print unsucessfull 4",Toast.LENGTH_LONG).show();
            try {
                mPrinter.disconnect();
            } catch (Exception ex) {
                return false;
            }

            return false;
        }
        return true;
    }

    /**
     * A null status, a lost connection or an offline printer all count as not printable.
     */
    private boolean isPrintable(PrinterStatusInfo status) {
        if (status == null) {
            return false;
        }
        if (status.getConnection() == Printer.FALSE) {
            return false;
        } else if (status.getOnline() == Printer.FALSE) {
            return false;
        }

        return true;
    }

    /**
     * The printer reports each finished job here; the disconnect is handed to a new thread so
     * endTransaction and disconnect run off the UI thread.
     */
    @Override
    public void onPtrReceive(Printer printer, int code, PrinterStatusInfo status, String printJobId) {
        runOnUiThread(new Runnable() {
            @Override
            public synchronized void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        disconnectPrinter();
                    }
                }).start();
            }
        });
    }

    /**
     * Ends the transaction and disconnects, ignoring failures of either, then releases the printer
     * through finalizeObject.
     */
    private void disconnectPrinter() {
        if (mPrinter == null) {
            return;
        }
        try {
            mPrinter.endTransaction();
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {

                }

            });
        }
        try {
            mPrinter.disconnect();
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {

                }
            });
        }
        finalizeObject();
    }

    /**
     * Loads printlist with the same tax class, table and split filter as Get but the summary
     * transaction type, blocking until it arrives, then starts the voucher number task, which sets
     * vn later.
     */
    public void GetSummaryData(){
        try {
            String spname = SPName.USP_MA_KOTBills.toString();
            String inputxele = "<KOT><KOTData MenuItemId='2755' TaxClassId='"+xmlAttr(_headerdata.TaxClassId)+"' TableNoId='"+ xmlAttr(_headerdata.TableId)+"' SplitId='"+xmlAttr(splitid)+"' /></KOT>";
            String transtype = Transtype.GetPendingKotBillsSummaryData.toString();
            printlist = new GetKOTBillData().execute(spname, inputxele, transtype, serviceurl).get();

        } catch (Exception e) {
            e.printStackTrace();
        }

        GetMaxVoucherNo maxvn = new GetMaxVoucherNo();
        maxvn.execute();
    }

    /**
     * Reads every line of PrinterIP.txt in the FUSIL/DEMOKOT folder on external storage and joins
     * them with no separator, so a one-line file yields just the address. A missing or unreadable
     * file shows the error message and returns what was read, the empty string if nothing.
     */
    public  String GetPrinterIP() {

        StringBuilder sb = new StringBuilder();
        File path = null;
        try {
            path = new File(Environment.getExternalStorageDirectory()
                    + "/FUSIL/DEMOKOT/PrinterIP.txt");
            FileInputStream fIn = new FileInputStream(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    fIn));
            try {
                for (String line = reader.readLine(); line != null; line = reader
                        .readLine()) {
                    sb.append(line);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {

            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
        }
        return sb.toString();
    }

    /**
     * Builds one text block with the thermal printer API's font and feed helpers (header, date and
     * bill number, table and user, items from printlist, totals from _summary) and sends it to
     * SplashScreen.printerAddress SplashScreen.billprints times, pausing 200 ms between copies.
     * Whatever happens, the screen then finishes and restarts itself.
     */
    public void bluetoothprintmechanism(){
        String name=tablename;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        try {
            String printdata = "";
            double total=0;
            Bluetooth_Printer_2inch_ThermalAPI preparePrintData = new Bluetooth_Printer_2inch_ThermalAPI();
            AnalogicsThermalPrinter printer=new AnalogicsThermalPrinter();
            preparePrintData.Reset();

            printdata=printdata+preparePrintData.font_Courier_19("     "+_headerdata.CompanyName);
            printdata=printdata+preparePrintData.font_Courier_19("     "+_headerdata.Address1);
            printdata=printdata+preparePrintData.font_Courier_19("     "+_headerdata.Address2);
            printdata=printdata+preparePrintData.font_Courier_19("     "+_headerdata.Email);
            printdata=printdata+preparePrintData.line_Feed();
            printdata=printdata+preparePrintData.line_Feed();


            // The date prints in its stored yyyy-MM-dd form here, unlike the Epson receipt.
            printdata = printdata + preparePrintData.font_Courier_24(date + "       " + vn);
            printdata =printdata+ preparePrintData.font_Courier_24(name+"          "+user);
            printdata =printdata+preparePrintData.line_Feed();
            printdata =printdata+preparePrintData.line_Feed();
            printdata = printdata + preparePrintData.font_Courier_29("Product   Qty   Rate    Gross");
            printdata =printdata+preparePrintData.font_Courier_29("-----------------------------");

            for(KOTBillData kd:printlist){
                // Each item takes two lines: the name, then quantity, rate and gross indented
                // below it.
                printdata=printdata+preparePrintData.font_Courier_29(kd.ProductName+"\n            "+kd.Qty+"  "+kd.Rate+"    "+kd.Gross);
                // The printed total is the sum of printlist Gross values, not a _summary field.
                total+=kd.Gross;
            }

            printdata =printdata+preparePrintData.font_Courier_29("-----------------------------");
            printdata =printdata+preparePrintData.font_Courier_29("Total                  "+total);
            printdata =printdata+preparePrintData.font_Courier_29("-----------------------------");
            printdata =printdata+preparePrintData.font_Courier_29("VAT@" +fvat + "%"+"          :" + form.format(_summary.VAT)+"\n");
            printdata =printdata+preparePrintData.font_Courier_29("ST@" + fst + "%" + "            : " + form.format(_summary.ST) + "\n");
            printdata =printdata+preparePrintData.font_Courier_29("SC@" + fsc + "             : " + form.format(_summary.ServiceCharge) + "\n");
            printdata =printdata+preparePrintData.font_Courier_29("Round Off           : " + form.format(_summary.RoundOff) + "\n");
            printdata =printdata+preparePrintData.font_Courier_29("-----------------------------");
            printdata =printdata+preparePrintData.font_Courier_29("Grand Total          " + form.format(_summary.BillValue)+"\n");
            printdata =printdata+preparePrintData.font_Courier_29("    Thank You visit Again");
            printdata =printdata+preparePrintData.font_Courier_29("*****************************");
            printdata =printdata+preparePrintData.vertical_Tab();

            for(int i=0;i<SplashScreen.billprints;i++){

                try {
                    printer.Call_PrintertoPrint(SplashScreen.printerAddress, printdata);
                    // A failure other than an interruption leaves the loop through the outer
                    // catch, so the remaining copies are not sent.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }



            }
        }catch (Exception e){
            Toast.makeText(this,"Printing UnSucessfull",Toast.LENGTH_LONG).show();
        }finally{
            finish();
            startActivity(getIntent());
        }
    }

    /**
     * Reports a missing Bluetooth adapter, or closes the screen after asking the user to enable a
     * disabled one; it checks the adapter field as last assigned.
     */
    public void Alertmessage(){

        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available.", Toast.LENGTH_LONG).show();
        } else if (!mBluetoothAdapter.isEnabled()) {
            Toast.makeText(this, "Please enable your BT and re-run this program.", Toast.LENGTH_LONG).show();
            finish();
        }

    }

}
