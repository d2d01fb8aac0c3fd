/*
 * Names the transaction kinds; a constant's name() gives text for the transType query parameter
 * the helper tasks send.
 */
package m_com.com.demokot.Constants;

public enum Transtype {
    GetConfigurationValues,
    GetMaxVN,
    GetMaxTransId,
    GetMaxPendingId,
    GetPendingKotBillTables,
    GetPendingKOTBils,
    KOTBillSaveMechanism,
    GetPendingKotBillsSummaryData,
    GetProductsOnSearch,
    GetProductUnitList,
    GetRegInfoData
}
