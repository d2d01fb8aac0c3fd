package m_com.com.demokot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;

import java.io.File;
import java.io.StringReader;
import java.util.List;

import m_com.com.demokot.Helpers.DBHelper;
import m_com.com.demokot.Helpers.GetKOTBillData;
import m_com.com.demokot.Helpers.GetMaxIdForSave;
import m_com.com.demokot.Helpers.GetPreviousKOTData;
import m_com.com.demokot.Model.KotCancellationData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** The Table Creation screen, the layouts, DBHelper, GetMaxIdForSave and the parsers' handling of a missing number. */
public class HelpersTest extends AppTestBase {

    /**
     * Wraps a literal XML string in a pull parser for the parse methods.
     */
    static XmlPullParser parser(String xml) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xml));
        return parser;
    }

    @Test
    public void tableCreationScreen() {
        // The action bar must show the screen's title and have the up arrow enabled.
        TableCreation screen = Robolectric.buildActivity(TableCreation.class).setup().get();
        ActionBar bar = screen.getSupportActionBar();
        assertEquals("Table Creation", bar.getTitle().toString());
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void everyLayoutOfTheAppInflates() throws Exception {
        TableCreation screen = Robolectric.buildActivity(TableCreation.class).setup().get();
        // The path is relative to the working directory. The count of 19 pins the set of layouts,
        // so adding or removing a file fails the test. Each file name is resolved to its R.layout
        // field by reflection.
        String[] layouts = new File("src/main/res/layout").list();
        assertEquals(19, layouts.length);
        for (String file : layouts) {
            int id = R.layout.class.getField(file.replace(".xml", "")).getInt(null);
            assertNotNull(file, LayoutInflater.from(screen).inflate(id, null));
        }
    }

    @Test
    public void dbHelperSumsRowsPerProduct() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.InsertData("201", "Tea", "2", "20", "40", "0", "2", "2.4", "0.05", "0.02");
        db.InsertData("202", "Coffee", "1", "30", "30", "0", "1.5", "1.8", "0.04", "0.02");
        db.InsertData("201", "Tea", "3", "20", "60", "6", "3", "3.6", "0.07", "0.04");
        Cursor rows = db.getData(0);
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals("201 5 100", rows.getString(0) + " " + rows.getInt(2) + " " + rows.getInt(4));
        rows.close();
    }

    @Test
    public void maxIdForSaveStartsTheBranchSequenceOrFollowsTheLargest() throws Exception {
        String address = "127.0.0.1:" + service.port();
        assertEquals("100110000001", new GetMaxIdForSave().execute("USP_MA_Helper", "10011", "GetMaxTransId", address).get());
        service.update("INSERT INTO vouchers (TransId, Kind) VALUES ('100110000041', 'KOT'), ('100120000099', 'KOT')");
        assertEquals("100110000042", new GetMaxIdForSave().execute("USP_MA_Helper", "10011", "GetMaxTransId", address).get());
        assertNull(new GetMaxIdForSave().TransIdParsing(parser("<NewDataSet><Data TransId='10011")));
    }

    @Test
    public void parsersStopAtAMissingNumberAndKeepEarlierRows() throws Exception {
        List<KotCancellationData> lines = new GetPreviousKOTData().parseKOTDetails(parser("<D>"
                + "<PendingData ProductId='201' ProductName='Tea' Qty='2' Rate='20' CancelQty='0' PendingId='1' Narration='' RNo='1' />"
                + "<PendingData ProductId='202' ProductName='Coffee' Qty='1' Rate='30' CancelQty='0' PendingId='2' Narration='' />"
                + "<PendingData ProductId='205' ProductName='Soup' Qty='1' Rate='90' CancelQty='0' PendingId='3' Narration='' RNo='3' /></D>"));
        assertEquals(1, lines.size());
        assertEquals("Tea", lines.get(0).ProductName);
        assertEquals(0, new GetKOTBillData().parseBillData(parser("<D><SummaryData ProductId='201' ProductName='Tea' Rate='20' Gross='40' DiscRate='0' /></D>")).size());
    }
}
