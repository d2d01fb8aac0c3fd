// Stand-in for the back-office web service (MobileServices.svc) that the app talks to: an HTTP
// service on 127.0.0.1 that answers GetAllReportsMethod, DataInsertionMethod and /Prints.txt from
// its own H2 store (kotservice/schema.sql and seed.sql). Start: java kotservice.BackOfficeService PORT
package kotservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.h2.jdbcx.JdbcDataSource;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

public class BackOfficeService {
    static final AtomicInteger DATABASES = new AtomicInteger();
    static final String LEFT = "(p.Qty - p.CancelQty - p.BilledQty)";
    static final String PRODUCT = "SELECT Name, Code, TypeId, MstId, GroupId, Description, ParentId FROM mst WHERE TypeId = 1119 ";
    static final String SPLIT = "CASE p.SplitId WHEN 0 THEN '' WHEN 1 THEN 'A' WHEN 2 THEN 'B' WHEN 3 THEN 'C' WHEN 4 THEN 'D'"
            + " ELSE CAST(p.SplitId AS VARCHAR) END";
    final Connection db;
    final HttpServer server;

    BackOfficeService(int port) throws Exception {
        JdbcDataSource source = new JdbcDataSource();
        source.setURL("jdbc:h2:mem:kot" + DATABASES.incrementAndGet() + ";DATABASE_TO_UPPER=FALSE;DB_CLOSE_DELAY=-1");
        db = source.getConnection();
        runScript("schema.sql");
        runScript("seed.sql");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/MobileServices.svc/GetAllReportsMethod", e -> handle(e, () -> report(query(e))));
        server.createContext("/MobileServices.svc/DataInsertionMethod", e -> handle(e, () -> save(e.getRequestBody())));
        server.createContext("/Prints.txt", e -> handle(e, this::prints));
        server.start();
    }

    /** Starts a service with a fresh store on the given loopback port, 0 for a free one. */
    public static BackOfficeService start(int port) throws Exception {
        return new BackOfficeService(port);
    }

