/*
 * Mutable record for one line in a cancellation. It is close to KOTBodyData, but Qty is a double,
 * it adds IsAU and has no UnitName.
 */
package m_com.com.demokot.Model;

public class KotCancellationData {

    public  String  MstId;
    public  String  ProductName;
    public    double Qty;
    public    double Rate;
    public   double     Gross;
    public   long     Unit;
    public    String    Narration;
    public    String    ProductType;
    public    double     PendingValue;
    public    double     Net;
    public    double     CancelQty;
    public    String  PendingSetOffId;
    public    int  RNo;
    public    int IsAU;
    public    double CF;

    /**
     * MstId starts null, other strings start empty, CF starts at 1, and RNo starts at 0 where
     * KOTBodyData uses 1.
     */
    public KotCancellationData()
    {
        MstId=null;
        ProductName = "";
        Qty = 0;
        Rate = 0;
        Gross = 0;
        Unit = 0;

        Narration = "";
        ProductType = "";
        PendingValue = 0;
        Net = 0;
        CancelQty = 0;
        PendingSetOffId = "";
        RNo = 0;
        CF = 1;
        IsAU=0;

    }

}
