/*
 * Fetches the unit list for a product from the mobile web service on a background thread and turns
 * the XML reply into KOTBodyData rows. doInBackground builds a GET URL from the host and port in
 * IpConstants, a fixed stored-procedure name and trans type, and the caller's one string argument.
 * On HTTP 200 it passes a pull parser over the response stream to UnitsXelementParsing. The task
 * yields null on any other status or on an exception, and otherwise a list that may be empty.
 */
package m_com.com.demokot.Helpers;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import m_com.com.demokot.Constants.SPName;
import m_com.com.demokot.Constants.Transtype;
import m_com.com.demokot.Model.KOTBodyData;

import myapplication.com.m_fusilsolutions.com.ipportlib.IpConstants;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetUnitsList extends AsyncTask<String,String,List<KOTBodyData>> {
    @Override
       protected List<KOTBodyData> doInBackground(String... strings)
       {
           // The caller must pass at least one argument to execute; with none, this index throws
           // before the try block and the exception is not caught here.
           String inputxele= strings[0];
           String spname1= SPName.USP_MA_KOTUnits.toString();
           String transtype1= Transtype.GetProductUnitList.toString();
           List<KOTBodyData> resultdata=null;
           String Main_Url= IpConstants.IpAddress+":"+IpConstants.PortNo;
           String url = "http://"+Main_Url+"/MobileServices.svc/GetAllReportsMethod?";
           // Each value is URL-encoded so the XML in inputxele cannot break the query string; for
           // example "<a/>" is sent as "%3Ca%2F%3E".
           String parameters="spName="+URLEncoder.encode(spname1)+"&inputxele="+URLEncoder.encode(inputxele)+"&transType="+URLEncoder.encode(transtype1);
           String ur=url+parameters;
           HttpURLConnection urlConnection=null;
           try {
               URL uri = new URL(ur);
               urlConnection = (HttpURLConnection) uri.openConnection();
               urlConnection.setRequestMethod("GET");
               int responseCode= urlConnection.getResponseCode();
               // Any status other than 200 skips parsing and leaves resultdata null, the same
               // result an exception gives.
               if(responseCode==HttpURLConnection.HTTP_OK)
               {
                   InputStream instream =  urlConnection.getInputStream();
                   XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                   XmlPullParser myparser = xmlFactoryObject.newPullParser();
                   // With namespace processing off, the null-namespace attribute lookups in
                   // UnitsXelementParsing match plain attribute names.
                   myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                   myparser.setInput(instream, null);
                   resultdata=UnitsXelementParsing(myparser);
               }
           } catch (Exception e) {
               e.printStackTrace();
               resultdata=null;
           } finally {
               if(urlConnection!=null)
                   urlConnection.disconnect();
           }

           return resultdata;
       }

       /**
        * Steps through parser events until END_DOCUMENT and adds one row each time a closing
        * MstData tag is reached. Any exception, including a bad number, ends the walk, but the
        * rows collected so far are still returned, so the result is never null.
        */
       public List<KOTBodyData> UnitsXelementParsing(XmlPullParser myParser)
       {
           List<KOTBodyData> parselist = new ArrayList<>();
           try {

               int event = myParser.getEventType();
               while (event != XmlPullParser.END_DOCUMENT) {
                   // getName is only dereferenced in the END_TAG branch, where the parser always
                   // has a tag name.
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

                           if (name.equals("MstData"))
                           {
                               KOTBodyData parsedata=new KOTBodyData();
                               parsedata.MstId= myParser.getAttributeValue(null, "MstId");
                               parsedata.ProductName= myParser.getAttributeValue(null, "Product");
                               // A missing or non-numeric UnitId throws NumberFormatException,
                               // which stops parsing at this row.
                               parsedata.Unit=Long.parseLong(myParser.getAttributeValue(null, "UnitId"));
                               parsedata.UnitName=myParser.getAttributeValue(null, "Unit");
                               // CF is the only parsed number here that keeps a fraction; a
                               // missing CF makes parseDouble throw and also ends parsing.
                               parsedata.CF=Double.parseDouble(myParser.getAttributeValue(null, "CF"));

                               parselist.add(parsedata);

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

   }
