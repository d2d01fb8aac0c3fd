/*
 * Mutable record for one order line. GetUnitsList fills MstId, ProductName, Unit, UnitName and CF
 * from each MstData element.
 */
package m_com.com.demokot.Model;

public class KOTBodyData {

   public String    MstId;
   public String  ProductName;
   public  int   Qty;
   public  double Rate;
   public  double  Gross;
   public  long  Unit;
   public  String   UnitName;
   public   String  Narration;
   public   String  ProductType ;
   public   double  PendingValue;
   public   double  Net;
   public   double  CancelQty ;
   public   String  PendingSetOffId ;
   public   int RNo;
   public   double CF;

   /**
    * Every string except MstId starts empty, not null. RNo and CF start at 1, and all other
    * numbers start at 0.
    */
   public KOTBodyData()
   {
       MstId=null;
       ProductName = "";
       Qty = 0;
       Rate = 0;
       Gross = 0;
       Unit = 0;
       UnitName = "";
       Narration = "";
       ProductType = "";
       PendingValue = 0;
       Net = 0;
       CancelQty = 0;
       PendingSetOffId = "";
       RNo = 1;
       CF = 1;
   }



}
