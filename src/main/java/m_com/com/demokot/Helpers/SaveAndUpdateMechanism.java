/*
 * Sends a save or update request to the service's DataInsertionMethod as a JSON POST and reports
 * "success" for HTTP 200, or null for every other outcome. The four parameters follow the same
 * order as the report task: stored-procedure name, input XML, trans type, and host with optional
 * port.
 */
package m_com.com.demokot.Helpers;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONStringer;

public class SaveAndUpdateMechanism extends AsyncTask<String,Integer,String> {



    @Override
    protected String doInBackground(String... params) {
        String spname = params[0];
        String inputxele = params[1];
        String transtype = params[2];
        String URL = params[3];

        String result=null;

        String url = "http://"+URL+"/MobileServices.svc/DataInsertionMethod?";

        try {

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = null;
            try {
                httppost = new HttpPost(url);
                // The body has the shape {"savedata":{"spName":…,"inputxele":…,"transType":…}};
                // JSONStringer escapes any quotes or backslashes in the XML.
                JSONStringer savedata = new JSONStringer().object()
                        .key("savedata").object()
                        .key("spName").value(spname).key("inputxele").value(inputxele).key("transType").value(transtype)
                        .endObject()
                        .endObject();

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
           // If execute threw, response is still null, so this line throws; the outer catch
           // handles it and result stays null.
           StatusLine statusLine = response.getStatusLine();
            if(statusLine.getStatusCode() == HttpStatus.SC_OK)
            {
                // A non-200 status leaves result null, so callers must test for null and not read
                // a reason from it.
                result="success";
            }
            // The client is created for this one request, so its connections are released here.
            httpclient.getConnectionManager().shutdown();

        } catch (Exception e) {
            e.printStackTrace();

        }

        return result;
    }

}
