// Stand-in for the outside data access library (fusiljarlibrary): runs one of the service's
// GetAllReportsMethod queries and hands back an XmlPullParser over its answer, or null on failure.
package m_com.com.fusiljarlibrary;

import android.os.AsyncTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GetResultsFromDataBase extends AsyncTask<String, Void, Object> {

    /** params: stored procedure name, input XML, trans type, host:port. */
    @Override
    protected Object doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://" + params[3] + "/MobileServices.svc/GetAllReportsMethod?spName="
                    + URLEncoder.encode(params[0], "UTF-8") + "&inputxele=" + URLEncoder.encode(params[1], "UTF-8")
                    + "&transType=" + URLEncoder.encode(params[2], "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(body.toString("UTF-8")));
            return parser;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
