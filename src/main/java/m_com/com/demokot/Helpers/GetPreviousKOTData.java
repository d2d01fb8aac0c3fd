/*
 * Fetches KOT line details from the service and maps the XML reply into KotCancellationData
 * objects. doInBackground sends the four string arguments as a GET query and, on a 200 reply, lets
 * parseKOTDetails walk the document once. That method makes one object for each KOTData,
 * PendingData or SearchData element. A non-200 reply or a transport error gives null; a parse
 * error gives the rows read so far.
 */
package m_com.com.demokot.Helpers;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import m_com.com.demokot.Model.KotCancellationData;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetPreviousKOTData extends AsyncTask<String, Integer, List<KotCancellationData>> {
    public XmlPullParserFactory xmlFactoryObject;
    /**
     * Shared slot, replaced by a new object for every matching element before that object is
     * added.
     */
    KotCancellationData _data;

    @Override
    protected List<KotCancellationData> doInBackground(String... params) {
        List<KotCancellationData> resultdata = null;
        // Needs four arguments: procedure name, input XML, transaction type, and host with port.
        String spname = params[0];
        String inputxele = params[1];
        String transtype = params[2];
        String URL = params[3];
        String method = "GetAllReportsMethod?";
        String url = "http://" + URL + "/MobileServices.svc/" + method;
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
                XmlPullParser myparser = xmlFactoryObject.newPullParser();
                myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                myparser.setInput(instream, null);
                resultdata = parseKOTDetails(myparser);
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
     * Records are built on END_TAG, where getName is non-null; other events match no record case,
     * and TEXT content is read but not kept.
     */
    public List<KotCancellationData> parseKOTDetails(XmlPullParser myParser) {
        List<KotCancellationData> parselist = new ArrayList();
        try {
            int event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.END_TAG:
                        // The three checks are separate ifs, but an element has one name, so at
                        // most one of them matches per event.
                        if (name.equals("KOTData")) {
                            _data = new KotCancellationData();
                            // For KOTData and PendingData, MstId holds the product id; for
                            // SearchData it holds the MstId attribute.
                            _data.MstId = myParser.getAttributeValue(null, "ProductId");
                            _data.ProductName = myParser.getAttributeValue(null, "ProductName");
                            _data.Qty = Double.parseDouble(myParser.getAttributeValue(null, "Qty"));
                            _data.Gross = Double.parseDouble(myParser.getAttributeValue(null, "Gross"));
                            parselist.add(_data);
                        }
                        // PendingData rows also carry the rate, the cancelled quantity, the
                        // pending id in PendingSetOffId, the narration and RNo.
                        if (name.equals("PendingData")) {
                            _data = new KotCancellationData();
                            _data.MstId = myParser.getAttributeValue(null, "ProductId");
                            _data.ProductName = myParser.getAttributeValue(null, "ProductName");
                            _data.Qty = Double.parseDouble(myParser.getAttributeValue(null, "Qty"));
                            _data.Rate = Double.parseDouble(myParser.getAttributeValue(null, "Rate"));
                            _data.CancelQty = Double.parseDouble(myParser.getAttributeValue(null, "CancelQty"));
                            _data.PendingSetOffId = myParser.getAttributeValue(null, "PendingId");
                            _data.Narration = myParser.getAttributeValue(null, "Narration");
                            // RNo is parsed as an int, so a decimal value such as 2.0 throws and
                            // ends the parse at this element.
                            _data.RNo = Integer.parseInt(myParser.getAttributeValue(null, "RNo"));
                            parselist.add(_data);
                        }
                        if (name.equals("SearchData")) {
                            // Search results keep only the id, the name from the Name attribute,
                            // and the rate; the other fields keep their defaults.
                            _data = new KotCancellationData();
                            _data.MstId = myParser.getAttributeValue(null, "MstId");
                            _data.ProductName = myParser.getAttributeValue(null, "Name");
                            _data.Rate = Double.parseDouble(myParser.getAttributeValue(null, "Rate"));
                            parselist.add(_data);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        String value = myParser.getText();
                        break;
                }
                event = myParser.next();
            }
        } catch (Exception e) {
            // Any exception stops the walk, but the returned list still holds every row added
            // before it.
            e.printStackTrace();
        }
        return parselist;
    }
}