    public static void main(String[] args) throws Exception {
        BackOfficeService service = start(Integer.parseInt(args[0]));
        System.out.println("Back-office service on 127.0.0.1:" + service.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        try {
            db.close();
        } catch (SQLException ignored) {
        }
    }

    /** Changes the store, as the back office's own screens would (settings, registrations). */
    public synchronized void update(String sql, Object... params) throws SQLException {
        try (PreparedStatement st = statement(sql, params)) {
            st.executeUpdate();
        }
    }

    /** Reads one value from the store, as the back office's own reports would. */
    public synchronized String value(String sql, Object... params) throws SQLException {
        try (PreparedStatement st = statement(sql, params); ResultSet rs = st.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    interface Answer {
        String get() throws Exception;
    }

    synchronized void handle(HttpExchange exchange, Answer answer) throws IOException {
        int status = 200;
        String body;
        try {
            body = answer.get();
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    String prints() throws SQLException {
        StringBuilder text = new StringBuilder();
        try (PreparedStatement st = statement("SELECT Name, Val FROM prints ORDER BY Name"); ResultSet rs = st.executeQuery()) {
            while (rs.next())
                text.append(rs.getString(1)).append('=').append(rs.getString(2)).append("\r\n");
        }
        return text.toString();
    }

    String report(Map<String, String> params) throws Exception {
        Element in = parse(params.get("inputxele"));
        Element row = first(in, "*");
        String kind = params.get("spName") + "/" + params.get("transType");
        switch (kind) {
            case "USP_MA_Helper/GetPartyList":
                return rows("Data", "SELECT Name, MstId FROM mst WHERE TypeId = ? ORDER BY MstId", num(row, "TypeId"));
            case "USP_MA_Helper/GetRegInfoData":
                return rows("ClientRegData", "SELECT MachineId, SystemName, Active FROM registrations");
            case "USP_MA_Helper/GetMaxTransId":
                return rows("Data", "SELECT CAST(MAX(CAST(TransId AS BIGINT)) AS VARCHAR) AS TransId FROM vouchers WHERE TransId LIKE ?",
                        prefix(in));
            case "USP_MA_Helper/GetMaxPendingId":
                return rows("Data", "SELECT CAST(MAX(id) AS VARCHAR) AS PendingId FROM (SELECT CAST(PendingId AS BIGINT) id FROM pending"
                        + " WHERE PendingId LIKE ? UNION ALL SELECT CAST(PendingId AS BIGINT) FROM bills WHERE PendingId LIKE ?) ids",
                        prefix(in), prefix(in));
            case "USP_MA_Helper/GetMaxVN":
                return rows("Data", "SELECT COALESCE(MAX(VN), 0) AS VN FROM vouchers WHERE Kind = ?", kindOf(in.getAttribute("MenuItemId")));
            case "USP_MA_Helper/GetConfigurationValues":
                return rows("HeaderData", "SELECT ColumnName, DefaultValue, IsHidden FROM config WHERE MenuItemId = ? ORDER BY ColumnName",
                        num(in, "MenuItemId"));
            case "USP_MA_ConferenceBooking/UserLogin":
                return rows("Data", "SELECT u.UserCodeId, u.BranchCodeId, u.PriceListId, u.UserId, u.UserRoleId, b.CompanyName, b.Address1,"
                        + " b.Address2, b.City, b.OfficeNo, b.TIN, b.Email FROM users u JOIN branches b ON b.BranchCodeId = u.BranchCodeId"
                        + " WHERE u.UserName = ? AND u.UserPassword = ? AND EXISTS (SELECT 1 FROM mst WHERE MstId = ? AND TypeId = 1754)",
                        in.getAttribute("UserName"), in.getAttribute("UserPassword"), num(in, "SectionId"));
            case "USP_MA_ConferenceBooking/GetSectionwiseTablesListWithoutUserId":
                return rows("TableData", "SELECT t.Name AS TableNo, t.MstId AS TableNoId, p.SplitId AS DivisionId, " + SPLIT + " AS Split,"
                        + " 1 AS Status, t.Temporary FROM mst t JOIN (SELECT DISTINCT TableNoId, SplitId FROM pending p WHERE " + LEFT
                        + " > 0) p ON p.TableNoId = t.MstId WHERE t.TypeId = 1755 AND t.SectionId = ?"
                        + " UNION ALL SELECT t.Name, t.MstId, 0, '', 0, t.Temporary FROM mst t WHERE t.TypeId = 1755 AND t.SectionId = ?"
                        + " AND NOT EXISTS (SELECT 1 FROM pending p WHERE p.TableNoId = t.MstId AND " + LEFT + " > 0)"
                        + " ORDER BY TableNoId, DivisionId", num(in, "SectionId"), num(in, "SectionId"));
            case "USP_MA_KOT/GetProductGroupsSectionWise":
                return rows("Data", PRODUCT + "AND ParentId = 0 AND SectionId = ? ORDER BY MstId", num(in, "MstId"));
            case "USP_MA_KOT/GetProductChildsInKOT":
                return rows("Data", PRODUCT + "AND ParentId = ? ORDER BY MstId", num(in, "MstId"));
            case "USP_MA_KOT/GetProductGroupsOnBack":
                return rows("Data", PRODUCT + "AND SectionId = ? AND ParentId = COALESCE((SELECT ParentId FROM mst WHERE MstId = ?), 0)"
                        + " ORDER BY MstId", num(in, "SectionId"), num(in, "MstId"));
            case "USP_MA_KOT/GetProductsByCode":
                return rows("Data", "SELECT Name, Code, TypeId, MstId, GroupId, Description, UnitId FROM mst WHERE TypeId = 1119"
                        + " AND GroupId = 0 AND Code = ?", in.getAttribute("Code"));
            case "USP_MA_KOT/GetKotProductRates":
                return rates(in);
            case "USP_MA_KOTUnits/GetProductUnitList":
                return rows("MstData", "SELECT m.MstId, m.Name AS Product, u.UnitId, u.Name AS Unit, pu.CF FROM product_units pu"
                        + " JOIN mst m ON m.MstId = pu.ProductId JOIN units u ON u.UnitId = pu.UnitId WHERE pu.ProductId = ?"
                        + " ORDER BY pu.CF", num(in, "MstId"));
            case "USP_MA_KOTBills/GetProductsOnSearch":
                return rows("SearchData", "SELECT m.MstId, m.Name, pr.Rate FROM mst m JOIN prices pr ON pr.ProductId = m.MstId"
                        + " AND pr.UnitId = m.UnitId AND pr.PriceListId = (SELECT MIN(PriceListId) FROM prices)"
                        + " WHERE m.TypeId = 1119 AND m.GroupId = 0 AND LOWER(m.Name) LIKE LOWER(?) ORDER BY m.Name", in.getAttribute("SearchItem"));
            case "USP_MA_KOT/GetAllKOTsTablesListInKOTCan":
            case "USP_MA_KOTBills/GetPendingKotBillTables":
                return rows("MstData", "SELECT DISTINCT t.MstId, t.Name, t.Temporary, CASE WHEN t.Temporary = 1 THEN p.SplitId ELSE 0 END"
                        + " AS DivisionId FROM mst t JOIN pending p ON p.TableNoId = t.MstId WHERE " + LEFT + " > 0 ORDER BY t.MstId, DivisionId");
            case "USP_MA_KOT/GetPreviousKOTDataBasedOnTableNo":
                return rows("KOTData", "SELECT p.ProductId, m.Name AS ProductName, SUM" + LEFT + " AS Qty, SUM(" + LEFT + " * p.Rate) AS Gross"
                        + " FROM pending p JOIN mst m ON m.MstId = p.ProductId WHERE p.TableNoId = ? AND p.SplitId = ? AND " + LEFT
                        + " > 0 GROUP BY p.ProductId, m.Name ORDER BY MIN(p.PendingId)", num(row, "TableNoId"), split(row));
            case "USP_MA_KOT/GetTableWiseKOTs":
                // Narration marks a line that the kitchen has taken up; nothing here takes lines up.
                return rows("PendingData", "SELECT p.ProductId, m.Name AS ProductName, " + LEFT + " AS Qty, p.Rate, 0 AS CancelQty,"
                        + " p.PendingId, '' AS Narration, ROW_NUMBER() OVER (ORDER BY p.PendingId) AS RNo FROM pending p"
                        + " JOIN mst m ON m.MstId = p.ProductId WHERE p.TableNoId = ? AND p.SplitId = ? AND " + LEFT + " > 0"
                        + " ORDER BY p.PendingId", num(row, "TableNoId"), split(row));
            case "USP_MA_KOTBills/GetPendingKOTBils":
                return rows("PendingData", "SELECT p.PendingId, v.BranchId, v.LocationId, v.BinId, v.SectionId, v.PriceListId, v.RefBillNo,"
                        + " v.LRNo, v.VN AS KOTNo, p.ProductId, m.Name AS ProductName, p.CancelQty, " + LEFT + " AS Qty, p.Rate, "
                        + LEFT + " * p.Rate AS Gross, m.DiscRate, COALESCE(tc.STRate, 0) AS STRate, COALESCE(tc.EdCessRate, 0) AS"
                        + " EdCessRate, COALESCE(tc.SHEdCessRate, 0) AS SHEdCessRate, COALESCE(tc.VATRate, 0) AS VATRate FROM pending p"
                        + " JOIN vouchers v ON v.TransId = p.TransId JOIN mst m ON m.MstId = p.ProductId LEFT JOIN tax_classes tc"
                        + " ON tc.TaxClassId = ? WHERE p.TableNoId = ? AND p.SplitId = ? AND " + LEFT + " > 0 ORDER BY p.PendingId",
                        num(row, "TaxClassId"), num(row, "TableNoId"), split(row));
            case "USP_MA_KOTBills/GetPendingKotBillsSummaryData":
                return rows("SummaryData", "SELECT p.ProductId, m.Name AS ProductName, SUM" + LEFT + " AS Qty, m.DiscRate, MAX(p.Rate)"
                        + " AS Rate, SUM(" + LEFT + " * p.Rate) AS Gross FROM pending p JOIN mst m ON m.MstId = p.ProductId"
                        + " WHERE p.TableNoId = ? AND p.SplitId = ? AND " + LEFT + " > 0 GROUP BY p.ProductId, m.Name, m.DiscRate"
                        + " ORDER BY MIN(p.PendingId)", num(row, "TableNoId"), split(row));
            case "USP_MA_KOTBills/GetUserRightsForKotBills":
                return rows("Data", "SELECT COUNT(*) AS \"COUNT\" FROM rights WHERE UserRoleId = ? AND MenuItemId = ?",
                        num(in, "UserRoleId"), num(in, "MenuItemId"));
            default:
                throw new IllegalArgumentException("unknown report " + kind);
        }
    }

    /** One rate row per MstData, in order: the product's rate for the unit on the price list (UnitId 0: its base unit). */
    String rates(Element in) throws Exception {
        StringBuilder xml = new StringBuilder("<NewDataSet>");
        NodeList items = in.getElementsByTagName("MstData");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            String rows = rows("Data", "SELECT m.Name AS ProductName, ? AS Qty, pr.Rate, m.MstId, pr.UnitId AS Unit, g.Name AS ProductType,"
                    + " ? AS Narration, ? AS RNo FROM mst m JOIN prices pr ON pr.ProductId = m.MstId AND pr.PriceListId = ? AND pr.UnitId ="
                    + " CASE WHEN ? > 0 THEN ? ELSE m.UnitId END LEFT JOIN mst g ON g.MstId = m.ParentId WHERE m.MstId = ?",
                    (int) Double.parseDouble(item.getAttribute("Qty")), item.getAttribute("Narration"), num(item, "RNo"), num(item, "PriceListId"),
                    num(item, "UnitId"), num(item, "UnitId"), num(item, "MstId"));
            xml.append(rows, "<NewDataSet>".length(), rows.length() - "</NewDataSet>".length());
        }
        return xml.append("</NewDataSet>").toString();
    }

    String save(InputStream body) throws Exception {
        JSONObject data = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("savedata");
        Element in = parse(data.getString("inputxele"));
        Element voucher = first(in, "VoucherData"), header = first(in, "HeaderData"), kot = first(in, "KOTHeaderData");
        String kind = data.getString("spName") + "/" + data.getString("transType");
        db.setAutoCommit(false);
        try {
            String type = kind.equals("USP_MA_ConferenceBooking/KOTSaveMechanism") ? "KOT"
                    : kind.equals("USP_MA_KOT/KOTCancelMechanism") ? "CANCEL" : kind.equals("USP_MA_KOTBills/KOTBillSaveMechanism") ? "BILL" : null;
            if (type == null)
                throw new IllegalArgumentException("unknown save " + kind);
            update("INSERT INTO vouchers VALUES (?, ?, (SELECT CASE WHEN ? = 'CANCEL' THEN NULL ELSE COALESCE(MAX(VN), 0) + 1 END"
                            + " FROM vouchers WHERE Kind = ?), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", voucher.getAttribute("TransId"), type, type, type,
                    voucher.getAttribute("UserId"), voucher.getAttribute("CreatedDate"), voucher.getAttribute("CreatedTime"),
                    header.getAttribute("BranchId"), header.getAttribute("LocationId"), header.getAttribute("BinId"),
                    header.getAttribute("PriceListId"), kot.getAttribute("SectionId"), num(kot, "TableNoId"), split(header),
                    header.getAttribute("RefBillNo"), header.getAttribute("LRNo"));
            for (Element product : all(in, "ProductsData"))
                update("INSERT INTO voucher_lines VALUES (?, ?, ?, ?, ?)", voucher.getAttribute("TransId"), num(product, "RNo"),
                        num(product, "ProductId"), dec(product, "Qty"), dec(product, "Rate"));
            if (type.equals("KOT")) {
                for (Element pending : all(in, "PendingData")) {
                    Element product = line(in, "ProductsData", pending.getAttribute("RNo"));
                    update("INSERT INTO pending (PendingId, TransId, RNo, TableNoId, SplitId, ProductId, Qty, Rate, Narration)"
                                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", pending.getAttribute("PendingId"), voucher.getAttribute("TransId"),
                            num(pending, "RNo"), num(kot, "TableNoId"), split(header), num(pending, "PendingItemId"),
                            new BigDecimal(pending.getAttribute("PendingValue")), new BigDecimal(product.getAttribute("Rate")),
                            product.getAttribute("LineInfo"));
                }
            } else if (type.equals("CANCEL")) {
                for (Element pending : all(in, "PendingData"))
                    setOff("CancelQty", pending);
            } else {
                Element summary = first(in, "SummaryData");
                Element receivable = first(in, "PendingData");
                update("INSERT INTO bills VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", voucher.getAttribute("TransId"),
                        receivable == null ? null : receivable.getAttribute("PendingId"), num(kot, "TableNoId"), split(header),
                        dec(summary, "Qty"), dec(summary, "Gross"), dec(summary, "Disc"), dec(summary, "ServiceTax"), dec(summary, "BED"),
                        dec(summary, "VAT"), dec(summary, "Net"), dec(summary, "Roundoff"), dec(summary, "BillValue"),
                        num(header, "CostCentreId"), header.getAttribute("Waybill"));
                for (Element setoff : all(in, "PendingSetOffData"))
                    setOff("BilledQty", setoff);
            }
            db.commit();
            return "saved";
        } catch (Exception e) {
            db.rollback();
            throw e;
        } finally {
            db.setAutoCommit(true);
        }
    }

    /** Takes a PendingSetoffValue off its pending line; more than the line has left refuses the save. */
    void setOff(String column, Element pending) throws SQLException {
        BigDecimal value = dec(pending, "PendingSetoffValue");
        try (PreparedStatement st = statement("UPDATE pending p SET " + column + " = " + column + " + ? WHERE PendingId = ? AND "
                + LEFT + " >= ?", value, pending.getAttribute("PendingId"), value)) {
            if (st.executeUpdate() != 1)
                throw new SQLException("pending line " + pending.getAttribute("PendingId") + " has less than " + value + " left");
        }
    }

    String rows(String element, String sql, Object... params) throws SQLException {
        StringBuilder xml = new StringBuilder("<NewDataSet>");
        try (PreparedStatement st = statement(sql, params); ResultSet rs = st.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                xml.append('<').append(element);
                for (int c = 1; c <= meta.getColumnCount(); c++) {
                    Object value = rs.getObject(c);
                    if (value instanceof BigDecimal)
                        value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
                    if (value != null)
                        xml.append(' ').append(meta.getColumnLabel(c)).append("=\"").append(escape(value.toString())).append('"');
                }
                xml.append(" />");
            }
        }
        return xml.append("</NewDataSet>").toString();
    }

    PreparedStatement statement(String sql, Object... params) throws SQLException {
        PreparedStatement st = db.prepareStatement(sql);
        for (int i = 0; i < params.length; i++)
            st.setObject(i + 1, params[i]);
        return st;
    }

    void runScript(String name) throws Exception {
        try (InputStream in = BackOfficeService.class.getResourceAsStream("/kotservice/" + name)) {
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";"))
                if (!sql.isBlank())
                    update(sql);
        }
    }

    /** The ids' LIKE pattern: the BranchCode prefix, with or without its trailing %. */
    static String prefix(Element in) {
        return in.getAttribute("BranchCode").replaceAll("%$", "") + "%";
    }

    static String kindOf(String menuItemId) {
        return menuItemId.equals("2762") ? "BILL" : "KOT";
    }

    static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    static Element first(Element in, String tag) {
        if (in.getTagName().equals(tag))
            return in;
        NodeList list = in.getElementsByTagName(tag);
        return list.getLength() > 0 ? (Element) list.item(0) : in;
    }

    static Iterable<Element> all(Element in, String tag) {
        NodeList list = in.getElementsByTagName(tag);
        java.util.List<Element> elements = new java.util.ArrayList<>();
        for (int i = 0; i < list.getLength(); i++)
            elements.add((Element) list.item(i));
        return elements;
    }

    static Element line(Element in, String tag, String rno) {
        for (Element e : all(in, tag))
            if (e.getAttribute("RNo").equals(rno))
                return e;
        throw new IllegalArgumentException(tag + " RNo " + rno + " missing");
    }

    /** A number attribute; blank, missing or unreadable gives null, which matches no row. */
    static Long num(Element e, String name) {
        try {
            return Long.valueOf(e.getAttribute(name).trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    static BigDecimal dec(Element e, String name) {
        return e == null || e.getAttribute(name).isEmpty() ? BigDecimal.ZERO : new BigDecimal(e.getAttribute(name));
    }

    /** The split of a table: DivisionId or SplitId, blank meaning no split (0). */
    static long split(Element e) {
        String value = e.hasAttribute("SplitId") ? e.getAttribute("SplitId") : e.getAttribute("DivisionId");
        return value.trim().isEmpty() ? 0 : Long.parseLong(value.trim());
    }

    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
