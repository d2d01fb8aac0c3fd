-- Seed data of the back-office service's stand-in.
INSERT INTO mst (MstId, TypeId, Name) VALUES (1, 1754, 'Restaurant'), (2, 1754, 'Bar');
INSERT INTO mst (MstId, TypeId, Name, SectionId, Temporary) VALUES
  (11, 1755, 'T1', 1, 0), (12, 1755, 'T2', 1, 0), (13, 1755, 'TMP', 1, 1), (21, 1755, 'B1', 2, 0), (22, 1755, 'B2', 2, 0);
INSERT INTO mst (MstId, TypeId, Name, Code, GroupId, ParentId, SectionId, Description) VALUES
  (101, 1119, 'Beverages', 'G01', 1, 0, 1, 'Drinks'), (102, 1119, 'Starters', 'G02', 1, 0, 1, 'Starters'),
  (103, 1119, 'Hot Drinks', 'G03', 1, 101, 1, 'Hot'), (104, 1119, 'Cold Drinks', 'G04', 1, 101, 1, 'Cold'),
  (105, 1119, 'Bar Snacks', 'G05', 1, 0, 2, 'Snacks');
INSERT INTO mst (MstId, TypeId, Name, Code, GroupId, ParentId, SectionId, UnitId, DiscRate, Description) VALUES
  (201, 1119, 'Tea', 'T01', 0, 103, 1, 1, 0, 'Masala tea'), (202, 1119, 'Coffee', 'C01', 0, 103, 1, 1, 0, 'Filter coffee'),
  (203, 1119, 'Lime Soda', 'L01', 0, 104, 1, 2, 0, 'Fresh lime soda'), (204, 1119, 'Paneer Tikka', 'P01', 0, 102, 1, 4, 10, 'Grilled'),
  (205, 1119, 'Veg Soup', 'S01', 0, 102, 1, 5, 0, 'Soup'), (206, 1119, 'Peanuts', 'N01', 0, 105, 2, 6, 0, 'Salted');
INSERT INTO units VALUES (1, 'Cup'), (2, 'Glass'), (3, 'Jug'), (4, 'Plate'), (5, 'Bowl'), (6, 'Pack');
INSERT INTO product_units VALUES (201, 1, 1), (202, 1, 1), (203, 2, 1), (203, 3, 4), (204, 4, 1), (205, 5, 1), (206, 6, 1);
INSERT INTO prices VALUES (1, 201, 1, 20), (1, 202, 1, 30), (1, 203, 2, 40), (1, 203, 3, 150), (1, 204, 4, 180),
  (1, 205, 5, 90), (1, 206, 6, 60);
INSERT INTO tax_classes VALUES (1, 'Standard', 6, 2, 1, 5);
INSERT INTO branches VALUES ('1', 'Fusion Kitchen', 'MG Road', 'Near Park', 'Hyderabad', '040-1234567', 'TIN1001', 'info@fusionkitchen.test');
INSERT INTO users VALUES (1, 'admin', 'admin123', '1', '1', 1, 1), (2, 'waiter', 'waiter1', '2', '1', 1, 2);
INSERT INTO rights VALUES (1, 2755), (1, 2762), (2, 2755);
INSERT INTO config VALUES (2755, 'Branch', '1', 0), (2755, 'Location', '1', 0), (2755, 'Storage Bin', '1', 0),
  (2762, 'Tax Class', '1', 0), (2762, 'Service Charge Rate', '10', 0), (2762, 'Row Wise SC', '1', 0), (2762, 'Is Complimentary', '0', 0);
INSERT INTO prints VALUES ('NoofPrintsforKOT', '1'), ('NoofPrintsforBill', '1'), ('PrinterAddress', '127.0.0.1'), ('PrinterType', '1');
