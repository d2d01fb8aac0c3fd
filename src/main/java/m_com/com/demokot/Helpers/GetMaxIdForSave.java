/*
 * Asks the service for a branch's current transaction or pending id and returns the next id to use
 * when saving. doInBackground builds the request from the branch code, TransIdParsing collects ids
 * from Data or PendingData elements, and GetMaxId turns the last of them into the next value. The
 * fields branchcode, maxid and transid carry state between these steps. The task returns null on a
 * non-200 reply or any error.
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

public class GetMaxIdForSave extends AsyncTask<String, String, String> {
    XmlPullParserFactory xmlFactoryObject;
    KOTHeaderData maxdata;
    String transid;
    String maxid,branchcode;

    @Override
    protected String doInBackground(String... params) {
        String resultdata = null;
        String spname = params[0];
        // Kept in a field because GetMaxId needs it to seed the first id of a new sequence.
        branchcode = params[1];
        // Unlike the other tasks, the second argument here is a branch code, not ready-made XML;
        // it is quoted into an attribute, so code 01 gives <Trans BranchCode='01' />.
        String itemCode = "'"+branchcode+"'";
        String transtype = params[2];
        String URL = params[3];
        String inputxele = "<Trans BranchCode=" + itemCode + " />";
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
                resultdata = TransIdParsing(myparser);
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

    public String TransIdParsing(XmlPullParser myParser) {
        List<KOTHeaderData> parselist = new ArrayList();
        try {
            int event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.END_TAG:
                        // Data supplies TransId and PendingData supplies PendingId; both land in
                        // MstId, so one reply may mix the two.
                        if (name.equals("Data")) {
                            maxdata = new KOTHeaderData();
                            maxdata.MstId = myParser.getAttributeValue(null, "TransId");
                            parselist.add(maxdata);
                        }
                        else if (name.equals("PendingData")) {
                            maxdata = new KOTHeaderData();
                            maxdata.MstId = myParser.getAttributeValue(null, "PendingId");
                            parselist.add(maxdata);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        String value = myParser.getText();
                        break;
                }
                event = myParser.next();
            }
        } catch (Exception e) {
            // A broken reply gives no id, never the first id of the sequence again.
            e.printStackTrace();
            return null;
        }
        // Runs outside the try, so a non-numeric id throws NumberFormatException up to the catch
        // in doInBackground, which also yields null.
        maxid = GetMaxId(parselist);
        return maxid;
    }

    public String GetMaxId(List<KOTHeaderData> result) {
        long tid = 0;
        // Each pass overwrites tid, so the last entry decides the result, and a null MstId in that
        // entry resets it to 0.
        for (KOTHeaderData data : result) {
            if (data.MstId != null) {
                tid = Long.parseLong(data.MstId);
            } else {
                tid = 0;
            }
        }
            // No entries or a zero id start a new sequence, so branch 12 gives 120000001. An id of
            // 120000005 gives 120000006; leading zeros are not kept, so 0100000009 gives
            // 100000010.
            if (tid == 0) {
                transid = branchcode + "0000001";
            } else {
                long value = 1 + tid;
                transid = String.valueOf(value);
            }
        return transid;
    }
}
