/*
 * Fetches pending bill lines from the mobile service over HTTP GET and turns the XML reply into
 * KOTBillData objects. doInBackground builds the query from its four string arguments, opens the
 * connection and, on a 200 reply, hands a pull parser over the body to parseBillData. That method
 * walks the document once and emits one object per PendingData or SummaryData element. The task
 * returns null on a non-200 reply or a transport error, and otherwise a list, possibly empty.
 */
package m_com.com.demokot.Helpers;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import m_com.com.demokot.Model.KOTBillData;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetKOTBillData extends AsyncTask<String, Integer, List<KOTBillData>> {
    XmlPullParserFactory xmlFactoryObject;
    XmlPullParser myparser;
    /**
     * Working slot reused across records; a new object is made for each matching element before it
     * is added to the list.
     */
    KOTBillData _data;

    @Override
    protected List<KOTBillData> doInBackground(String... params) {
        // Null marks a request that got no 200 reply or threw before parsing; an empty list means
        // the reply held no matching elements.
        List<KOTBillData> resultdata = null;
        // Expects at least four arguments in this order: stored-procedure name, input XML,
        // transaction type, and host with port; fewer throws before any request is made.
        String spname = params[0];
        String inputxele = params[1];
        String transtype = params[2];
        String URL = params[3];
        String method = "GetAllReportsMethod?";
        String url = "http://" + URL + "/MobileServices.svc/" + method;
        // Each value is URL-encoded so the XML's angle brackets, quotes and spaces survive in the
        // query string.
        String parameters = "spName=" + URLEncoder.encode(spname) + "&inputxele=" + URLEncoder.encode(inputxele) + "&transType=" + URLEncoder.encode(transtype);
        String ur = url + parameters;
        HttpURLConnection urlConnection = null;
        try {
            URL uri = new URL(ur);
            urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.setRequestMethod("GET");
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream instream = urlConnection.getInputStream();
                xmlFactoryObject = XmlPullParserFactory.newInstance();
                myparser = xmlFactoryObject.newPullParser();
                myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect the charset from the XML declaration or
                // fall back to its default.
                myparser.setInput(instream, null);
                resultdata = parseBillData(myparser);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();

            }
        }
        return resultdata;
    }
    /**
     * Builds records on END_TAG events, when the element name is known, and ignores TEXT content.
     * A parse error, or a missing or non-numeric numeric attribute, throws into the catch, which
     * stops the walk and returns the records collected so far.
     */
    public List<KOTBillData> parseBillData(XmlPullParser myParser) {
        List<KOTBillData> parselist = new ArrayList();
        try {
            int event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.END_TAG:
                        // PendingData carries the full line: ids, customer fields, and all amounts
                        // and rates, each parsed as a double.
                        if (name.equals("PendingData")) {
                            _data = new KOTBillData();
                            _data.PendingId = myParser.getAttributeValue(null, "PendingId");
                            _data.BranchId = myParser.getAttributeValue(null, "BranchId");
                            _data.LocationId = myParser.getAttributeValue(null, "LocationId");
                            _data.StorageBinId = myParser.getAttributeValue(null, "BinId");
                            _data.SectionId = myParser.getAttributeValue(null, "SectionId");
                            _data.PriceListId = myParser.getAttributeValue(null, "PriceListId");
                            // The customer's name is read from the RefBillNo attribute and the
                            // mobile number from LRNo.
                            _data.CustomerName = myParser.getAttributeValue(null, "RefBillNo");
                            _data.MobileNo = myParser.getAttributeValue(null, "LRNo");
                            _data.KOTNo = myParser.getAttributeValue(null, "KOTNo");
                            _data.ProductId = myParser.getAttributeValue(null, "ProductId");
                            _data.ProductName = myParser.getAttributeValue(null, "ProductName");

                            _data.CancelQty = Double.parseDouble(myParser.getAttributeValue(null, "CancelQty"));
                            _data.Qty = Double.parseDouble(myParser.getAttributeValue(null, "Qty"));
                            _data.Rate= Double.parseDouble(myParser.getAttributeValue(null, "Rate"));
                            _data.Gross= Double.parseDouble(myParser.getAttributeValue(null, "Gross"));
                            _data.DiscRate= Double.parseDouble(myParser.getAttributeValue(null, "DiscRate"));
                            _data.STRate= Double.parseDouble(myParser.getAttributeValue(null, "STRate"));
                            _data.EdCessRate= Double.parseDouble(myParser.getAttributeValue(null, "EdCessRate"));
                            _data.SHEdCessRate= Double.parseDouble(myParser.getAttributeValue(null, "SHEdCessRate"));
                            _data.VATRate= Double.parseDouble(myParser.getAttributeValue(null, "VATRate"));
                            parselist.add(_data);
                        }else if (name.equals("SummaryData"))
                        {
                            // SummaryData fills only product, quantity, discount rate, rate and
                            // gross; the other fields keep their defaults.
                            _data = new KOTBillData();
                            _data.ProductId = myParser.getAttributeValue(null, "ProductId");
                            _data.ProductName = myParser.getAttributeValue(null, "ProductName");
                            _data.Qty = Double.parseDouble(myParser.getAttributeValue(null, "Qty"));
                            _data.DiscRate= Double.parseDouble(myParser.getAttributeValue(null, "DiscRate"));
                            _data.Rate= Double.parseDouble(myParser.getAttributeValue(null, "Rate"));
                            _data.Gross= Double.parseDouble(myParser.getAttributeValue(null, "Gross"));
                            parselist.add(_data);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        String value = myParser.getText();
                        break;
                }
                // Advancing at the end of the loop means the first event, read by getEventType,
                // also passes through the switch, where it matches no case.
                event = myParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parselist;
    }
}
