/*
 * Plain mutable record for one bill line, with public fields and no behaviour. Numeric fields
 * start at 0, and the branch, location, customer and similar id strings start empty. KOTNo,
 * ProductId, ProductName, Unit and PendingId have no initializer, so they stay null until
 * assigned.
 */
package m_com.com.demokot.Model;

public class KOTBillData {

    public String KOTNo;
    public String ProductId;
    public String ProductName;
    public String Unit;
    /**
     * CF starts at 0 here, while KOTBodyData and KotCancellationData start it at 1.
     */
    public double CF=0;
    public double KOTQty=0;
    public double CancelQty=0;
    public double Qty=0;
    public double QtyInBase=0;
    public double Rate=0;
    public double Gross=0;
    public double DiscRate=0;
    public double Disc=0;
    public double STRate=0;
    public double ST=0;
    public double EdCessRate=0;
    public double EdCess=0;
    public double SHEdCessRate=0;
    public double SHEdCess=0;
    public double VATRate=0;
    public double VAT=0;
    public double Net=0;
    public double GrossMinusDisc=0;
    public double AssVal=0;
    public double ServiceChargeRate=0;
    public double ServiceCharge=0;
    public String PendingId;
    public double BillValue=0;
    public double RoundOff=0;
    public String BranchId="";
    public String LocationId="";
    public String StorageBinId="";
    public String SectionId="";
    public String PriceListId="";
    public String TaxClassId="";
    public String CustomerName="";
    public String MobileNo="";


}
