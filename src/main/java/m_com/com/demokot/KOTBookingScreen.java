package m_com.com.demokot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import m_com.com.demokot.Adapters.CustomAdapter;
import m_com.com.demokot.Adapters.CustomCancellationAdapter;
import m_com.com.demokot.Adapters.CustomSpinnerAdapter;
import m_com.com.demokot.Constants.SPName;
import m_com.com.demokot.Constants.Transtype;
import m_com.com.demokot.CustomControls.CustomButton;
import m_com.com.demokot.Helpers.GetPreviousKOTData;
import m_com.com.demokot.Helpers.GetTablesByMenuItemId;
import m_com.com.demokot.Helpers.GetUnitsList;
import m_com.com.demokot.Helpers.GetUserRights;
import m_com.com.demokot.Helpers.SaveAndUpdateMechanism;
import m_com.com.demokot.Model.KOTBodyData;
import m_com.com.demokot.Model.KOTHeaderData;
import m_com.com.demokot.Model.KotCancellationData;

import myapplication.com.m_fusilsolutions.com.ipportlib.IpConstants;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONStringer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One object plays three listener roles: onClick handles the buttons and images wired in onCreate,
 * onItemSelected handles all six spinners created by the dialogs, and onPtrReceive is the ePOS2
 * printer callback registered by initializeObject.
 */
public class KOTBookingScreen extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener,ReceiveListener {
    KOTBodyData _bodydata;
    SimpleAdapter adapter;
    Button bills, cancel, get, order, products, save, split, table;
    ArrayAdapter<String> btArrayAdapter;
    CustomCancellationAdapter canceladapter;
    ListView canceldialoglistview, searchlistview;
    /**
     * Spinners of the split, ordered and cancellation dialogs; onItemSelected tells them apart by
     * view id, and each is reassigned whenever its dialog is opened again.
     */
    Spinner cancelsplit, canceltables, dialogsplit, dialogtables, spsplit, sptable;
    CustomButton cb;
    SimpleDateFormat dateformat;
    BluetoothDevice device;
    KOTHeaderData maxdata;
    /**
     * Number field of the split dialog, enabled only while a temporary table is selected; its text
     * becomes the split id and split name.
     */
    EditText multisplit;
    CustomSpinnerAdapter myadapter;
    /**
     * ParentId of the last Data element GetTables parsed; onBackPressed sends it to go back one
     * level in the group tree instead of leaving the screen.
     */
    String parentid;
    /**
     * Progress dialog shown by GetProductsByCode while a code lookup runs and dismissed in its
     * onPostExecute.
     */
    ProgressDialog pd;
    ProgressDialog pd1;
    /**
     * Scratch object filled for each Data row by the GetMaxPendingId parser; only its PendingId is
     * read afterwards.
     */
    KOTHeaderData pendingdata;
    Bluetooth_Printer_2inch_ThermalAPI preparePrintData;
    BluetoothServerSocket socket;
    /**
     * Result of GetUserRights for the bills menu item; any value above zero shows the bills button
     * in onCreate and after RefreshActivity. It stays zero when the request throws.
     */
    int userrights;
    public XmlPullParserFactory xmlFactoryObject;
    /**
     * Scratch header object reused by the parsers; each Data or TableData element gets a fresh
     * instance before it is added, so list entries do not share one object.
     */
    public KOTHeaderData _data = new KOTHeaderData();
    /**
     * Header values for every request: session ids from preferences in onCreate, BranchId,
     * Location and BinId from GetConfigurationValues, TableId from the chosen table, and
     * CustomerName and MobileNo from CustomerDialog.
     */
    public KOTHeaderData _headerdata = new KOTHeaderData();
    String spname1 = "",inputxele1 = "", transtype1 = "";
    /**
     * productsxele is the <Mst> document GetProductRates sends; GetProductDetails and
     * GetProductsByCode rebuild it from all of finallist, wrapping bodyxele in startxele and
     * endxele, before each rates request.
     */
    String productsxele = "", finalxele = "", bodyxele = "", startxele = "", endxele = "";
    /**
     * transid is written only by GetMaxTransId.onPostExecute: the next id, or empty after a failed
     * request. SaveMechanism and the cancellation Save embed it in every element they send.
     */
    String transid = "", date = "",user="";
    /**
     * Network printer address read from PrinterIP.txt, with a fixed default when the file gives
     * nothing; connectPrinter uses it only when SplashScreen.printerAddress is empty.
     */
    String printerip="";
    /**
     * Receipt number printed on both receipt layouts, set by GetMaxVoucherNo to the text KOT
     * followed by the server's VN plus one, so VN 41 gives KOT 42.
     */
    String vs = "";
    ImageView account;
    ImageView search;
    /**
     * CustomButton views currently shown by the grid; cleared and refilled whenever GetTables
     * returns or a product opens its unit list.
     */
    private ArrayList mButtons = new ArrayList();
    ListView list, dialoglistview;
    /**
     * Grid of CustomButton views; it is looked up by id again each time a new adapter is set on
     * it.
     */
    GridView grid = null;
    public List<KOTHeaderData> productlist = new ArrayList<KOTHeaderData>();
    /**
     * Lines the user picked: product id, unit, CF, IsAU, quantity, narration and row number. It is
     * the source for productsxele, while _products holds the priced rows the server returns for
     * it; Delete removes the same index from both, so row i of each is taken to be the same line.
     */
    List<KOTHeaderData> finallist = new ArrayList<KOTHeaderData>();
    public KOTBodyData _productdata = new KOTBodyData();
    /**
     * Priced order lines, replaced wholesale by each GetProductRates result; SaveMechanism saves
     * these rows and both receipt builders print them.
     */
    public List<KOTBodyData> _products = new ArrayList<KOTBodyData>();
    /**
     * One map per row of the main list, keyed by the names the SimpleAdapter binds to its four row
     * views.
     */
    ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
    /**
     * Row maps for the previous-orders dialog and for the search dialog, each of which clears it
     * before filling it.
     */
    ArrayList<HashMap<String, String>> dialogoslist = new ArrayList<HashMap<String, String>>();
    /**
     * Last VN read by GetMaxVoucherNo; vs is derived from it.
     */
    int vn = 0;
    /**
     * Row number given to the next line added to finallist; it starts at 1 and grows with each
     * pick and each code-lookup row, and the narration editor matches finallist rows to _products
     * rows by this RNo.
     */
    int rno = 1;
    /**
     * Split letters for the split dialog; onItemSelected turns A to D into split ids 1 to 4, so
     * the order of these entries matters.
     */
    List<String> splitlist = new ArrayList<String>();
    /**
     * Split choices for the ordered and cancellation dialogs; the leading blank maps to split id 0
     * in onItemSelected.
     */
    List<String> dialogsplitlist = new ArrayList<String>();
    String transtype = "", inputxele = "", spname = "";
    /**
     * splitid is sent as DivisionId in the save header: 1 to 4 from the split letter, the typed
     * number for a temporary table, or the DivisionId of a tapped table button. pendingid is the
     * next pending row id, set by GetMaxPendingId and advanced by SaveMechanism once per saved
     * line.
     */
    String selectedtable = "", splitid = "", splitname = "", pendingid = "", currenttime = "";
    /**
     * Table and split chosen in the ordered or cancellation dialog; both dialogs write the same
     * two fields, so each Get button uses whatever was last selected in either.
     */
    String dialogtableid = "", dialogsplitid = "";
    /**
     * Last GetTables result that held tables, used by the split dialog to list table names and to
     * find the chosen table's id and Temporary flag.
     */
    List<KOTHeaderData> tablelist = new ArrayList<KOTHeaderData>();
    /**
     * Tables that have orders, loaded when the ordered or cancellation dialog opens; the spinner
     * text is built from it the same way onItemSelected rebuilds it for matching.
     */
    List<KOTHeaderData> dialogtablelist = new ArrayList<KOTHeaderData>();
    ArrayAdapter<String> tableadapter = null;
    ArrayAdapter<String> splitadapter = null;
    TextView tablename = null;
    TextView totalbill = null;
    TextView totalvalue = null;
    EditText productcode = null;
    /**
     * Lines read back for the previous-orders dialog; they are only displayed and are cleared by
     * RefreshActivity.
     */
    public List<KotCancellationData> _previousproducts = new ArrayList<KotCancellationData>();
    /**
     * Lines of the chosen table and split in the cancellation dialog; their CancelQty values, set
     * through the item editor, decide what Save sends.
     */
    public List<KotCancellationData> _cancelproducts = new ArrayList<KotCancellationData>();
    /**
     * Rows found by SearchDialog; an item tap reads the product id, unit, CF and IsAU from here by
     * list position.
     */
    public List<KotCancellationData> _searchproducts = new ArrayList<KotCancellationData>();
    ArrayAdapter<String> dialogtableadapter = null;
    ArrayAdapter<String> dialogsplitadapter = null;
    ArrayAdapter<String> canceltableadapter = null;
    ArrayAdapter<String> cancelsplitadapter = null;
    /**
     * Set true in the cancellation Save once a line with a positive CancelQty is found; only then
     * is the cancellation request attempted.
     */
    boolean cancellationsave = false;
    /**
     * ePOS2 printer object for the network print path: created by initializeObject, released and
     * set back to null by finalizeObject.
     */
    public Printer mPrinter = null;
    /**
     * Two-decimal format for the gross and rate columns, so 12.5 shows as 12.50.
     */
    DecimalFormat df = new DecimalFormat("0.00");

