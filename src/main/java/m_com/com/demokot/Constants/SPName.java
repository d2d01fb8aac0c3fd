/*
 * Names the stored procedures a request can target; a constant's name() gives the spName text.
 */
package m_com.com.demokot.Constants;

public enum SPName {
    USP_MA_Helper,
    USP_MA_KOTBills,
    USP_MA_KOTUnits
}
