/*
 * Keeps bill lines in a local SQLite table and reads them back summed per product. The open helper
 * creates the table on first open, InsertData appends one row per call, and getData folds rows
 * that share a ProductId into one, so adding the same product twice adds to its totals.
 */
package m_com.com.demokot.Helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "KotBill.db";
    public static final String BILL_TABLE_NAME = "BillData";
    public static final String BILL_COLUMN_ID = "ProductId";
    public static final String BILL_COLUMN_NAME = "ProductName";
    public static final String BILL_COLUMN_QTY = "Qty";
    public static final String BILL_COLUMN_RATE = "Rate";
    public static final String BILL_COLUMN_GROSS = "Gross";
    public static final String BILL_COLUMN_VAT = "VAT";
    public static final String BILL_COLUMN_Disc = "Disc";
    public static final String BILL_COLUMN_ST = "ST";
    public static final String BILL_COLUMN_EdCess = "EdCess";
    public static final String BILL_COLUMN_SHEdCess = "SHEdCess";
    public DBHelper(Context context) {
        // Schema version 1; raising it triggers onUpgrade, which drops the table and its rows
        // before recreating it.
        super(context, DATABASE_NAME , null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // These column names must equal the BILL_COLUMN_* strings InsertData writes; NUMERIC
        // affinity stores numeric-looking text as numbers, so SUM can add them.
        db.execSQL(
                "create table MyBill " +
                        "(ProductId NUMERIC, ProductName TEXT,Qty NUMERIC,Rate NUMERIC, Gross NUMERIC,Disc NUMERIC,VAT NUMERIC,ST NUMERIC,EdCess NUMERIC,SHEdCess NUMERIC)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS MyBill");
        onCreate(db);
    }

    /**
     * Each call opens the writable database and appends one row, even for a ProductId already
     * present; every value arrives as a string.
     */
    public boolean InsertData (String productid, String productname, String qty, String rate,String gross,String disc,String vat,String st,String edcess,String shedcess) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(BILL_COLUMN_ID, productid);
        contentValues.put(BILL_COLUMN_NAME, productname);
        contentValues.put(BILL_COLUMN_QTY, qty);
        contentValues.put(BILL_COLUMN_RATE, rate);
        contentValues.put(BILL_COLUMN_GROSS, gross);
        contentValues.put(BILL_COLUMN_Disc, disc);
        contentValues.put(BILL_COLUMN_VAT, vat);
        contentValues.put(BILL_COLUMN_ST, st);
        contentValues.put(BILL_COLUMN_EdCess, edcess);
        contentValues.put(BILL_COLUMN_SHEdCess, shedcess);
        db.insert("MyBill", null, contentValues);
        return true;
    }

    public Cursor getData(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        // Groups by ProductId, so rows with Qty 2 and 3 for product 7 come back as one row with
        // SUM(Qty) 5, while ProductName and Rate come from a row of that group. The caller owns
        // the returned cursor and closes it.
        Cursor res =  db.rawQuery( "select ProductId,ProductName,SUM(Qty),Rate,SUM(Gross),SUM(Disc),SUM(VAT),SUM(ST),SUM(EdCess),SUM(SHEdCess) from MyBill group by ProductId", null );
        return res;
    }
}