    /**
     * Runs once per screen: sets up the action bar, copies the session values from the fusil
     * preferences into _headerdata, binds the views, and starts the first requests. The
     * user-rights call waits for its answer, while the table list and configuration values load in
     * background tasks that finish later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kotbookingscreen);
        // The action bar shows the app icon without a title, a blue background, and an up arrow
        // that onOptionsItemSelected turns into a logout prompt.
        ActionBar actionBar = getSupportActionBar();
        getSupportActionBar().setIcon(R.drawable.icon);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#1e90ff")));

        // date is today as year-month-day; every header, voucher and receipt uses it, and
        // createReceiptData parses it back with this exact pattern.
        dateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        date = dateformat.format(new Date());
        // Missing keys read as empty strings, which then go into request XML as empty attributes.
        SharedPreferences sp = getSharedPreferences("fusil", MODE_PRIVATE);
        _headerdata.UserCodeId = sp.getString("UserCodeId", "");
        _headerdata.BranchCodeId = sp.getString("BranchCodeId", "");
        _headerdata.SectionId = sp.getString("SectionId", "");
        _headerdata.PriceListId = sp.getString("PriceListId", "");
        _headerdata.UserId = sp.getString("UserId", "");
        _headerdata.UserRoleId = sp.getString("UserRoleId", "");
        _headerdata.CompanyName = sp.getString("CompanyName", "");
        _headerdata.Address1 = sp.getString("Address1", "");
        _headerdata.Address2 = sp.getString("Address2", "");
        user = sp.getString("UserName", "");
        tablename = (TextView) findViewById(R.id.txttable);
        totalbill = (TextView) findViewById(R.id.txttotbill);
        products = (Button) findViewById(R.id.btnproducts);
        save = (Button) findViewById(R.id.btnsave);
        get = (Button) findViewById(R.id.btnget);
        table = (Button) findViewById(R.id.btntables);
        split = (Button) findViewById(R.id.btnsplit);
        order = (Button) findViewById(R.id.btnordered);
        cancel = (Button) findViewById(R.id.btncancel);
        productcode = (EditText) findViewById(R.id.editcode);
        list = (ListView) findViewById(R.id.listview1);
        bills = (Button) findViewById(R.id.btnbills);
        account = (ImageView) findViewById(R.id.account);
        search = (ImageView) findViewById(R.id.search);
        account.setOnClickListener(this);
        search.setOnClickListener(this);

        // Waits on get() so the bills button can be decided before the screen shows; any failure
        // is printed and leaves userrights at zero.
        try {
            String spname = "USP_MA_KOTBills";
            String inputxele = "<UserData MenuItemId='2762' UserRoleId='" + _headerdata.UserRoleId + "' />";
            String transtype = "GetUserRightsForKotBills";
            userrights = new GetUserRights().execute(spname, inputxele, transtype, IpConstants.IpAddress + ":" + IpConstants.PortNo).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Bills and the table label take turns: bills shows while no table is chosen, and choosing
        // a table hides bills and shows the label.
        if (userrights>0) {
            bills.setVisibility(View.VISIBLE);
            tablename.setVisibility(View.GONE);
        }
        // GetTables takes no parameters and reads spname, inputxele and transtype from these
        // fields when it runs, so each caller sets all three right before execute.
        transtype = "GetSectionwiseTablesListWithoutUserId";
        inputxele = "<Mst SectionId='" + _headerdata.SectionId + "' UserId='" + _headerdata.UserId + "' />";
        spname = "USP_MA_ConferenceBooking";
        GetTables tables = new GetTables();
        tables.execute();
        // The order matters: onItemSelected maps these letters to split ids 1 to 4.
        splitlist.add("A");
        splitlist.add("B");
        splitlist.add("C");
        splitlist.add("D");
        table.setOnClickListener(this);
        products.setOnClickListener(this);
        save.setOnClickListener(this);
        split.setOnClickListener(this);
        get.setOnClickListener(this);
        order.setOnClickListener(this);
        cancel.setOnClickListener(this);
        bills.setOnClickListener(this);
        // Loads the default branch, location and bin into _headerdata; the save and cancellation
        // requests read those values.
        GetConfigurationValues values = new GetConfigurationValues();
        values.execute();
        // currenttime is first set here and refreshed by SaveMechanism; the cancellation Save and
        // the network receipt use whatever value it holds then.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss");
        currenttime = dateFormatter.format(new Date());
        // The leading blank lets the ordered and cancellation dialogs start with no split, which
        // onItemSelected turns into split id 0.
        dialogsplitlist.add(" ");
        dialogsplitlist.add("A");
        dialogsplitlist.add("B");
        dialogsplitlist.add("C");
        dialogsplitlist.add("D");
        // An empty result, from a missing or empty file, falls back to a fixed default address.
        printerip=GetPrinterIP();
        if(printerip.equals(""))
            printerip="192.168.1.201";
    }

    // Escapes user text before it is placed in an XML attribute
    private static String escapeXml(String value) {
        if (value == null)
            return null;
        return value.replace("&", "&amp;").replace("'", "&apos;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Reads PrinterIP.txt under FUSIL/DEMOKOT on external storage and joins its lines with no
     * separator, so a trailing newline adds nothing. On an IOException the message is shown as a
     * toast and whatever was read so far is returned, which is empty when the file cannot be
     * opened.
     */
    public String GetPrinterIP()
    {
        StringBuilder sb=new StringBuilder();
        try
        {
            File path = new File(Environment.getExternalStorageDirectory() + "/FUSIL/DEMOKOT/PrinterIP.txt");
            FileInputStream fIn = new FileInputStream(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fIn));
            try {
                String aDataRow = reader.readLine();
                while (aDataRow != null)
                {
                    sb.append(aDataRow);
                    aDataRow = reader.readLine();
                }
            } finally {
                // The finally block closes the reader even when readLine throws; the outer catch
                // then still reports the error.
                reader.close();
            }
        }
        catch(IOException ex)
        {
            Toast.makeText(getBaseContext(), ex.getMessage(),Toast.LENGTH_SHORT).show();
        }
        return sb.toString();
    }

    /**
     * Inflates the refresh and exit items that onOptionsItemSelected handles.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    /**
     * Refresh resets the order and reloads the tables; exit opens the login screen directly; the
     * home arrow asks first and opens it on OK. This activity is not finished in any of these
     * cases, and every item returns true.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh_menu_item:
                RefreshActivity();
                break;
            case R.id.exit_menu_item:
                Intent login = new Intent(KOTBookingScreen.this, KOTLoginScreen.class);
                startActivity(login);
                break;
            case android.R.id.home:
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        this);

                alertDialogBuilder
                        .setTitle("Are You Want to Logout?");

                alertDialogBuilder.setCancelable(false).setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                Intent intent = new Intent(KOTBookingScreen.this, KOTLoginScreen.class);
                                startActivity(intent);
                            }
                        });

                alertDialogBuilder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                break;
        }
        return true;
    }

    /**
     * Back does not leave the screen: it reloads product groups for parentid through GetTables,
     * moving one level up the tree shown in the grid.
     */
    public void onBackPressed() {
        spname = "USP_MA_KOT";
        transtype = "GetProductGroupsOnBack";
        inputxele = "<Mst MstId='" + parentid + "' SectionId='" + _headerdata.SectionId + "' />";
        GetTables productchilds = new GetTables();
        productchilds.execute();
    }

    /**
     * Used for the main list, registered by GetProductRates; offers a single Delete action.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Select the Action");
        menu.add(1, v.getId(), 1, "Delete");
    }

    /**
     * Delete drops the long-pressed row from _products and finallist and redraws the list and
     * total from what remains.
     */
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        final int position1 = position;

        try {

            if (item.getTitle() == "Delete") {
                // Both lists lose the same index, which is right only while row i of _products is
                // the priced copy of row i of finallist. Removing from finallist also keeps the
                // line out of the next productsxele.
                _products.remove(position1);
                finallist.remove(position1);
                Toast.makeText(this, "Product deleted sucessfully", Toast.LENGTH_LONG).show();
                oslist.clear();
                if(_products.size()>0) {
                    // The total is summed from Gross of the remaining rows; rows of 2 x 50 and 1 x
                    // 30 give 100 and 30, so the label reads Total:130.0.
                    double billvalue = 0;
                    for (KOTBodyData pdata : _products) {
                        billvalue += pdata.Gross;
                        totalbill.setText("Total:" + String.valueOf(billvalue));
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("ProductName", pdata.ProductName);
                        map.put("Qty", String.valueOf(pdata.Qty));
                        map.put("Rate", String.valueOf(pdata.Rate));
                        map.put("Gross", df.format(pdata.Gross));
                        oslist.add(map);
                        // A new adapter is set on each pass; the one from the last pass sees every
                        // row of oslist.
                        adapter = new SimpleAdapter(this, oslist, R.layout.kotlistview, new String[]{"ProductName", "Qty", "Rate", "Gross"}, new int[]{R.id.row1, R.id.row2, R.id.row3, R.id.row4});
                        list.setAdapter(adapter);
                        adapter = null;
                    }
                }
                else
                {
                    // No rows left: the list and the total are emptied.
                    list.setAdapter(null);
                    totalbill.setText("");
                }
            } else if (item.getTitle() == "Edit") {
                LayoutInflater li = LayoutInflater.from(this);
                View promptsView = li.inflate(R.layout.promptwindow, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        this);
                alertDialogBuilder.setView(promptsView);
                final EditText editTextDialogUserInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        oslist.clear();
                        String Mst = _products.get(position1).MstId;
                        for (KOTBodyData pdata : _products) {
                            String productname = pdata.ProductName;
                            String MstId = pdata.MstId;
                            if (MstId == Mst) {
                                pdata.Qty = Integer.parseInt(editTextDialogUserInput.getText().toString());
                            }
                            double qty = pdata.Qty;
                            double rate = pdata.Rate;
                            double gross = qty * rate;
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("ProductName", productname);
                            map.put("Qty", String.valueOf(qty));
                            map.put("Rate", String.valueOf(rate));
                            map.put("Gross", String.valueOf(gross));
                            oslist.add(map);
                            adapter = new SimpleAdapter(KOTBookingScreen.this, oslist, R.layout.kotlistview, new String[]{"ProductName", "Qty", "Rate", "Gross"}, new int[]{R.id.row1, R.id.row2, R.id.row3, R.id.row4});
                            list.setAdapter(adapter);
                            adapter = null;
                        }
                    }
                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Turns each Data element of a rates reply into a KOTBodyData with name, quantity, rate,
     * product id, unit, type, narration and row number. Gross is computed here as Qty times Rate
     * rather than read, so quantity 3 at rate 40.5 gives 121.5. A missing or non-numeric Qty,
     * Rate, Unit or RNo throws, ends the loop, and the rows parsed before it are returned.
     */
    public List<KOTBodyData> ProductsXelementParsing(XmlPullParser myParser) {
        int event;
        List<KOTBodyData> parselist = new ArrayList<KOTBodyData>();
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.END_TAG:
                        // Attributes are read when the Data end tag arrives; every other event
                        // only advances the parser.
                        if (name.equals("Data")) {
                            _productdata = new KOTBodyData();
                            _productdata.ProductName = myParser.getAttributeValue(null, "ProductName");
                            _productdata.Qty = Integer.parseInt(myParser.getAttributeValue(null, "Qty"));
                            _productdata.Rate = Double.parseDouble(myParser.getAttributeValue(null, "Rate"));
                            _productdata.MstId = myParser.getAttributeValue(null, "MstId");
                            _productdata.Gross = _productdata.Qty * _productdata.Rate;
                            _productdata.Unit = Long.parseLong(myParser.getAttributeValue(null, "Unit"));
                            _productdata.ProductType = myParser.getAttributeValue(null, "ProductType");
                            _productdata.Narration = myParser.getAttributeValue(null, "Narration");
                            _productdata.RNo = Integer.parseInt(myParser.getAttributeValue(null, "RNo"));
                            parselist.add(_productdata);
                        }
                        break;
                    case XmlPullParser.TEXT:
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
     * Maps each Data element to a KOTHeaderData with name, code, type, id, group, description and
     * unit; GetProductsByCode uses it. Parsing stops at the first error, keeping the rows already
     * read.
     */
    public List<KOTHeaderData> parseXMLAndStoreIt(XmlPullParser myParser) {
        int event;
        List<KOTHeaderData> parselist = new ArrayList<KOTHeaderData>();
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("Data")) {
                            _data = new KOTHeaderData();
                            _data.Name = myParser.getAttributeValue(null, "Name");
                            _data.Code = myParser.getAttributeValue(null, "Code");
                            _data.TypeId = myParser.getAttributeValue(null, "TypeId");
                            _data.MstId = myParser.getAttributeValue(null, "MstId");
                            _data.GroupId = myParser.getAttributeValue(null, "GroupId");
                            _data.Description = myParser.getAttributeValue(null, "Description");
                            _data.UnitId = myParser.getAttributeValue(null,"UnitId");
                            parselist.add(_data);
                        }
                        break;
                    case XmlPullParser.TEXT:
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
     * Copies the DefaultValue of the Branch, Location and Storage Bin rows into
     * _headerdata.BranchId, Location and BinId; a later row for the same column overwrites an
     * earlier one. The returned list is never filled, so callers get the results through
     * _headerdata.
     */
    public List<KOTHeaderData> ParseConfigurationXML(XmlPullParser myParser) {
        int event;
        List<KOTHeaderData> parselist = new ArrayList<KOTHeaderData>();
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("HeaderData")) {
                            // A HeaderData row without ColumnName throws here, which ends parsing
                            // with the values set so far.
                            if (myParser.getAttributeValue(null, "ColumnName").equals("Branch"))
                                _headerdata.BranchId = myParser.getAttributeValue(null, "DefaultValue");
                            if (myParser.getAttributeValue(null, "ColumnName").equals("Location"))
                                _headerdata.Location = myParser.getAttributeValue(null, "DefaultValue");
                            if (myParser.getAttributeValue(null, "ColumnName").equals("Storage Bin"))
                                _headerdata.BinId = myParser.getAttributeValue(null, "DefaultValue");
                        }
                        break;
                    case XmlPullParser.TEXT:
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
     * Dispatches every click wired in onCreate by view id. filteredtablelist is used only by the
     * split case to list each table id once.
     */
    public void onClick(View v) {
        List<String> filteredtablelist = new ArrayList<>();
        switch (v.getId()) {
            case R.id.account:
                CustomerDialog();
                break;

            // Opens the bills screen; the button is only visible when userrights is above zero.
            case R.id.btnbills: {
                Intent bills = new Intent(KOTBookingScreen.this, KOTBillsScreen.class);
                startActivity(bills);
                break;
            }
            // Cancellation: loads the tables with orders, waits for them, and opens a dialog to
            // pick a table and split, fetch its lines, enter cancel quantities and save them.
            case R.id.btncancel: {
                int ctablecount = 0;
                List<String> ctdfinallist = new ArrayList<>();
                try {
                    spname = "USP_MA_KOT";
                    inputxele = "<KOT><KOTData MenuItemId='2755' TypeId='1755' UserId='"+ _headerdata.UserId + "' /></KOT>";
                    transtype = "GetAllKOTsTablesListInKOTCan";
                    // Waits on get(); a failure leaves the count at zero, which shows the
                    // no-orders toast instead of the dialog.
                    dialogtablelist = new GetTablesByMenuItemId().execute(spname, inputxele, transtype, IpConstants.IpAddress + ":" + IpConstants.PortNo).get();
                    ctablecount = dialogtablelist.size();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (ctablecount > 0) {
                    LayoutInflater li1 = LayoutInflater.from(this);
                    View promptsView1 = li1.inflate(R.layout.kotcancellationdialog, null);
                    AlertDialog.Builder alertDialogbuilder = new AlertDialog.Builder(this);
                    alertDialogbuilder.setView(promptsView1);
                    canceltables = (Spinner) promptsView1.findViewById(R.id.canceltables);
                    cancelsplit = (Spinner) promptsView1.findViewById(R.id.cancelsplit);
                    Button dialogcancel=(Button)promptsView1.findViewById(R.id.cancelget);
                    canceldialoglistview = (ListView) promptsView1.findViewById(R.id.cancellistview);
                    // Temporary tables are listed as Name plus DivisionId, so table T5 with
                    // DivisionId 7 shows as T57; onItemSelected rebuilds the same string to find
                    // the row.
                    for (KOTHeaderData tabledata : dialogtablelist) {
                        String name;
                        if(tabledata.Temporary==1)
                            name=tabledata.Name+tabledata.DivisionId;
                        else
                            name=tabledata.Name;
                        ctdfinallist.add(name);
                    }
                    ArrayAdapter<String> canceltableadapter = new ArrayAdapter<String>(this, R.layout.spinner_item, ctdfinallist);
                    canceltables.setAdapter(canceltableadapter);
                    canceltables.setOnItemSelectedListener(this);
                    canceltableadapter.notifyDataSetChanged();
                    cancelsplitadapter = new ArrayAdapter<String>(this, R.layout.spinner_item, dialogsplitlist);
                    cancelsplit.setAdapter(cancelsplitadapter);
                    cancelsplit.setOnItemSelectedListener(this);
                    cancelsplitadapter.notifyDataSetChanged();
                    alertDialogbuilder.setCancelable(false);
                    alertDialogbuilder.setTitle("Please select table and split for cancellation");
                    // Get button of the dialog: asks for a fresh transaction id and loads the
                    // lines of the chosen table and split.
                    dialogcancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // transid is set by this task's onPostExecute only after this
                                // handler returns, so Save must follow Get for the request to
                                // carry an id.
                                GetMaxTransId transid = new GetMaxTransId();
                                transid.execute();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            int size=0;
                            try
                            {
                                String spname = "USP_MA_KOT";
                                String inputxele = "<KOT><KOTData MenuItemId='2755' TableNoId='" + dialogtableid + "' SplitId='"+dialogsplitid+"' /></KOT>";
                                String transtype = "GetTableWiseKOTs";
                                // Waits for the lines; a failure leaves size at zero, which
                                // empties the list and shows a toast.
                                _cancelproducts = new GetPreviousKOTData().execute(spname,inputxele,transtype,IpConstants.IpAddress+":"+IpConstants.PortNo).get();
                                size=_cancelproducts.size();
                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }
                            if(size>0)
                            {
                                canceladapter=new CustomCancellationAdapter(KOTBookingScreen.this,_cancelproducts);
                                canceldialoglistview.setAdapter(canceladapter);
                                canceldialoglistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // Only lines with an empty narration can be cancelled;
                                        // other lines get the taken-up toast.
                                        if(_cancelproducts.get(position).Narration.equals(""))
                                        {
                                            final int pos=position;
                                            LayoutInflater li = LayoutInflater.from(KOTBookingScreen.this);
                                            View promptsView = li.inflate(R.layout.editwindowdialog, null);
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                                    KOTBookingScreen.this);
                                            alertDialogBuilder.setView(promptsView);
                                            final EditText qty = (EditText) promptsView.findViewById(R.id.editqty);
                                            final EditText cancelqty = (EditText) promptsView.findViewById(R.id.editcanqty);
                                            cancelqty.setFocusable(true);
                                            alertDialogBuilder.setCancelable(false);
                                            alertDialogBuilder.setTitle("Please enter the cancel qty..");
                                            // Pre-fills from every line with the same RNo: the
                                            // ordered quantity, and 0 as the cancel quantity.
                                            int Rno=_cancelproducts.get(pos).RNo;
                                            for(KotCancellationData pdata:_cancelproducts)
                                            {
                                                if(pdata.RNo==Rno)
                                                {
                                                    qty.setText(String.valueOf(pdata.Qty));
                                                    cancelqty.setText("0");
                                                }
                                            }
                                            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Sets CancelQty on each line with this RNo when it
                                                    // does not exceed the ordered quantity: ordered 3
                                                    // and cancel 2 stores 2, while cancel 4 keeps the
                                                    // old value and shows a toast. The list is then
                                                    // rebuilt to show the new values.
                                                    double qty1=Double.parseDouble(cancelqty.getText().toString());
                                                    int RNO=_cancelproducts.get(pos).RNo;
                                                    for(KotCancellationData pdata:_cancelproducts)
                                                    {
                                                        if(RNO==pdata.RNo)
                                                        {
                                                            if(qty1<=pdata.Qty)
                                                                pdata.CancelQty=Double.parseDouble(cancelqty.getText().toString());
                                                            else
                                                                Toast.makeText(KOTBookingScreen.this,"Cancel qty would not greater than ordered qty",Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                    canceladapter=new CustomCancellationAdapter(KOTBookingScreen.this,_cancelproducts);
                                                    canceldialoglistview.setAdapter(canceladapter);
                                                }
                                            })
                                                    .setNegativeButton("Cancel",
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    dialog.cancel();
                                                                }
                                                            });

                                            AlertDialog alertDialog = alertDialogBuilder.create();
                                            alertDialog.show();
                                        }
                                        else
                                        {
                                            Toast.makeText(KOTBookingScreen.this,"Taken up products cannot be cancelled",Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                            else
                            {
                                Toast.makeText(KOTBookingScreen.this,"There are no ordered products to cancel",Toast.LENGTH_LONG).show();
                                canceldialoglistview.setAdapter(null);
                            }
                        }
                    });
                    // Save: builds a <Delete> document from the lines with a positive CancelQty
                    // and posts it with KOTCancelMechanism, waiting for the answer.
                    alertDialogbuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        String result = "";

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            String sxele = "<Delete>";
                            String exele = "</Delete>";
                            String spname = "USP_MA_KOT";
                            String transtype = "KOTCancelMechanism";
                            String pendingxele = "", productsxele = "";
                            // Row numbers restart at 1 for each save and count only the lines
                            // sent.
                            int rno = 1;
                            String voucherxele = "<VoucherData TransId='" + transid + "' UserId='" + _headerdata.UserId + "' CreatedDate='"+date+"' CreatedTime='"+currenttime+"' />";
                            // DivisionId carries the dialog's split id, not the main screen's
                            // splitid.
                            String headerxele = "<HeaderData Date='" + date + "' TransId='" + transid + "' BranchId='" + _headerdata.BranchId  + "' LocationId='" + _headerdata.Location + "' DivisionId='" + dialogsplitid + "' PriceListId='" + _headerdata.PriceListId + "' BinId='" + _headerdata.BinId + "' />";
                            String kotxele = "<KOTHeaderData TransId='" + transid + "' SectionId='" + _headerdata.SectionId + "' TableNoId='" + dialogtableid + "' />";
                            // Each cancelled line adds one ProductsData and one PendingData with
                            // the same rno. Gross and Net are CancelQty times Rate, so cancelling
                            // 2 at 45 sends 90.0, and PendingSetoffValue carries the cancelled
                            // quantity against the line's PendingSetOffId.
                            for (KotCancellationData data : _cancelproducts) {
                                if(data.CancelQty>0) {
                                    cancellationsave=true;
                                    String product = data.MstId;
                                    double qty = data.CancelQty;
                                    double rt = data.Rate;
                                    double gross = qty * rt;
                                    productsxele += "<ProductsData TransId='" + transid + "' RNo='" + rno + "' ProductId='" + product + "' Qty='" + qty + "' Rate='" + rt + "' Gross='" + gross + "' Net='" + gross + "' BinId='" + _headerdata.BinId + "' LocationId='" + _headerdata.Location+"' Narration1='" + data.Narration + "' />";
                                    pendingxele += "<PendingData PendingId='" + data.PendingSetOffId + "' TransId='" + transid + "' RNo='" + rno + "'  PendingSetoffValue='" + qty + "' />";
                                    rno++;
                                }
                            }
                            // The parts follow a fixed order inside <Delete>: voucher, header,
                            // table header, then all product rows, then all pending rows.
                            String inputxele = sxele + voucherxele + headerxele + kotxele + productsxele + pendingxele + exele;
                            try {
                                // The request is attempted only when some line has a positive
                                // cancel quantity; otherwise the user is asked to enter one.
                                if(cancellationsave==true) {
                                    // No transaction id yet, or its request failed: nothing is sent.
                                    if(transid.length()>0)
                                        result = new SaveAndUpdateMechanism().execute(spname, inputxele, transtype, IpConstants.IpAddress + ":" + IpConstants.PortNo).get();
                                }
                                else
                                {
                                    Toast.makeText(getApplicationContext(),"Enter Cancel Qty",Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                            }
                            // Only the exact text success counts, and then the loaded lines are
                            // dropped. An empty result, whether nothing was sent or the call
                            // failed, shows the failure toast once lines were marked.
                            if ("success".equals(result)) {
                                Toast.makeText(getApplicationContext(), "Transaction saved successfullly", Toast.LENGTH_LONG).show();
                                _cancelproducts.clear();
                            }
                            else if (cancellationsave)
                                Toast.makeText(getApplicationContext(), "Transaction not saved", Toast.LENGTH_LONG).show();
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog = alertDialogbuilder.create();
                    alertDialog.show();
                }
                else
                    Toast.makeText(getApplicationContext(), "No orders done to cancel", Toast.LENGTH_LONG).show();
                break;
            }
            // Code lookup: hides the keyboard and starts GetProductsByCode when a code was typed.
            case R.id.btnget: {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                list.setVisibility(View.VISIBLE);
                if (productcode.getText().toString().length() > 0) {
                    GetProductsByCode getcode = new GetProductsByCode();
                    getcode.execute();
                } else {
                    Toast.makeText(this, "Please enter valid code", Toast.LENGTH_LONG).show();

                }
                break;
            }
            // Previous orders: the same table list as cancellation, but the dialog only displays
            // lines already ordered for the chosen table and split.
            case R.id.btnordered: {
                int tablecount = 0;
                List<String> tdfinallist = new ArrayList<>();
                try {
                    spname = "USP_MA_KOT";
                    inputxele = "<KOT><KOTData MenuItemId='2755' TypeId='1755' UserId='" + _headerdata.UserId + "' /></KOT>";
                    transtype = "GetAllKOTsTablesListInKOTCan";
                    dialogtablelist = new GetTablesByMenuItemId().execute(spname, inputxele, transtype, IpConstants.IpAddress + ":" + IpConstants.PortNo).get();
                    tablecount = dialogtablelist.size();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (tablecount > 0) {
                    LayoutInflater li = LayoutInflater.from(this);
                    View promptsView = li.inflate(R.layout.customviewwindow, null);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            this);
                    alertDialogBuilder.setView(promptsView);
                    dialogtables = (Spinner) promptsView.findViewById(R.id.dialogtables);
                    dialogsplit = (Spinner) promptsView.findViewById(R.id.dialogsplit);
                    Button dialogget = (Button) promptsView.findViewById(R.id.dialogget);
                    totalvalue = (TextView) promptsView.findViewById(R.id.dialogtotal);
                    dialoglistview = (ListView) promptsView.findViewById(R.id.dialoglistview);
                    dialogsplitadapter = new ArrayAdapter<String>(this, R.layout.spinner_item, dialogsplitlist);
                    dialogsplit.setAdapter(dialogsplitadapter);
                    dialogsplit.setOnItemSelectedListener(this);
                    dialogsplitadapter.notifyDataSetChanged();
                    for (KOTHeaderData tabledata : dialogtablelist) {
                        String name;
                        if(tabledata.Temporary==1)
                            name=tabledata.Name+tabledata.DivisionId;
                        else
                            name=tabledata.Name;
                        tdfinallist.add(name);
                    }
                    dialogtableadapter = new ArrayAdapter<String>(this, R.layout.spinner_item, tdfinallist);
                    dialogtables.setAdapter(dialogtableadapter);
                    dialogtables.setOnItemSelectedListener(this);
                    dialogtableadapter.notifyDataSetChanged();
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setTitle("Please select table and split");
                    // Loads the lines with GetPreviousKOTDataBasedOnTableNo for dialogtableid and
                    // dialogsplitid and shows name, quantity and gross; when none come back the
                    // list is emptied.
                    dialogget.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int size = 0;
                            try {
                                String spname = "USP_MA_KOT";
                                String inputxele = "<KOT><KOTData MenuItemId='2755' TableNoId='" + dialogtableid + "' SplitId='" + dialogsplitid + "' /></KOT>";
                                String transtype = "GetPreviousKOTDataBasedOnTableNo";
                                _previousproducts = new GetPreviousKOTData().execute(spname, inputxele, transtype, IpConstants.IpAddress + ":" + IpConstants.PortNo).get();
                                size = _previousproducts.size();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Each tap on Get clears and refills the rows, so the dialog shows
                            // only the latest table and split.
                            if (size > 0) {
                                dialogoslist.clear();
                                for (KotCancellationData pdata : _previousproducts) {
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("ProductName", pdata.ProductName);
                                    map.put("Qty", String.valueOf(pdata.Qty));
                                    map.put("Gross", df.format(pdata.Gross));
                                    dialogoslist.add(map);
                                    adapter = new SimpleAdapter(KOTBookingScreen.this, dialogoslist, R.layout.previousproductlistview, new String[]{"ProductName", "Qty", "Gross"}, new int[]{R.id.row1, R.id.row2, R.id.row3});
                                    dialoglistview.setAdapter(adapter);
                                }
                            } else {
                                Toast.makeText(KOTBookingScreen.this, "There are no ordered products", Toast.LENGTH_LONG).show();
                                dialoglistview.setAdapter(null);
                            }
                        }
                    });
                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                            .setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else
                    Toast.makeText(this, "No orders had done", Toast.LENGTH_LONG).show();

                break;
            }
            // Starts product entry for the current table: shows the total, hides cancellation, and
            // loads the section's product groups into the grid.
            case R.id.btnproducts: {
                totalbill.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.GONE);
                transtype = "GetProductGroupsSectionWise";
                // Groups are requested for the section id with TypeId 1119; GetTables labels them
                // by Name because they are not table rows.
                inputxele = "<Mst MstId='" + _headerdata.SectionId + "' TypeId='1119'  />";
                spname = "USP_MA_KOT";
                GetTables productgroups = new GetTables();
                productgroups.execute();
                break;
            }
            // Save runs three tasks in this order. AsyncTask.execute queues them on its serial
            // executor, so GetMaxTransId has set transid before GetMaxPendingId's onPostExecute
            // checks it and starts SaveMechanism. An empty order is not saved.
            case R.id.btnsave:
                if (_products.size() > 0) {
                    new GetMaxVoucherNo().execute();
                    GetMaxTransId gettransid = new GetMaxTransId();
                    gettransid.execute();
                    GetMaxPendingId pending=new GetMaxPendingId();
                    pending.execute();
                } else
                    Toast.makeText(this, "Please enter some products", Toast.LENGTH_LONG).show();
                break;
            // Split dialog: lets the user pick a table and either a split letter or, for a
            // temporary table, a split number typed by hand.
            case R.id.btnsplit: {
                List<String> tfinallist = new ArrayList<>();
                LayoutInflater inflate = LayoutInflater.from(this);
                View stockdialog = inflate.inflate(R.layout.kotdialogwindow, null);
                AlertDialog.Builder alertdialogBuilder = new AlertDialog.Builder(this);
                alertdialogBuilder.setView(stockdialog);
                alertdialogBuilder.setCancelable(false);
                alertdialogBuilder.setTitle("Please select split combination?");
                sptable = (Spinner) stockdialog.findViewById(R.id.sptable);
                spsplit = (Spinner) stockdialog.findViewById(R.id.spsplit);
                multisplit=(EditText)stockdialog.findViewById(R.id.multisplit);
                // Rows are kept only for the first occurrence of each MstId, so a table listed
                // with several splits appears once.
                for (KOTHeaderData tabledata : tablelist) {
                    if (!filteredtablelist.contains(tabledata.MstId)) {
                        String name = tabledata.Name;
                        tfinallist.add(name);
                        filteredtablelist.add(tabledata.MstId);
                    }
                }
                tableadapter = new ArrayAdapter<String>(this, R.layout.spinner_item, tfinallist);
                sptable.setAdapter(tableadapter);
                sptable.setOnItemSelectedListener(this);
                tableadapter.notifyDataSetChanged();
                splitadapter = new ArrayAdapter<String>(this, R.layout.spinner_item, splitlist);
                spsplit.setAdapter(splitadapter);
                spsplit.setOnItemSelectedListener(this);
                splitadapter.notifyDataSetChanged();
                // Both branches below run after the bills button is hidden and the table label
                // shown, even when a typed split is refused.
                alertdialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bills.setVisibility(View.GONE);
                        tablename.setVisibility(View.VISIBLE);
                        // Temporary tables take the typed number as both split id and name, and it
                        // must be above 4: table T5 with 6 becomes T56 with splitid 6, while 1 to
                        // 4 are refused. Regular tables keep the split chosen in the spinner.
                        if (IsTemporaryTable == true) {
                            String msplit = multisplit.getText().toString();
                            if (msplit.length() > 0 && Integer.parseInt(msplit) > 4) {
                                dialog.cancel();
                                splitname = msplit;
                                splitid = msplit;
                                tablename.setText(selectedtable + splitname);
                                transtype = "GetProductGroupsSectionWise";
                                inputxele = "<Mst MstId='" + _headerdata.SectionId + "' TypeId='1119'  />";
                                spname = "USP_MA_KOT";
                                GetTables productgroups = new GetTables();
                                productgroups.execute();
                            }
                            else
                                Toast.makeText(KOTBookingScreen.this, "Please enter value greater than 4", Toast.LENGTH_LONG).show();
                        } else {
                            dialog.cancel();
                            tablename.setText(selectedtable + splitname);
                            transtype = "GetProductGroupsSectionWise";
                            inputxele = "<Mst MstId='" + _headerdata.SectionId + "' TypeId='1119'  />";
                            spname = "USP_MA_KOT";
                            GetTables productgroups = new GetTables();
                            productgroups.execute();
                        }
                    }
                });
                alertdialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = alertdialogBuilder.create();
                dialog.show();
                break;
            }
            case R.id.btntables:
                RefreshActivity();
                break;
            case R.id.search:
                SearchDialog();
                break;
        }
    }

    /**
     * Stores the typed customer name and mobile on _headerdata; SaveMechanism sends them escaped
     * as RefBillNo and LRNo. Closing the dialog without the button stores nothing.
     */
    public void CustomerDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.customerinfo);
        dialog.setTitle("Customer Info");
        final EditText name = (EditText) dialog.findViewById(R.id.etcustomername);
        final EditText mobileno = (EditText) dialog.findViewById(R.id.etcustomermobile);
        Button save = (Button) dialog.findViewById(R.id.btncustomer);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _headerdata.CustomerName = name.getText().toString();
                _headerdata.MobileNo = mobileno.getText().toString();
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Product search: wraps the escaped text in % on both sides, so pan is sent as
     * SearchItem='%pan%', and lists each hit with its rate. Tapping a hit closes the dialog and
     * adds it like a grid pick, with TypeId 1119 and the hit's unit, CF and IsAU.
     */
    public void SearchDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.searchwindow);
        dialog.setTitle("Product Search");
        final EditText name = (EditText) dialog.findViewById(R.id.searchitem);
        Button get = (Button) dialog.findViewById(R.id.btnsearch);
        searchlistview = (ListView) dialog.findViewById(R.id.searchlistview);
        get.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int size=0;
                try
                {
                    String inputxele = "<Mst SearchItem='%" + escapeXml(name.getText().toString()) + "%' />";
                    _searchproducts = new GetPreviousKOTData().execute(SPName.USP_MA_KOTBills.toString(), inputxele, Transtype.GetProductsOnSearch.toString(), IpConstants.IpAddress + ":" + IpConstants.PortNo).get();
                    size=_searchproducts.size();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                if(size>0)
                {
                    dialogoslist.clear();
                    for (KotCancellationData pdata : _searchproducts) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("ProductName", pdata.ProductName);
                        map.put("Rate", df.format(pdata.Rate));
                        dialogoslist.add(map);
                        adapter = new SimpleAdapter(KOTBookingScreen.this, dialogoslist, R.layout.search_list_item, new String[]{"ProductName", "Rate"}, new int[]{R.id.row1, R.id.row2});
                        searchlistview.setAdapter(adapter);
                        searchlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                                dialog.cancel();
                                GetProductDetails(_searchproducts.get(pos).MstId, String.valueOf(_searchproducts.get(pos).Unit), _searchproducts.get(pos).CF, _searchproducts.get(pos).ProductName, "1119", _searchproducts.get(pos).IsAU);
                            }
                        });
                    }
                }
                else
                {
                    Toast.makeText(KOTBookingScreen.this,"There are no products",Toast.LENGTH_LONG).show();
                    searchlistview.setAdapter(null);
                }
            }
        });
        dialog.show();
    }

    /**
     * Adds one picked product to finallist and reprices the whole order. A table must be chosen
     * first, since TableId goes into the save header. A pick matching an existing row on product,
     * unit and narration adds one to that row's quantity instead of adding a row.
     */
    public void GetProductDetails(String mstid, String unitId, double cf, String name, String typeid, int isAU) {
        if (_headerdata.TableId.length() > 0) {
            list.setVisibility(View.VISIBLE);
            KOTHeaderData data = new KOTHeaderData();
            data.RNo = rno;
            data.Name = name;
            data.MstId = mstid;
            data.TypeId = typeid;
            data.UnitId = unitId;
            data.CF = cf;
            data.IsAU = isAU;
            boolean update = false;
            // finallist is searched in order and the first matching row takes the increment.
            if (finallist.size() > 0) {
                for (KOTHeaderData pdata : finallist) {
                    if (pdata.MstId.equals(data.MstId) && pdata.UnitId.equals(data.UnitId)&&pdata.Narration.equals(data.Narration)) {
                        update = true;
                        pdata.Qty = pdata.Qty + 1;
                        break;
                    }
                }

            }
            if (update == false)
                finallist.add(data);
            totalbill.setVisibility(View.VISIBLE);
            startxele = "<Mst>";
            endxele = "</Mst>";
            bodyxele = "";
            // rno advances on every pick, merged or not.
            rno = rno + 1;
            // The whole finallist is serialised each time, so GetProductRates prices the complete
            // order and its reply replaces _products. Narration is escaped because it is free text
            // from the edit dialog.
            for (KOTHeaderData pdata : finallist) {
                bodyxele = bodyxele + ("<MstData MstId='" + pdata.MstId + "' UnitId='" + pdata.UnitId + "' CF='" + pdata.CF + "' Qty='" + pdata.Qty + "' IsAU='" + pdata.IsAU + "' RNo='" + pdata.RNo + "'  PriceListId='" + _headerdata.PriceListId + "' Narration='" + escapeXml(pdata.Narration) + "' />");
            }
            productsxele = startxele + bodyxele + endxele;
            GetProductRates rates = new GetProductRates();
            rates.execute();
        } else {
            Toast.makeText(this, "Please select the table first", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set by the table spinner of the split dialog; decides whether OK reads the typed split
     * number or the split letter.
     */
    boolean IsTemporaryTable = false;

    /**
     * One handler for all six spinners, switched on the spinner id. A spinner reports its first
     * item once laid out, so opening a dialog already sets the ids for the first table and split.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Spinner spinner = (Spinner) parent;
        // Split dialog table: copies the chosen table's id and name, and enables either the split
        // spinner or the number field depending on its Temporary flag.
        if (spinner.getId() == R.id.sptable) {
            for (KOTHeaderData data : tablelist) {
                if (data.Name == sptable.getSelectedItem().toString()) {
                    if (data.Temporary == 1) {
                        IsTemporaryTable = true;
                        spsplit.setEnabled(false);
                        multisplit.setEnabled(true);
                        _headerdata.TableId = data.MstId;
                        selectedtable = data.Name;
                    } else
                    {
                        IsTemporaryTable = false;
                        spsplit.setEnabled(true);
                        multisplit.setEnabled(false);
                        _headerdata.TableId = data.MstId;
                        selectedtable = data.Name;
                    }
                }
            }
        } else if (spinner.getId() == R.id.spsplit) {
            // A to D give split ids 1 to 4 with a matching name; anything else gives id 0 and
            // keeps the previous name.
            if (spsplit.getSelectedItem().toString() == "A") {
                splitid = "1";
                splitname = "A";
            } else if (spsplit.getSelectedItem().toString() == "B") {
                splitid = "2";
                splitname = "B";
            } else if (spsplit.getSelectedItem().toString() == "C") {
                splitid = "3";
                splitname = "C";
            } else if (spsplit.getSelectedItem().toString() == "D") {
                splitid = "4";
                splitname = "D";
            } else
                splitid = "0";
        } else if (spinner.getId() == R.id.dialogtables) {
            // Ordered dialog table: a temporary table is matched on Name plus DivisionId and
            // brings its own split, so the split spinner is disabled; a regular table sets only
            // the table id, leaving the split to the split spinner. The first match ends the
            // search.
            for (KOTHeaderData data : dialogtablelist) {
                if (data.Temporary == 1) {
                    if ((data.Name + data.DivisionId).equals(dialogtables.getSelectedItem().toString())) {
                        dialogsplit.setEnabled(false);
                        dialogtableid = data.MstId;
                        dialogsplitid = data.DivisionId;
                        break;
                    }
                } else {
                    if (data.Name == dialogtables.getSelectedItem().toString()) {
                        dialogsplit.setEnabled(true);
                        dialogtableid = data.MstId;
                        break;
                    }
                }
            }
        } else if (spinner.getId() == R.id.dialogsplit) {
            // Ordered dialog split: the same letter mapping as the main split, with the blank
            // entry giving 0.
            if (dialogsplit.getSelectedItem().toString() == "A")
                dialogsplitid = "1";
            else if (dialogsplit.getSelectedItem().toString() == "B")
                dialogsplitid = "2";
            else if (dialogsplit.getSelectedItem().toString() == "C")
                dialogsplitid = "3";
            else if (dialogsplit.getSelectedItem().toString() == "D")
                dialogsplitid = "4";
            else
                dialogsplitid = "0";
        } else if (spinner.getId() == R.id.canceltables) {
            // Cancellation dialog table: the same matching as the ordered dialog, writing the same
            // shared ids.
            for (KOTHeaderData data : dialogtablelist) {
                if (data.Temporary == 1) {
                    if ((data.Name + data.DivisionId).equals(canceltables.getSelectedItem().toString())) {
                        cancelsplit.setEnabled(false);
                        dialogtableid = data.MstId;
                        dialogsplitid = data.DivisionId;
                        break;
                    }
                } else {
                    if (data.Name == canceltables.getSelectedItem().toString()) {
                        cancelsplit.setEnabled(true);
                        dialogtableid = data.MstId;
                        break;
                    }
                }
            }
        } else if (spinner.getId() == R.id.cancelsplit) {
            // Cancellation split: the same letter-to-id mapping, with the blank entry giving 0.
            if (cancelsplit.getSelectedItem().toString() == "A")
                dialogsplitid = "1";
            else if (cancelsplit.getSelectedItem().toString() == "B")
                dialogsplitid = "2";
            else if (cancelsplit.getSelectedItem().toString() == "C")
                dialogsplitid = "3";
            else if (cancelsplit.getSelectedItem().toString() == "D")
                dialogsplitid = "4";
            else
                dialogsplitid = "0";
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }


    /**
     * Posts the current order as one <Trans> document with KOTSaveMechanism. It needs transid,
     * pendingid and splitid set beforehand; GetMaxPendingId starts it only when transid and
     * pendingid are non-empty.
     */
    class SaveMechanism extends AsyncTask<String, String, String> {
        protected String doInBackground(String... params) {
            // Time of the save, shared with the network receipt through currenttime.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss");
            currenttime = dateFormatter.format(new Date());
            String result = "";
            int rno = 1;
            String pendingxele="";
            String productsxele = "";
            String spname = "USP_MA_ConferenceBooking";
            String transtype = "KOTSaveMechanism";
            String sxele = "<Trans>";
            String exele = "</Trans>";
            String voucherxele = "<VoucherData TransId='" + transid + "' UserId='" + _headerdata.UserId + "' CreatedDate='"+date+"' CreatedTime='"+currenttime+"' />";
            // Customer name and mobile are free text, so they are escaped; they travel as
            // RefBillNo and LRNo.
            String headerxele = "<HeaderData Date='" + date + "' TransId='" + transid + "' BranchId='" + _headerdata.BranchId + "' LocationId='" + _headerdata.Location + "' DivisionId='" + splitid + "' PriceListId='" + _headerdata.PriceListId + "' RefBillNo='"+escapeXml(_headerdata.CustomerName)+"' LRNo='"+escapeXml(_headerdata.MobileNo)+"' BinId='"+_headerdata.BinId+"' />";
            String kotxele = "<KOTHeaderData TransId='" + transid + "' SectionId='" + _headerdata.SectionId + "' TableNoId='" + _headerdata.TableId + "' />";
            // Every priced row adds a ProductsData and a PendingData with the same rno. Gross and
            // Net are Qty times Rate, so 2 at 50 sends 100.0.
            for (KOTBodyData data : _products) {
                String product = data.MstId;
                double qty = data.Qty;
                double rt = data.Rate;
                double gross = qty * rt;
                productsxele += "<ProductsData TransId='" + transid + "' RNo='" + rno + "' ProductId='" + product + "' Qty='" + qty + "' Rate='" + rt + "' Gross='" + gross + "' Net='" + gross + "' BinId='"+_headerdata.BinId+"' LocationId='"+_headerdata.Location+"' LineInfo='" + escapeXml(data.Narration) + "' />";
                pendingxele+="<PendingData TransId='" + transid + "' RNo='" + rno + "' PendingId='"+pendingid+"' PendingBranchId='"+_headerdata.BranchId+"' PendingBaseId='"+_headerdata.TableId+"' PendingItemId='" + product + "' PendingValue='" + qty + "' />";
                // Each row gets its own pending id: starting from 500, three rows use 500, 501 and
                // 502 and leave pendingid at 503.
                pendingid=String.valueOf(Long.parseLong(pendingid)+1);
                rno++;
            }
            String inputxele = sxele + voucherxele + headerxele + kotxele + productsxele + pendingxele + exele;
            // The payload is sent as a JSON POST body of the form savedata holding spName,
            // inputxele and transType.
            final String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/DataInsertionMethod?";
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = null;
                try {
                    httppost = new HttpPost(url);
                    JSONStringer savedata = new JSONStringer().object().key("savedata").object().key("spName").value(spname).key("inputxele").value(inputxele).key("transType").value(transtype).endObject().endObject();
                    StringEntity se = new StringEntity(savedata.toString());
                    httppost.setEntity(se);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                HttpResponse response = null;
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                try {
                    response = httpclient.execute(httppost);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any HTTP 200 counts as success; if execute failed, response is still null and
                // this check throws into the outer catch, leaving the result empty.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                    result = "success";
                httpclient.getConnectionManager().shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * On success, printing depends on SplashScreen.printerType: 2 prints over Bluetooth, 1
         * prints through the network printer and then resets, and any other value only resets.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == "success") {
                Toast.makeText(KOTBookingScreen.this, "Transaction Saved Successfully", Toast.LENGTH_LONG).show();
                // bluetoothprintmechanism restarts the screen itself
                if (SplashScreen.printerType == 2)
                    bluetoothprintmechanism();
                else {
                    if (SplashScreen.printerType == 1)
                        printmechanism();
                    RefreshActivity();
                }
            } else
                Toast.makeText(KOTBookingScreen.this, "Transaction not saved", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the server for the highest pending id under this branch and user prefix, derives the
     * next one, and then starts SaveMechanism.
     */
    class GetMaxPendingId extends AsyncTask<String,String,List<KOTHeaderData>>
    {
        protected List<KOTHeaderData> doInBackground(String...params){
            String spname="USP_MA_Helper";
            String transtype="GetMaxPendingId";
            // Prefix pattern ending in %: branch code 2 and user code 05 give 100205%.
            String branchcode="100"+_headerdata.BranchCodeId+_headerdata.UserCodeId+"%";
            String inputxele="<Trans BranchCode='" +branchcode+ "' />";
            final String url="http://"+ IpConstants.IpAddress +":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            // URLEncoder.encode without a charset uses the platform default encoding; all three
            // values go in the query string of a GET.
            String parameters="spName=" +URLEncoder.encode(spname)+ "&inputxele=" +URLEncoder.encode(inputxele)+"&transType=" +URLEncoder.encode(transtype);
            String ur=url+parameters;
            InputStream instream=null;
            HttpURLConnection urlConnection=null;
            List<KOTHeaderData> resultdata=null;
            try{
                URL uri=new URL(ur);
                urlConnection=(HttpURLConnection)uri.openConnection();
                urlConnection.setRequestMethod("GET");
                int i=urlConnection.getResponseCode();
                // Only a 200 reply is parsed; any other status or an error leaves the result null,
                // which onPostExecute treats as a failed save.
                if(i==HttpURLConnection.HTTP_OK) {
                    instream = urlConnection.getInputStream();
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(instream, null);
                    resultdata=PendingIdParsing(myparser);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                resultdata=null;
            }
            finally
            {
                if(urlConnection!=null)
                    urlConnection.disconnect();
            }
            return resultdata;
        }

        /**
         * Reads PendingId from each Data element; a row without it keeps a null id.
         */
        public List<KOTHeaderData> PendingIdParsing(XmlPullParser myParser) {
            int event;
            List<KOTHeaderData> parselist = new ArrayList<KOTHeaderData>();
            try {
                event = myParser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = myParser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            break;
                        case XmlPullParser.END_TAG:
                            if (name.equals("Data")) {
                                pendingdata = new KOTHeaderData();
                                pendingdata.PendingId = myParser.getAttributeValue(null, "PendingId");
                                parselist.add(pendingdata);
                            }
                            break;
                        case XmlPullParser.TEXT:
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
         * A null result means the request failed, so the save stops here. Otherwise the last row
         * decides: no rows, a null id or 0 gives the first id for the prefix, such as
         * 10020050000001 for branch code 2 and user code 05, and 12345 gives 12346.
         */
        protected void onPostExecute(List<KOTHeaderData> result) {
            super.onPostExecute(result);
            long pid=0;
            if(result==null) {
                Toast.makeText(KOTBookingScreen.this, "Transaction not saved", Toast.LENGTH_LONG).show();
                return;
            }
            for(KOTHeaderData data:result) {
                if(data.PendingId==null)
                    pid=0;
                else
                    pid=Long.parseLong(data.PendingId);
            }
            if(pid==0) {
                pendingid = "100" + _headerdata.BranchCodeId + _headerdata.UserCodeId+"0000001";
            }
            else
                pendingid=String.valueOf(pid+1);
            // Saving needs both ids; transid is empty when GetMaxTransId failed.
            if(transid.length()>0&&pendingid.length()>0) {
                SaveMechanism save = new SaveMechanism();
                save.execute();
            }
            else
                Toast.makeText(KOTBookingScreen.this, "Transaction not saved", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Same request shape as GetMaxPendingId, but for the highest transaction id; its onPostExecute
     * sets transid and starts nothing.
     */
    class GetMaxTransId extends AsyncTask<String,String,List<KOTHeaderData>>
    {
        protected List<KOTHeaderData> doInBackground(String...params){
            String spname="USP_MA_Helper";
            String transtype="GetMaxTransId";
            String branchcode="100"+_headerdata.BranchCodeId+_headerdata.UserCodeId+"%";
            String inputxele="<Trans BranchCode='" +branchcode+ "' />";
            final String url="http://"+ IpConstants.IpAddress +":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            String parameters="spName=" +URLEncoder.encode(spname)+ "&inputxele=" +URLEncoder.encode(inputxele)+"&transType=" +URLEncoder.encode(transtype);
            String ur=url+parameters;
            InputStream instream=null;
            HttpURLConnection urlConnection=null;
            List<KOTHeaderData> resultdata=null;
            try{
                URL uri=new URL(ur);
                urlConnection=(HttpURLConnection)uri.openConnection();
                urlConnection.setRequestMethod("GET");
                int i=urlConnection.getResponseCode();
                if(i==HttpURLConnection.HTTP_OK) {
                    instream = urlConnection.getInputStream();
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(instream, null);
                    resultdata=TransIdParsing(myparser);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                resultdata=null;
            }
            finally
            {
                if(urlConnection!=null)
                    urlConnection.disconnect();
            }
            return resultdata;
        }

        /**
         * Reads TransId and PendingId of each Data row; onPostExecute uses only TransId.
         */
        public List<KOTHeaderData> TransIdParsing(XmlPullParser myParser) {
            int event;
            List<KOTHeaderData> parselist = new ArrayList<KOTHeaderData>();
            try {
                event = myParser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = myParser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            break;
                        case XmlPullParser.END_TAG:
                            if (name.equals("Data")) {
                                maxdata = new KOTHeaderData();
                                maxdata.TransId = myParser.getAttributeValue(null, "TransId");
                                maxdata.PendingId = myParser.getAttributeValue(null, "PendingId");
                                parselist.add(maxdata);
                            }
                            break;
                        case XmlPullParser.TEXT:
                            break;
                    }
                    event = myParser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return parselist;
        }

        protected void onPostExecute(List<KOTHeaderData> result) {
            super.onPostExecute(result);
            long tid=0;
            // A failed request leaves no id, so nothing is saved under an id already used.
            if(result==null) {
                transid="";
                return;
            }
            // The last row wins; no row or a null id gives the first id for the prefix, for
            // example 10020050000001 for branch code 2 and user code 05, and any other id is
            // increased by one.
            for(KOTHeaderData data:result) {
                if(data.TransId==null)
                    tid=0;
                else
                    tid=Long.parseLong(data.TransId);
            }
            if(tid==0) {
                transid = "100" + _headerdata.BranchCodeId + _headerdata.UserCodeId+"0000001";
            }
            else
                transid=String.valueOf(tid+1);
        }
    }

    /**
     * Reads the highest voucher number for menu item 2755 and sets vn and vs while parsing; the
     * returned string carries nothing, and the receipt builders read vs.
     */
    class GetMaxVoucherNo extends AsyncTask<String, String, String> {
        protected String doInBackground(String... params) {
            String result = "";
            String inputxele = "<MaxData MenuItemId='2755' />";
            String spname = "USP_MA_Helper";
            String transtype = "GetMaxVN";
            final String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            InputStream instream = null;
            String parameters = "spName=" + URLEncoder.encode(spname) + "&inputxele=" + URLEncoder.encode(inputxele) + "&transType=" + URLEncoder.encode(transtype);
            String ur = url + parameters;
            HttpURLConnection urlConnection = null;
            try {
                URL uri = new URL(ur);
                urlConnection = (HttpURLConnection) uri.openConnection();
                urlConnection.setRequestMethod("GET");
                int i = urlConnection.getResponseCode();
                // Parsing runs on the worker thread, so vn and vs are written there and read later
                // on the UI thread by the receipt builders.
                if (i == HttpURLConnection.HTTP_OK) {
                    instream = urlConnection.getInputStream();
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(instream, null);
                    result = parseXMLAndStoreIt(myparser);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return result;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        public String parseXMLAndStoreIt(XmlPullParser myParser) {
            int event;
            String result = null;
            try {
                event = myParser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = myParser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            break;
                        case XmlPullParser.END_TAG:
                            if (name.equals("Data")) {
                                // VN 41 gives vs KOT 42; a non-numeric VN throws, ends parsing and
                                // leaves vs as it was.
                                vn = Integer.parseInt(myParser.getAttributeValue(null, "VN"));
                                vs = "KOT " + (vn + 1);
                            }
                            break;
                        case XmlPullParser.TEXT:
                            break;
                    }
                    event = myParser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Loads configuration rows for menu item 2755 and the user's role; ParseConfigurationXML
     * writes the defaults straight into _headerdata from the worker thread, and the returned list
     * goes nowhere.
     */
    class GetConfigurationValues extends AsyncTask<String, String, List<KOTHeaderData>> {
        protected List<KOTHeaderData> doInBackground(String... params) {
            String spname1 = "USP_MA_Helper";
            String transtype1 = "GetConfigurationValues";
            // These locals shadow the spname1, inputxele1 and transtype1 fields, which stay
            // unchanged.
            String inputxele1 = "<Mst MenuItemId='2755' UserRoleId='"+_headerdata.UserRoleId+"'/>";
            final String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            InputStream instream = null;
            int i;
            String parameters = "spName=" + URLEncoder.encode(spname1) + "&inputxele=" + URLEncoder.encode(inputxele1) + "&transType=" + URLEncoder.encode(transtype1);
            String ur = url + parameters;
            HttpURLConnection urlConnection = null;
            List<KOTHeaderData> resultdata = null;
            try {
                URL uri = new URL(ur);
                urlConnection = (HttpURLConnection) uri.openConnection();
                urlConnection.setRequestMethod("GET");
                i = urlConnection.getResponseCode();
                if (i == HttpURLConnection.HTTP_OK) {
                    instream = urlConnection.getInputStream();
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(instream, null);
                    resultdata = ParseConfigurationXML(myparser);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return resultdata;
        }

    }

    /**
     * Looks up products by the typed code behind a progress dialog, appends every match to
     * finallist and reprices the order.
     */
    class GetProductsByCode extends AsyncTask<String, String, List<KOTHeaderData>
            > {
        public void onPreExecute() {
            pd = new ProgressDialog(KOTBookingScreen.this);
            pd.setMessage("Loading....");
            pd.setCancelable(false);
            pd.show();
        }

        protected List<KOTHeaderData> doInBackground(String... params) {
            String spname = "USP_MA_KOT";
            String transtype = "GetProductsByCode";
            // The code is free text, so it is escaped before going into the attribute.
            String inputxele = "<Mst Code='" + escapeXml(productcode.getText().toString()) + "' />";
            final String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            InputStream instream = null;
            String parameters = "spName=" + URLEncoder.encode(spname) + "&inputxele=" + URLEncoder.encode(inputxele) + "&transType=" + URLEncoder.encode(transtype);
            String ur = url + parameters;
            HttpURLConnection urlConnection = null;
            List<KOTHeaderData> resultdata = null;
            try {
                URL uri = new URL(ur);
                urlConnection = (HttpURLConnection) uri.openConnection();
                urlConnection.setRequestMethod("GET");
                int i = urlConnection.getResponseCode();
                if (i == HttpURLConnection.HTTP_OK) {
                    instream = urlConnection.getInputStream();
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(instream, null);
                    resultdata = parseXMLAndStoreIt(myparser);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return resultdata;
        }


        /**
         * Unlike a grid pick, each match is appended as a new row with the next rno, with no
         * merging. productsxele here carries no CF or IsAU attributes, and one GetProductRates
         * runs per match, each pricing the whole list built so far. A null result shows the
         * invalid-code toast; an empty list changes nothing.
         */
        protected void onPostExecute(List<KOTHeaderData> result) {
            super.onPostExecute(result);
            if (pd != null) {
                pd.dismiss();
                // Results are handled only after the progress dialog is dismissed.
                if (result != null) {
                    for (KOTHeaderData data : result) {
                        data.RNo = rno++;
                        finallist.add(data);
                        productcode.setText("");
                        startxele = "<Mst>";
                        endxele = "</Mst>";
                        bodyxele = "";
                        for (KOTHeaderData pdata : finallist) {
                            bodyxele += ("<MstData MstId='" + pdata.MstId + "' RNo='" + pdata.RNo + "' Qty='" + pdata.Qty + "' PriceListId='" + _headerdata.PriceListId + "' Narration='" + escapeXml(pdata.Narration) + "' UnitId='" + pdata.UnitId + "' />");
                        }
                        productsxele = startxele + bodyxele + endxele;
                        GetProductRates rates = new GetProductRates();
                        rates.execute();
                    }
                } else
                {
                    Toast.makeText(KOTBookingScreen.this, "Enter Valid Code", Toast.LENGTH_LONG).show();
                    productcode.setText("");
                }
            }
        }
    }

    /**
     * Sends productsxele with GetKotProductRates, replaces _products with the priced rows, redraws
     * the list and total, and makes rows editable and deletable.
     */
    class GetProductRates extends AsyncTask<String, String, List<KOTBodyData>
            > {
        /**
         * Running total for this task only; a new task starts from zero, so the label shows the
         * total of the latest reply.
         */
        double billvalue = 0;

        protected List<KOTBodyData> doInBackground(String... params) {
            String spname = "USP_MA_KOT";
            String transtype = "GetKotProductRates";
            // productsxele is read when the task runs, so a change made before then is what gets
            // sent.
            String inputxele = productsxele;
            final String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            InputStream instream = null;
            String parameters = "spName=" + URLEncoder.encode(spname) + "&inputxele=" + URLEncoder.encode(inputxele) + "&transType=" + URLEncoder.encode(transtype);
            String ur = url + parameters;
            HttpURLConnection urlConnection = null;
            List<KOTBodyData> resultdata = null;
            try {
                URL uri = new URL(ur);
                urlConnection = (HttpURLConnection) uri.openConnection();
                urlConnection.setRequestMethod("GET");
                int i = urlConnection.getResponseCode();
                if (i == HttpURLConnection.HTTP_OK) {
                    instream = urlConnection.getInputStream();
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(instream, null);
                    resultdata = ProductsXelementParsing(myparser);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return resultdata;
        }


        protected void onPostExecute(List<KOTBodyData> result) {
            oslist.clear();
            super.onPostExecute(result);
            if (result != null) {
                // The reply replaces the priced list outright; a null reply keeps the old list and
                // shows a toast.
                _products = result;
                for (KOTBodyData pdata : _products) {
                    String productname = pdata.ProductName;
                    double qty = pdata.Qty;
                    double rate = pdata.Rate;
                    double gross = qty * rate;
                    // The label is rewritten after each row and ends at the full total: rows of 2
                    // x 50 and 1 x 30 show 100.0 then 130.0.
                    billvalue += gross;
                    totalbill.setText(String.valueOf(billvalue));
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("ProductName", productname);
                    map.put("Qty", String.valueOf(qty));
                    map.put("Rate", String.valueOf(rate));
                    map.put("Gross", df.format(gross));
                    oslist.add(map);
                    adapter = new SimpleAdapter(KOTBookingScreen.this, oslist, R.layout.kotlistview, new String[]{"ProductName", "Qty", "Rate", "Gross"}, new int[]{R.id.row1, R.id.row2, R.id.row3, R.id.row4});
                    list.setAdapter(adapter);
                    // Scrolls to the newest row.
                    list.setSelection(adapter.getCount() - 1);
                    adapter = null;
                    // A long press opens the Delete menu handled by onContextItemSelected.
                    registerForContextMenu(list);
                    // Tapping a row opens an editor for its quantity and narration, pre-filled
                    // from the rows with the same product and narration.
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            final int pos = position;
                            LayoutInflater li = LayoutInflater.from(KOTBookingScreen.this);
                            View promptsView = li.inflate(R.layout.narrationwindow, null);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                    KOTBookingScreen.this);
                            alertDialogBuilder.setView(promptsView);
                            final EditText etnarration = (EditText) promptsView.findViewById(R.id.narration);
                            final TextView name = (TextView) promptsView.findViewById(R.id.productname);
                            final EditText editqty = (EditText) promptsView.findViewById(R.id.productqty);
                            editqty.setFocusable(true);
                            alertDialogBuilder.setCancelable(false);
                            String Mst = _products.get(pos).MstId;
                            String n1=_products.get(pos).Narration;
                            for (KOTBodyData pdata : _products) {
                                String MstId = pdata.MstId;
                                if (MstId.equals(Mst)&&n1.equals(pdata.Narration))
                                {
                                    name.setText(pdata.ProductName);
                                    editqty.setText(String.valueOf(pdata.Qty));
                                    etnarration.setText(pdata.Narration);
                                }
                            }
                            alertDialogBuilder.setPositiveButton
                                    ("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // OK writes the new quantity and narration into the
                                            // finallist row matching product, narration and RNo,
                                            // so the next pricing request carries them. In
                                            // _products every row with that product and narration
                                            // is changed, and gross and total are recomputed with
                                            // the rates already held, without a new request.
                                            String input = etnarration.getText().toString();
                                            oslist.clear();
                                            String Mst = _products.get(pos).MstId;
                                            String narration=_products.get(pos).Narration;
                                            for(KOTHeaderData data:finallist)
                                            {
                                                if(data.MstId.equals(Mst)&&data.Narration.equals(narration)&&data.RNo==_products.get(pos).RNo)
                                                {
                                                    data.Qty=Integer.parseInt(editqty.getText().toString());
                                                    data.Narration=input;
                                                }
                                            }
                                            double totalbillvalue=0;
                                            for (KOTBodyData pdata : _products) {
                                                String productname = pdata.ProductName;
                                                String MstId = pdata.MstId;
                                                if (MstId.equals(Mst)&&pdata.Narration.equals(narration))
                                                {
                                                    pdata.Qty=Integer.parseInt(editqty.getText().toString());
                                                    pdata.Narration=input;
                                                }
                                                double qty=pdata.Qty;
                                                pdata.Gross=pdata.Rate*qty;
                                                totalbillvalue += pdata.Gross;
                                                totalbill.setText(String.valueOf(totalbillvalue));
                                                HashMap<String, String> map = new HashMap<String, String>();
                                                map.put("ProductName", productname);
                                                map.put("Qty", String.valueOf(qty));
                                                map.put("Rate", String.valueOf(pdata.Rate));
                                                map.put("Gross", df.format(pdata.Rate*qty));
                                                oslist.add(map);
                                                adapter = new SimpleAdapter(KOTBookingScreen.this, oslist, R.layout.kotlistview, new String[]{"ProductName", "Qty", "Rate", "Gross"}, new int[]{R.id.row1, R.id.row2, R.id.row3, R.id.row4});
                                                list.setAdapter(adapter);
                                                adapter = null;
                                            }
                                        }
                                    })
                                    .setNegativeButton("Cancel",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    });
                }
            } else
                Toast.makeText(KOTBookingScreen.this, "No data found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Drops the order in progress and the dialog data, restores the start layout, and reloads the
     * section's tables into the grid. transid, pendingid and the customer details are left as they
     * are.
     */
    public void RefreshActivity() {
        tablename.setText("");
        totalbill.setText("");
        _products.clear();
        finallist.clear();
        _cancelproducts.clear();
        _previousproducts.clear();
        list.setAdapter(null);
        totalbill.setVisibility(View.GONE);
        cancel.setVisibility(View.VISIBLE);
        if (userrights > 0)
            bills.setVisibility(View.VISIBLE);
        tablename.setVisibility(View.GONE);
        transtype = "GetSectionwiseTablesListWithoutUserId";
        inputxele = "<Mst SectionId='" + _headerdata.SectionId + "' UserId='" + _headerdata.UserId + "' />";
        spname = "USP_MA_ConferenceBooking";
        GetTables tables = new GetTables();
        tables.execute();
    }

    /**
     * Loader for the grid: one task type fetches tables, product groups or product children
     * depending on the spname, inputxele and transtype fields, and it also handles taps on the
     * buttons it creates.
     */
    class GetTables extends AsyncTask<String, String, List<KOTHeaderData>
            > implements View.OnClickListener {
        protected List<KOTHeaderData> doInBackground(String... params) {
            final String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            InputStream instream = null;
            // The three fields are read here on the worker thread, so a caller must not change
            // them between execute and this point.
            String parameters = "spName=" + URLEncoder.encode(spname) + "&inputxele=" + URLEncoder.encode(inputxele) + "&transType=" + URLEncoder.encode(transtype);
            String ur = url + parameters;
            HttpURLConnection urlConnection = null;
            List<KOTHeaderData> resultdata = null;
            try {
                URL uri = new URL(ur);
                urlConnection = (HttpURLConnection) uri.openConnection();
                urlConnection.setRequestMethod("GET");
                int i = urlConnection.getResponseCode();
                if (i == HttpURLConnection.HTTP_OK) {
                    instream = urlConnection.getInputStream();
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(instream, null);
                    resultdata = PendingTableparseXMLAndStoreIt(myparser);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return resultdata;
        }


        /**
         * Builds one CustomButton per row. Table rows, marked with TypeId 1755 by the parser, make
         * this result the new tablelist and are coloured blue for Status 1 and yellow for Status
         * 2; other rows are labelled by Name. A null result leaves the grid as it was.
         */
        protected void onPostExecute(List<KOTHeaderData> result) {
            super.onPostExecute(result);
            if (result != null) {
                // The old buttons are dropped first, so the grid does not mix two levels.
                mButtons.clear();
                for (KOTHeaderData colldata : result) {
                    cb = new CustomButton(KOTBookingScreen.this);
                    if (colldata.TypeId.equals("1755")) {
                        tablelist = result;
                        cb.data.DivisionId = colldata.DivisionId;
                        cb.data.Split = colldata.Split;
                        cb.data.Status = colldata.Status;
                        // Tables are labelled Name plus Split, so table T5 with split A reads T5A.
                        cb.setText(colldata.Name + colldata.Split);
                        if (colldata.Status.equals("1"))
                            cb.setBackgroundColor(Color.BLUE);
                        else if (colldata.Status.equals("2"))
                            cb.setBackgroundColor(Color.YELLOW);
                    } else
                        cb.setText(colldata.Name);
                    cb.data.MstId = colldata.MstId;
                    cb.data.TypeId = colldata.TypeId;
                    cb.data.GroupId = colldata.GroupId;
                    cb.data.ParentId = colldata.ParentId;
                    cb.data.PriceListId = colldata.PriceListId;
                    cb.setTextColor(Color.parseColor("#FF0000"));
                    // Each button routes taps back to this task's onClick, which is why GetTables
                    // is also a click listener.
                    cb.setOnClickListener(this);
                    // temporary tables without a split are not shown
                    if (colldata.Temporary == 1 && colldata.Split.equals("")) ;
                    else
                        mButtons.add(cb);
                }
                // The grid is looked up again and given a new adapter over mButtons.
                grid = (GridView) findViewById(R.id.gridview);
                grid.setAdapter(new CustomAdapter(mButtons));
            }
        }

        /**
         * Reads two element kinds: Data rows for groups and products, and TableData rows for
         * tables, which get TypeId 1755 and GroupId 0 so the click handler can tell them apart.
         * parentid follows the last Data row read.
         */
        public List<KOTHeaderData> PendingTableparseXMLAndStoreIt(XmlPullParser myParser) {
            int event;
            List<KOTHeaderData> parselist = new ArrayList<KOTHeaderData>();
            try {
                event = myParser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = myParser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            break;
                        case XmlPullParser.END_TAG:
                            if (name.equals("Data")) {
                                _data = new KOTHeaderData();
                                _data.Name = myParser.getAttributeValue(null, "Name");
                                _data.Code = myParser.getAttributeValue(null, "Code");
                                _data.TypeId = myParser.getAttributeValue(null, "TypeId");
                                _data.MstId = myParser.getAttributeValue(null, "MstId");
                                _data.GroupId = myParser.getAttributeValue(null, "GroupId");
                                _data.Description = myParser.getAttributeValue(null, "Description");
                                _data.ParentId = myParser.getAttributeValue(null, "ParentId");
                                parentid = _data.ParentId;
                                parselist.add(_data);

                            } else if (name.equals("TableData")) {
                                _data = new KOTHeaderData();
                                _data.Name = myParser.getAttributeValue(null, "TableNo");
                                _data.MstId = myParser.getAttributeValue(null, "TableNoId");
                                _data.TypeId = "1755";
                                _data.DivisionId = myParser.getAttributeValue(null, "DivisionId");
                                _data.Split = myParser.getAttributeValue(null, "Split");
                                _data.Status = myParser.getAttributeValue(null, "Status");
                                _data.GroupId = "0";
                                // A missing or non-numeric Temporary throws and ends parsing with
                                // the rows read so far.
                                _data.Temporary = Integer.parseInt(myParser.getAttributeValue(null, "Temporary"));
                                parselist.add(_data);
                            }
                            break;
                        case XmlPullParser.TEXT:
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
         * Tap on a grid button, decided by its TypeId and GroupId: a 1755 button chooses the table
         * and loads groups, a 1119 button with group 1 opens the group's children, and any other
         * 1119 button is a product, added directly or through its unit list.
         */
        public void onClick(View v) {
            CustomButton b = (CustomButton) v;
            int id = Integer.parseInt(b.data.TypeId);
            String name = b.getText().toString();
            int group = 0;
            if (b.data.GroupId != "0")
                group = Integer.parseInt(b.data.GroupId);
            String mst = b.data.MstId;
            if (id == 1755) {
                // Choosing a table sets the split from the button's DivisionId and the TableId
                // that later picks and saves use.
                splitid = b.data.DivisionId;
                grid.removeAllViewsInLayout();
                totalbill.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.GONE);
                _headerdata.TableId = b.data.MstId;
                bills.setVisibility(View.GONE);
                tablename.setVisibility(View.VISIBLE);
                tablename.setText(name);
                transtype = "GetProductGroupsSectionWise";
                inputxele = "<Mst MstId='" + _headerdata.SectionId + "' TypeId='1119'  />";
                spname = "USP_MA_KOT";
                GetTables productgroups = new GetTables();
                productgroups.execute();
            } else if (id == 1119 && group == 1) {
                grid.removeAllViewsInLayout();
                spname = "USP_MA_KOT";
                transtype = "GetProductChildsInKOT";
                inputxele = "<Mst MstId='" + mst + "' />";
                GetTables productchilds = new GetTables();
                productchilds.execute();
            }
            else if (id == 1119) {
                List<KOTBodyData> unitsList = null;
                try {
                    // A button without UnitId is a product from the group list, so its units are
                    // fetched, waiting on get(). Several units show one button per unit; a single
                    // unit is added at once with CF 1 and IsAU 0. An empty list throws on get(0)
                    // into the catch, so nothing is added.
                    if (b.data.UnitId.equals("")) {
                        inputxele = "<Mst MstId='" + mst + "' />";
                        unitsList = new GetUnitsList().execute(inputxele).get();
                        if (unitsList != null && unitsList.size() > 1) {
                            grid.removeAllViewsInLayout();
                            mButtons.clear();
                            for (KOTBodyData colldata : unitsList) {
                                cb = new CustomButton(KOTBookingScreen.this);
                                cb.setText(colldata.ProductName + " " + colldata.UnitName);
                                cb.data.MstId = colldata.MstId;
                                cb.data.TypeId = "1119";
                                cb.data.GroupId = "0";
                                cb.data.ParentId=b.data.ParentId;
                                cb.data.UnitId = "" + colldata.Unit;
                                cb.data.Unit = colldata.UnitName;
                                cb.data.CF = colldata.CF;
                                cb.data.PriceListId = _headerdata.PriceListId;
                                cb.setTextColor(Color.parseColor("#FF0000"));
                                cb.setOnClickListener(this);
                                mButtons.add(cb);
                            }
                            grid = (GridView) findViewById(R.id.gridview);
                            grid.setAdapter(new CustomAdapter(mButtons));
                        } else {
                            GetProductDetails(b.data.MstId, "" + unitsList.get(0).Unit, 1, b.data.Name, b.data.TypeId, 0);
                        }
                    } else {
                        // A unit button adds the product with its own unit, CF and IsAU 1, then
                        // reloads the parent group's children so the grid leaves the unit list.
                        GetProductDetails(b.data.MstId, b.data.UnitId, b.data.CF, b.data.Name, b.data.TypeId, 1);
                        grid.removeAllViewsInLayout();
                        mButtons.clear();
                        spname = "USP_MA_KOT";
                        transtype = "GetProductChildsInKOT";
                        inputxele = "<Mst MstId='" + b.data.ParentId + "' />";
                        GetTables productchilds = new GetTables();
                        productchilds.execute();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Network print: create the printer object, buffer the receipt, then connect and send. On a
     * buffer or send failure the object is released at once; after a send it stays until
     * onPtrReceive disconnects it. Returns true only when data was sent.
     */
    public boolean printmechanism()
    {
        boolean result=false;
        if (initializeObject()) {
            if (!createReceiptData()) {
                finalizeObject();
            }
            else if (!printData()) {
                finalizeObject();
            }
            else
            {
                result=true;
            }

        }

        return result;
    }

    private boolean initializeObject() {
        try {
            // A creation failure shows a toast and reports false without assigning mPrinter.
            mPrinter = new Printer(9, 0, this);
        }
        catch (Exception e) {
            Toast.makeText(this,"Printer not Intialized",Toast.LENGTH_LONG).show();
            return false;
        }

        // Registers this activity so onPtrReceive runs when the printer reports back.
        mPrinter.setReceiveEventListener(this);

        return true;
    }

    /**
     * Buffers the receipt commands in mPrinter without sending anything: company header, date and
     * time with vs, table and user, one block per priced row, the total quantity, then feed and
     * cut. Any exception shows a toast and returns false.
     */
    private boolean createReceiptData() {
        double totalqty = 0;
        String name = "";
        boolean result = true;
        name=tablename.getText().toString();
        StringBuilder textData = new StringBuilder();
        if (mPrinter == null) {
            return false;
        } else {
        try{
        mPrinter.addTextAlign(1);

        mPrinter.addFeedLine(1);
        textData.append(_headerdata.CompanyName + "\n");
        textData.append(_headerdata.Address1 + "\n");
        textData.append(_headerdata.Address2 + "\n");
        textData.append("\n");
        mPrinter.addText(textData.toString());
        textData.delete(0, textData.length());
        // Alignment switches only here, so the three header lines keep the first setting.
        mPrinter.addTextAlign(0);
           String newformat = "dd-MM-yyyy";
           String oldformat = "yyyy-MM-dd";
           // date is parsed in its stored pattern and printed day first; a parse failure leaves d
           // null and the format call throws into the outer catch.
           SimpleDateFormat sdf = new SimpleDateFormat(oldformat);
           Date d = null;
           try {
               d = sdf.parse(date);
           } catch (ParseException e) {
               e.printStackTrace();
           }
           sdf.applyPattern(newformat);
           String currentdate = sdf.format(d);
           String dt=currentdate+" "+currenttime;
        textData.append("  "+"Date:" +dt+"        Rec:"+vs+"\n");
        textData.append("  "+"TableNo:" +name+"                User:"+user+"\n");
        textData.append("---------------------------------------------\n");
        textData.append("  Item                                  Qty\n");
        textData.append("---------------------------------------------\n");
        // Names are cut to 25 characters and quantity is right-aligned in a field of 28 minus the
        // name length, so each row is 41 characters: Veg Soup has 8, giving a field of 20 for its
        // quantity.
        for(KOTBodyData data:_products)
        {
            totalqty=totalqty + data.Qty;
            String pname="";
            if(data.ProductName.length()>25)
                pname=data.ProductName.substring(0,25);
            else
                pname=data.ProductName;
             int l=0;
             if(pname.length()<=25)
                l=25-pname.length()+3;
            String f="%"+l+"s";
             String qty1= String.format(f, data.Qty);
            textData.append("   "+pname+"          "+qty1+"\n");
            // The narration line is printed for every row, so an empty narration shows as ().
            textData.append("          ("+data.Narration+")\n");
        }
        mPrinter.addText(textData.toString());
        textData.delete(0, textData.length());
        textData.append("---------------------------------------------\n");
        // totalqty is a double, so quantities 2 and 3 print as 5.0.
        textData.append("   Total Items:                        "+ totalqty + "\n");
           textData.append("---------------------------------------------\n");
        mPrinter.addText(textData.toString());
        textData.delete(0, textData.length());
        mPrinter.addFeedLine(2);
        mPrinter.addCut(1);
        }
        catch(Exception e)
        {
            Toast.makeText(this,"Type Conversion failed",Toast.LENGTH_LONG).show();
            result = false;
        }
    }
        return result;
    }


    /**
     * Releases the printer object: clears buffered commands, detaches the listener and nulls
     * mPrinter. Does nothing when mPrinter is already null.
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
     * Connects over TCP to SplashScreen.printerAddress when it is set, else to printerip, and
     * opens a transaction. Returns true only when both succeed.
     */
    private boolean connectPrinter() {
        boolean isBeginTransaction = false;

        if (mPrinter == null) {
            return false;
        }

        try {
            if(SplashScreen.printerAddress.length()>0)
                mPrinter.connect("TCP:" + SplashScreen.printerAddress, -2);
            else
                mPrinter.connect("TCP:"+printerip, -2);
        }
        catch (Epos2Exception e) {
            Toast.makeText(this,"Unable to connect printer",Toast.LENGTH_LONG).show();
            return false;
        }

        try {
            mPrinter.beginTransaction();
            isBeginTransaction = true;
        }
        catch (Exception e) {
            Toast.makeText(this,"Print unsucessfull 3",Toast.LENGTH_LONG).show();
        }

        // If beginTransaction failed, the connection is closed again so the next attempt starts
        // disconnected.
        if (isBeginTransaction == false) {
            try {
                mPrinter.disconnect();
            }
            catch (Epos2Exception e) {
                // Do nothing
                return false;
            }
        }

        return isBeginTransaction;
    }

    /**
     * Connects, checks the status, and sends the buffer SplashScreen.kotprints times, once per
     * copy: 2 copies send it twice, and 0 sends nothing but still returns true. On a status or
     * send failure it disconnects and returns false; on success the connection stays open for
     * onPtrReceive.
     */
    private boolean printData() {
        if (mPrinter == null) {
            return false;
        }

        if (!connectPrinter()) {
            return false;
        }

        PrinterStatusInfo status = mPrinter.getStatus();

        if (!isPrintable(status)) {
            Toast.makeText(this,status.toString(),Toast.LENGTH_LONG).show();
            try {
                mPrinter.disconnect();
            }
            catch (Exception ex) {
                // Do nothing
            }
            return false;
        }

        try {
            for(int i=0;i<SplashScreen.kotprints;i++)
            mPrinter.sendData(-2);
        }
        catch (Exception e) {
            Toast.makeText(this,"Print unsucessfull 4",Toast.LENGTH_LONG).show();
            try {
                mPrinter.disconnect();
            }
            catch (Exception ex) {
                // Do nothing
            }
            return false;
        }


        return true;
    }

    /**
     * Printable means a status exists and neither connection nor online reports Printer.FALSE.
     */
    private boolean isPrintable(PrinterStatusInfo status) {
        if (status == null) {
            return false;
        }

        if (status.getConnection() == Printer.FALSE) {
            return false;
        }
        else if (status.getOnline() == Printer.FALSE) {
            return false;
        }

        return true;
    }

    /**
     * Printer callback after a job: whatever the result code, disconnects on a new thread started
     * from the UI thread.
     */
    @Override
    public void onPtrReceive(final Printer printerObj, final int code, final PrinterStatusInfo status, final String printJobId) {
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
     * Ends the transaction and disconnects, ignoring failures of either step, then always releases
     * the object through finalizeObject.
     */
    private void disconnectPrinter() {
        if (mPrinter == null) {
            return;
        }

        try {
            mPrinter.endTransaction();
        }
        catch (final Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                }
            });
        }

        try {
            mPrinter.disconnect();
        }
        catch (final Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                }
            });
        }

        finalizeObject();
    }

    /**
     * Bluetooth print: builds the receipt with the two-inch thermal API's font and feed helpers
     * and sends it to SplashScreen.printerAddress. The finally block restarts this activity with
     * its own intent, which also clears the order.
     */
    public void bluetoothprintmechanism()
    {
        String name = "";
        name = tablename.getText().toString();
        // The adapter is stored for Alertmessage; printing itself goes through
        // AnalogicsThermalPrinter with the stored address.
        mBluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
        try {
            double total=0;
            String printdata="";
            Bluetooth_Printer_2inch_ThermalAPI preparePrintData = new Bluetooth_Printer_2inch_ThermalAPI();
            AnalogicsThermalPrinter printer = new AnalogicsThermalPrinter();
            preparePrintData.Reset();
            printdata+=preparePrintData.font_Courier_19(""+_headerdata.CompanyName);
            printdata+=preparePrintData.font_Courier_19(""+_headerdata.Address1);
            printdata+=preparePrintData.font_Courier_19(""+_headerdata.Address2);
            printdata+=preparePrintData.line_Feed();
            printdata+=preparePrintData.line_Feed();
            // One header line pairs the stored date with vs; the next pairs the table label with
            // the user name.
            printdata+=preparePrintData.font_Courier_24(date+"       "+vs);
            printdata+=preparePrintData.font_Courier_24(name+"          "+user);
            printdata+=preparePrintData.line_Feed();
            printdata+=preparePrintData.line_Feed();
            printdata+=preparePrintData.font_Courier_29("Product   Qty   Rate    Gross");
            printdata+=preparePrintData.font_Courier_29("-----------------------------");
            // Each row prints its name, then quantity, rate and gross on a second line; total sums
            // Gross, so 100.0 and 30.0 give 130.0.
            for(KOTBodyData data:_products)
            {
                printdata+=preparePrintData.font_Courier_29(data.ProductName+"\n            "+data.Qty+"  "+data.Rate+"    "+data.Gross);
                total+=data.Gross;
            }
            printdata+=preparePrintData.font_Courier_29("-----------------------------");
            printdata+=preparePrintData.font_Courier_29("Total                  "+total);
            printdata+=preparePrintData.font_Courier_29("-----------------------------");
            printdata+=preparePrintData.font_Courier_29("       Thank You");
            printdata+=preparePrintData.font_Courier_29("*****************************");
            printdata+=preparePrintData.vertical_Tab();
            // One send per copy from SplashScreen.kotprints, 200 ms apart; a failed copy is logged
            // and the next is still tried.
            for(int i=0;i<SplashScreen.kotprints;i++) {
                try {
                    printer.Call_PrintertoPrint(SplashScreen.printerAddress, printdata);
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e)
        {
            Toast.makeText(this, "Printing Sucessfull", Toast.LENGTH_LONG).show();
        }
        finally{
            // Runs whether printing worked or threw, so the screen restarts after every Bluetooth
            // save.
            finish();
            startActivity(getIntent());
        }
    }

    /**
     * Set by bluetoothprintmechanism and checked by Alertmessage.
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Reports when no Bluetooth adapter was found, or when it is switched off, in which case it
     * also closes the screen.
     */
    public void Alertmessage()
    {
        if (mBluetoothAdapter == null) {
            Toast.makeText(this,"Bluetooth is not available.",Toast.LENGTH_LONG).show();
        }
        else if (!mBluetoothAdapter.isEnabled()) {
            Toast.makeText(this,"Please enable your BT and re-run this program.",Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
