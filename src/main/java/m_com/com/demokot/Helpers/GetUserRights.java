/*
 * Sends one GET request to the service's report method and returns an integer count taken from the
 * XML reply. The caller passes four strings in a fixed order: stored-procedure name, input XML,
 * trans type, and the host with optional port, without a scheme. The result is 0 on a non-200
 * status, on any exception, or when no Data element appears, so a failure cannot be told apart
 * from a real count of zero.
 */
package m_com.com.demokot.Helpers;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetUserRights extends AsyncTask<String,Integer,Integer> {

    /**
     * This field is reassigned with a new factory on every successful request rather than being
     * set up once.
     */
    public XmlPullParserFactory xmlFactoryObject;

    @Override
    protected Integer doInBackground(String... params) {

        String spname = params[0];
        String inputxele = params[1];
        String transtype = params[2];
        String URL1 = params[3];

        int result=0;

        String url = "http://"+URL1+"/MobileServices.svc/GetAllReportsMethod?";
        String parameters="spName="+URLEncoder.encode(spname)+"&inputxele="+ URLEncoder.encode(inputxele)+"&transType="+URLEncoder.encode(transtype);

        String ur=url+parameters;
        HttpURLConnection urlConnection=null;

        try {
            URL uri = new URL(ur);
            urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.setRequestMethod("GET");
            int responseCode= urlConnection.getResponseCode();
            if(responseCode==HttpURLConnection.HTTP_OK)
            {
                InputStream instream =  urlConnection.getInputStream();
                xmlFactoryObject = XmlPullParserFactory.newInstance();
                XmlPullParser myparser = xmlFactoryObject.newPullParser();
                myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                myparser.setInput(instream, null);
                // Only a 200 response reaches the parser; otherwise result keeps its initial 0.
                result = parseUserRights(myparser);
            }

        } catch (Exception e) {
            e.printStackTrace();
            result=0;
        } finally {
            if(urlConnection!=null)
                urlConnection.disconnect();
        }

        return result;
    }


    /**
     * Each closing Data tag overwrites count, so the last one wins: Data elements with COUNT 3 and
     * then 5 give 5. An unparsable COUNT aborts the walk and returns whatever value was stored
     * before it.
     */
    public Integer parseUserRights(XmlPullParser myParser)
    {
        int count = 0;
        try {

            int event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:

                        break;
                    case XmlPullParser.TEXT:
                        String t= myParser.getText();
                        break;
                    case XmlPullParser.END_TAG:

                        if (name.equals("Data"))
                        {
                            count=Integer.parseInt(myParser.getAttributeValue(null, "COUNT"));
                        }
                        break;
                }
                event = myParser.next();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

}
