-- Store of the back-office service's stand-in (stubs/service).
-- Masters: sections (TypeId 1754), tables (1755), product groups and products (1119).
CREATE TABLE mst (MstId INT PRIMARY KEY, TypeId INT NOT NULL, Name VARCHAR(100) NOT NULL, Code VARCHAR(20) DEFAULT '',
  GroupId INT DEFAULT 0, ParentId INT DEFAULT 0, SectionId INT DEFAULT 0, Temporary INT DEFAULT 0,
  UnitId INT DEFAULT 0, DiscRate DECIMAL(8,2) DEFAULT 0, Description VARCHAR(200) DEFAULT '');
CREATE TABLE units (UnitId INT PRIMARY KEY, Name VARCHAR(50) NOT NULL);
CREATE TABLE product_units (ProductId INT, UnitId INT, CF DECIMAL(10,3) NOT NULL, PRIMARY KEY (ProductId, UnitId));
CREATE TABLE prices (PriceListId INT, ProductId INT, UnitId INT, Rate DECIMAL(12,2) NOT NULL, PRIMARY KEY (PriceListId, ProductId, UnitId));
CREATE TABLE tax_classes (TaxClassId INT PRIMARY KEY, Name VARCHAR(50), STRate DECIMAL(8,2), EdCessRate DECIMAL(8,2),
  SHEdCessRate DECIMAL(8,2), VATRate DECIMAL(8,2));
CREATE TABLE branches (BranchCodeId VARCHAR(10) PRIMARY KEY, CompanyName VARCHAR(100), Address1 VARCHAR(100), Address2 VARCHAR(100),
  City VARCHAR(50), OfficeNo VARCHAR(30), TIN VARCHAR(30), Email VARCHAR(100));
CREATE TABLE users (UserId INT PRIMARY KEY, UserName VARCHAR(50) UNIQUE, UserPassword VARCHAR(50), UserCodeId VARCHAR(10),
  BranchCodeId VARCHAR(10), PriceListId INT, UserRoleId INT);
CREATE TABLE rights (UserRoleId INT, MenuItemId INT, PRIMARY KEY (UserRoleId, MenuItemId));
CREATE TABLE config (MenuItemId INT, ColumnName VARCHAR(50), DefaultValue VARCHAR(50), IsHidden INT DEFAULT 0,
  PRIMARY KEY (MenuItemId, ColumnName));
CREATE TABLE prints (Name VARCHAR(50) PRIMARY KEY, Val VARCHAR(100));
CREATE TABLE registrations (MachineId VARCHAR(50) PRIMARY KEY, SystemName VARCHAR(50), Active INT);
-- Transactions: KOTs, cancellations and bills, the KOT lines pending on a table and split, bill totals.
CREATE TABLE vouchers (TransId VARCHAR(30) PRIMARY KEY, Kind VARCHAR(10) NOT NULL, VN INT, UserId VARCHAR(10),
  CreatedDate VARCHAR(20), CreatedTime VARCHAR(20), BranchId VARCHAR(10), LocationId VARCHAR(10), BinId VARCHAR(10),
  PriceListId VARCHAR(10), SectionId VARCHAR(10), TableNoId INT, SplitId INT, RefBillNo VARCHAR(100), LRNo VARCHAR(30));
CREATE TABLE pending (PendingId VARCHAR(30) PRIMARY KEY, TransId VARCHAR(30), RNo INT, TableNoId INT, SplitId INT,
  ProductId INT, Qty DECIMAL(12,3), Rate DECIMAL(12,2), Narration VARCHAR(200), CancelQty DECIMAL(12,3) DEFAULT 0,
  BilledQty DECIMAL(12,3) DEFAULT 0);
CREATE TABLE voucher_lines (TransId VARCHAR(30), RNo INT, ProductId INT, Qty DECIMAL(12,3), Rate DECIMAL(12,2),
  PRIMARY KEY (TransId, RNo));
CREATE TABLE bills (TransId VARCHAR(30) PRIMARY KEY, PendingId VARCHAR(30), TableNoId INT, SplitId INT, Qty DECIMAL(12,3),
  Gross DECIMAL(14,4), Disc DECIMAL(14,4), ServiceTax DECIMAL(14,4), ServiceCharge DECIMAL(14,4), VAT DECIMAL(14,4),
  Net DECIMAL(14,4), RoundOff DECIMAL(14,4), BillValue DECIMAL(14,2), Complimentary INT, Pax VARCHAR(10));
