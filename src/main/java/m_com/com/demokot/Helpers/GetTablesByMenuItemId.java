/*
 * Fetches a list of master entries from the service, each with an id, name, Temporary value and
 * division, and returns them as KOTHeaderData objects. doInBackground sends the four string
 * arguments as a GET query, and parseTableData reads one object from each MstData element of a 200
 * reply.
 */
package m_com.com.demokot.Helpers;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import m_com.com.demokot.Model.KOTHeaderData;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetTablesByMenuItemId extends AsyncTask<String, Integer, List<KOTHeaderData>> {
    public XmlPullParserFactory xmlFactoryObject;
    /**
     * Reused slot; a new object replaces it for each MstData element.
     */
    KOTHeaderData _data;

    @Override
    protected List<KOTHeaderData> doInBackground(String... params) {
        // Null means no 200 reply or an error before parsing; a list, even an empty one, means the
        // reply was read.
        List<KOTHeaderData> resultdata = null;
        String spname = params[0];
        String inputxele = params[1];
        String transtype = params[2];
        // The fourth argument is the host and port only; the scheme and service path are added
        // below.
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
                resultdata = parseTableData(myparser);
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
     * Walks the document once, acting only on END_TAG events, where the element name is non-null.
     */
    public List<KOTHeaderData> parseTableData(XmlPullParser myParser) {
        List<KOTHeaderData> parselist = new ArrayList();
        try {
            int event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("MstData")) {
                            _data = new KOTHeaderData();
                            _data.MstId = myParser.getAttributeValue(null, "MstId");
                            _data.Name = myParser.getAttributeValue(null, "Name");
                            // Temporary must be an integer string; a missing or non-integer value
                            // throws and ends the walk with the rows gathered so far.
                            _data.Temporary = Integer.parseInt(myParser.getAttributeValue(null, "Temporary"));
                            _data.DivisionId = myParser.getAttributeValue(null, "DivisionId");
                            parselist.add(_data);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        String value = myParser.getText();
                        break;
                }
                // next() is called after the switch, so the first event, read by getEventType, is
                // handled too.
                event = myParser.next();
            }
        } catch (Exception e) {
            // Catching here keeps the partial results instead of losing them to the catch in
            // doInBackground.
            e.printStackTrace();
        }
        return parselist;
    }
}
