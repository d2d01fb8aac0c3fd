/*
 * Mutable record that gathers the header, branch, account, table, user and customer values for an
 * order. It has public fields only and a constructor that gives every field a starting value, so
 * no field except PriceListId is null after construction.
 */
package m_com.com.demokot.Model;

public class KOTHeaderData {
    public String Name;
    public String MstId;
    public String TypeId;
    public String Code;
    public String Description;
    public String GroupId;
    public String TransId;
    public String PendingId;
   public int Id;
   public int Qty;
    public String Branch;
    public String Location;
    public String BinId;
    public String UserCodeId;
    public String BranchCodeId;
    public String BranchId;
    public String BranchName;
    public String CompanyName;
    public String Address1;
    public String Address2;
    public String CashAccountId;
    public String CardAccountId;
    public String RoundoffAccountId;
    public String SalesAccountId;
    public String Party;
    public String VatAccountId;
    public String SectionId;
    public String TableId;
    public String UserId;
    public String UserRoleId;
    public String DivisionId;
    public String Split;
    public String Status;
    public String Narration;
    public String ParentId;
    public String TaxClassId;
    public int RNo;
    public int Temporary;
    public String City;
    public String OfficeNo;
    public String TIN;
    public String Email;
    public String PriceListId;
    public String NoofPacks;
    public String CustomerName;
    public String MobileNo;
    public int IsComplimentary;
    public String UnitId;
    public String Unit;
    public double CF;
    public int Inactive;
    public int IsAU;



    /**
     * Qty, RNo and CF start at 1 and the integer markers start at 0. A number of string fields
     * start with their own name as text instead of an empty string.
     */
    public KOTHeaderData()
    {
        Name="";
        MstId ="";
        // From TypeId through Address2, several strings start as their own field name, so a check
        // for an empty string will not treat them as unset.
        TypeId ="TypeId";
        Code ="Code";
        Description ="Description";
        GroupId="GroupId";
        TransId="TransId";
        PendingId="PendingId";
        Id =0;
        Qty =1;
        Branch ="Branch";
        Location ="Location";
        BinId ="BinId";
        UserCodeId ="";
        BranchCodeId ="";
        BranchId ="BranchId";
        BranchName ="BranchName";
        CompanyName ="CompanyName";
        Address1 ="Address1";
        Address2 ="Address2";
        CashAccountId ="";
        CardAccountId ="";
        RoundoffAccountId ="";
        SalesAccountId ="";
        Party ="";
        VatAccountId ="";
        SectionId ="";
        TableId ="";
        UserId ="";
        UserRoleId ="";
        DivisionId ="";
        Split ="";
        Status ="";
        Narration ="";
        ParentId ="";
        TaxClassId ="";
        RNo =1;
        Temporary =0;
        City ="";
        OfficeNo ="";
        TIN ="";
        Email ="";
        // PriceListId is the only field left null, so code reading it must handle null rather than
        // an empty string.
        PriceListId=null;
        // NoofPacks is a string, so it starts as the text "0" instead of a number.
        NoofPacks="0";
        CustomerName="";
        MobileNo="";
        IsComplimentary=0;
        UnitId="";
        Unit="";
        CF=1;
        Inactive=0;
        IsAU=0;
    }






}
