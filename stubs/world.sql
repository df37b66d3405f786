-- Stand-in of the host platform: the seed world the runner loads into a new store before each script.
-- orgs: 101 (accounting, several factories: production orgs 111, 112) and 102 (accounting)
INSERT INTO t_org_org (fid, fnumber, fname, fisaccounting, fisproduction, faccountorgid, fmultifactory) VALUES
  (101, 'ORG1', 'Org One', '1', '0', 0, '1'), (102, 'ORG2', 'Org Two', '1', '0', 0, '0'),
  (111, 'MFG1', 'Factory One', '0', '1', 101, '0'), (112, 'MFG2', 'Factory Two', '0', '1', 101, '0');
INSERT INTO t_org_duty (fid, fnumber, fname) VALUES (4, '4', 'Basic production');
-- the cost centres of each production org
INSERT INTO t_cad_centermanuorg (fid, forgid, fmanuorgid, fbillstatus, fappnum) VALUES (9101, 101, 111, 'C', 'aca');
INSERT INTO t_cad_centermanuorgentry (fentryid, fid, fseq, fcostcenterid) VALUES (91011, 9101, 1, 901), (91012, 9101, 2, 902);
INSERT INTO t_bd_costcenter (fid, fnumber, fname, faccountorgid, forgdutyid, fenable, fstatus) VALUES
  (901, 'CC1', 'Cost centre One', 101, 4, '1', 'C'), (902, 'CC2', 'Cost centre Two (disabled)', 101, 4, '0', 'C'),
  (903, 'CC3', 'Cost centre Three', 102, 4, '1', 'C');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision) VALUES (1, 'CNY', 'Yuan', 2);
INSERT INTO t_cal_calpolicy (fid, fnumber, fname, fcurrencyid) VALUES (1, 'CP1', 'Policy One', 1);
INSERT INTO t_bd_measureunits (fid, fnumber, fname, fprecision) VALUES (801, 'PCS', 'Pieces', 0);
INSERT INTO t_bd_material (fid, fnumber, fname, fbaseunitid, fisenablematerialversion) VALUES
  (401, 'MAT-A', 'Product A', 801, '0'), (402, 'MAT-B', 'Product B', 801, '0'), (403, 'MAT-R', 'Raw material R', 801, '1');
INSERT INTO t_bd_project (fid, fnumber, fname, fuseorgid, fstatus) VALUES (9501, 'PRJ1', 'Project One', 101, 'C'),
  (9502, 'PRJ2', 'Project Two', 102, 'C');
INSERT INTO t_bd_wbs (fid, fnumber, fname, fuseorgid, fprojectid, fstatus) VALUES (9601, 'WBS1', 'WBS One', 101, 9501, 'C'),
  (9602, 'WBS2', 'WBS Two', 101, 9502, 'C');
-- which cost accounts ended their initialisation
INSERT INTO t_sca_startstdcost (fid, forgid, fappnum) VALUES (9701, 101, 'aca');
INSERT INTO t_sca_startstdcostentry (fentryid, fid, fseq, fcostaccountid, fisenabled, fisinit) VALUES
  (97011, 9701, 1, 201, '1', '1'), (97012, 9701, 2, 203, '1', '1'), (97013, 9701, 3, 204, '1', '0');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (9801, 601, 701), (9802, 602, 702),
  (9803, 603, 703);
-- cost accounts: 201 main account of org 101, 203 second account of 101, 204 group account of 101 drawing on 202
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fcalorgid, fenable, fstatus, fismainaccount, fcalpolicyid,
  fgrouptype, fissubitem, fprocesscostmode, fkeycols) VALUES
  (201, 'CA1', 'Account One', 101, '1', 'C', '1', 1, '', '1', 'process', 'project'),
  (202, 'CA2', 'Account Two', 102, '1', 'C', '1', 1, '', '0', 'none', ''),
  (203, 'CA0', 'Account Zero', 101, '1', 'C', '0', 1, '', '0', 'costcenter', ''),
  (204, 'GCA', 'Group account', 101, '1', 'C', '0', 1, '1', '0', 'none', '');
INSERT INTO t_cal_costaccountleaf (fentryid, fid, fseq, fleafaccountid) VALUES (2041, 204, 1, 202);
INSERT INTO t_cal_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES
  (300, '2025-12', '2025-12', 2025, 12, '2025-12-01', '2025-12-31'),
  (301, '2026-01', '2026-01', 2026, 1, '2026-01-01', '2026-01-31'),
  (302, '2026-02', '2026-02', 2026, 2, '2026-02-01', '2026-02-28'),
  (303, '2026-03', '2026-03', 2026, 3, '2026-03-01', '2026-03-31');
-- the current period of each cost account
INSERT INTO t_cal_sysctrl (fid, forgid) VALUES (3101, 101), (3102, 102);
INSERT INTO t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fisenabled, fcurrentperiodid) VALUES
  (31011, 3101, 1, 201, '1', 302), (31012, 3101, 2, 203, '1', 302), (31013, 3101, 3, 204, '1', 302),
  (31021, 3102, 1, 202, '1', 302);
INSERT INTO t_cad_costelement (fid, fnumber, fname, ftype) VALUES (601, 'EL-MAT', 'Material', '001'),
  (602, 'EL-LAB', 'Labour', '002'), (603, 'EL-MFG', 'Manufacturing', '003');
INSERT INTO t_cad_subelement (fid, fnumber, fname, ftype) VALUES (701, 'SE-MAT', 'Raw material', '001'),
  (702, 'SE-LAB', 'Wages', '002'), (703, 'SE-MFG', 'Overhead', '003');
-- cost objects; CO-B's production order entry 7001 has a process structure (operation 10, and 20 a rework of 10)
INSERT INTO t_cad_costobject (fid, fbillno, forgid, fcostaccountid, fcostcenterid, fmaterialid, fproducttype,
  fbillstatus, fprobill) VALUES (501, 'CO-A', 101, 201, 901, 401, 'C', 'C', 0), (502, 'CO-B', 101, 201, 901, 402, 'C', 'C', 7001),
  (503, 'CO-C', 102, 202, 903, 401, 'C', 'C', 0);
INSERT INTO t_cad_processstructure (fid, fmftorderentryid, fcostcenterid, fprocessseq, foprno, fsrcprocessid) VALUES
  (7101, 7001, 901, '1', '10', 0), (7102, 7001, 901, '1', '20', 7101);

-- calculation results: org, cost account, period, cost object, cost centre
INSERT INTO t_aca_calcresult (fid, forgid, fcostaccountid, fperiodid, fcostobjectid, fcostcenterid) VALUES
  (1000, 101, 201, 300, 501, 901), (1001, 101, 201, 301, 501, 901), (1002, 101, 201, 302, 501, 901),
  (1003, 101, 201, 302, 502, 901), (1004, 102, 202, 302, 503, 903);
-- (the WIP of the main product C at period end: pdend*)
INSERT INTO t_aca_calcresultentry (fentryid, fid, fseq, ftype, frelacostobjectid, frelaproducttype, felementid,
  fsubelementid, fsubmaterialid, fpdcurrqty, fpdcurramount, fcurrcomqty, fcurrcomamount, fpdendqty, fpdendamount) VALUES
  (10001, 1000, 1, 'detail', 501, 'C', 601, 701, 403, 7, 70, 7, 70, 0, 0),
  (10002, 1000, 2, 'total', 501, 'C', 0, 0, 0, 7, 0, 7, 0, 0, 0),
  (10011, 1001, 1, 'detail', 501, 'C', 601, 701, 403, 10, 100, 20, 400, 8, 80),
  (10012, 1001, 2, 'detail', 501, 'C', 602, 702, 0, 0, 50, 0, 100, 0, 0),
  (10013, 1001, 3, 'total', 501, 'C', 0, 0, 0, 10, 0, 40, 0, 8, 0),
  (10021, 1002, 1, 'detail', 501, 'C', 601, 701, 403, 30, 300, 10, 200, 20, 200),
  (10022, 1002, 2, 'detail', 501, 'C', 602, 702, 0, 0, 150, 0, 200, 0, 50),
  (10023, 1002, 3, 'total', 501, 'C', 0, 0, 0, 30, 0, 80, 0, 20, 0),
  (10031, 1003, 1, 'detail', 502, 'C', 601, 701, 403, 5, 50, 5, 50, 5, 50),
  (10032, 1003, 2, 'total', 502, 'C', 0, 0, 0, 5, 0, 5, 0, 5, 0);
-- CO-A's raw material WIP in 2026-02 by sub item and project; CO-B's by process (structure row 7101)
UPDATE t_aca_calcresultentry SET fprojectid = 9501, fsubitemjson_tag =
  '[{"selement":601,"ssubelement":701,"swipamt":150},{"selement":602,"ssubelement":702,"swipamt":50}]' WHERE fentryid = 10021;
UPDATE t_aca_calcresultentry SET fprocessentryid = 7101 WHERE fentryid IN (10031, 10032);
INSERT INTO t_aca_calcresultconventry (fentryid, fid, fseq) VALUES (10024, 1002, 1), (10025, 1002, 2),
  (10033, 1003, 1), (10041, 1004, 1);
INSERT INTO t_aca_calcresultpcsentry (fentryid, fid, fseq) VALUES (10026, 1002, 1);
INSERT INTO t_aca_calcresultpcssubentry (fdetailid, fentryid, fseq, fpcssubitemjson_tag) VALUES
  (100261, 10026, 1, '[{"selement":601,"ssubelement":701,"spdstartamt":10,"spdstartadjamt":1,"spdcurramt":100,"spdsumamt":111,"spdcarryamt":5,"spdpccomamt":80,"spdcomamt":90,"spdendamt":16,"spdendadjamt":2},{"selement":602,"ssubelement":702,"spdstartamt":3,"spdstartadjamt":0,"spdcurramt":30,"spdsumamt":33,"spdcarryamt":0,"spdpccomamt":25,"spdcomamt":28,"spdendamt":5,"spdendadjamt":0}]'),
  (100262, 10026, 2, '');

-- WIP adjustment bills: 1103 pushed a cost adjustment (1201); 1104 is a bill of the legal-entity account 202
INSERT INTO t_aca_wipadjustbill (fid, fbillno, fbillstatus, fadjusttype, forgid, fcostaccountid, fperiodid,
  fcostcenterid, fcostobjectid, fmaterialid, fwipqty) VALUES
  (1101, 'WA-001', 'A', 'END', 101, 201, 302, 901, 501, 401, 20),
  (1102, 'WA-002', 'A', 'START', 101, 201, 302, 901, 501, 401, 8),
  (1103, 'WA-003', 'C', 'END', 101, 201, 302, 901, 502, 402, 5),
  (1104, 'WA-004', 'C', 'END', 102, 202, 302, 903, 503, 401, 3);
INSERT INTO t_aca_wipadjustentry (fentryid, fid, fseq, felementid, fsubelementid, fwipamt, fadjustamt,
  fafteradjustamt, fdatatype, fsubadjustid, fsubadjustbillno) VALUES
  (11011, 1101, 1, 601, 701, 200, 0, 200, 'sysImport', 0, ''),
  (11031, 1103, 1, 601, 701, 50, -10, 40, 'sysImport', 1201, 'CA-ADJ-1'),
  (11041, 1104, 1, 601, 701, 30, 3, 33, 'sysImport', 0, '');
INSERT INTO t_cal_costadjust (fid, fbillno, fcostaccountid) VALUES (1201, 'CA-ADJ-1', 201);
-- a WIP adjustment scheme: the cost objects of material MAT-A
INSERT INTO t_aca_wipadjustscheme (fid, fnumber, fname, forgid, fcostaccountid, ffilter_tag) VALUES
  (1301, 'S1', 'Product A', 101, 201, '{"filterRow":[{"compareType":"=","fieldName":"material.number","value":"MAT-A"}]}');

-- issue 11
-- WIP of the second account CA0 (203) of org 101 in 2026-02: CO-W1's order line 40711 closed on 2026-02-20, CO-W2's
-- (40712) still open; book WIP = opening + input - finished: CO-W1 10 + 50 - 40 = 20, CO-W2 5 + 20 - 15 = 10, and
-- CO-W2 has an audited ending adjustment of -2
INSERT INTO t_cad_costobject (fid, fbillno, forgid, fcostaccountid, fcostcenterid, fmanuorgid, fmaterialid,
  fproducttype, fbiztype, fbillstatus, fbizstatus, fprobill, fsrcbillrow) VALUES
  (40501, 'CO-W1', 101, 203, 901, 111, 401, 'C', 'RO', 'C', 'A', 40711, 1),
  (40502, 'CO-W2', 101, 203, 901, 111, 402, 'C', 'RO', 'C', 'A', 40712, 2);
INSERT INTO t_aca_calcresult (fid, forgid, fcostaccountid, fperiodid, fcostobjectid, fcostcenterid) VALUES
  (40601, 101, 203, 302, 40501, 901), (40602, 101, 203, 302, 40502, 901);
INSERT INTO t_aca_calcresultentry (fentryid, fid, fseq, ftype, frelacostobjectid, frelaproducttype, fpdstartqty,
  fpdcurrqty, fcurrcomqty) VALUES (40611, 40601, 1, 'total', 40501, 'C', 10, 50, 40),
  (40621, 40602, 1, 'total', 40502, 'C', 5, 20, 15);
INSERT INTO t_aca_wipadjustbill (fid, fbillno, fbillstatus, fadjusttype, forgid, fcostaccountid, fperiodid,
  fcostcenterid, fcostobjectid, fmaterialid, fwipqty, fadjustqty) VALUES
  (40801, 'WA-W1', 'C', 'END', 101, 203, 302, 901, 40502, 402, 10, -2);
INSERT INTO t_pom_mftorder (fid, fbillno) VALUES (40700, 'MO-1');
INSERT INTO t_pom_mftorderentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fbizstatus, fclosebookdate) VALUES
  (40711, 40700, 1, 401, 60, 'C', '2026-02-20'), (40712, 40700, 2, 402, 25, 'A', NULL);
-- their component lists: raw material R in WIP, 6 on CO-W1's line (lot LOT-R1), 3 on CO-W2's
INSERT INTO t_pom_mftstock (fid, forderentryid, fbaseunitid, fbillstatus) VALUES (40730, 40711, 801, 'C'),
  (40740, 40712, 801, 'C');
INSERT INTO t_pom_mftstockentry (fentryid, fid, fseq, fmaterielmasterid, flot, fwipqty, fmaterialunitid) VALUES
  (40731, 40730, 1, 403, 40951, 6, 801), (40741, 40740, 1, 403, 0, 3, 801);
INSERT INTO t_bd_lot (fid, fnumber, fname, fmaterialid) VALUES (40951, 'LOT-R1', 'Lot R1', 403);
INSERT INTO t_bd_bomversion (fid, fnumber, fname, fmaterialid) VALUES (40971, 'V-R1', 'Version R1', 403);
UPDATE t_bd_material SET fmasterid = fid;
INSERT INTO t_bd_materialinventoryinfo (fid, fmasterid, fenablelot) VALUES (40961, 403, '1');
-- an audited WIP material count of the legal-entity account CA2 (202), for the group account's reference
INSERT INTO t_aca_terminalwipmatcheck (fid, fbillno, fbillstatus, forgid, fcostaccountid, fcostcenterid, fperiodid,
  fbookdate, fcurrencyid) VALUES (40901, 'TW-L1', 'C', 102, 202, 903, 302, '2026-02-28', 1);
INSERT INTO t_aca_terminalwipmatcheckentry (fentryid, fid, fseq, fmaterialid, funitid, fqty, famount, fsource,
  fallocstatus, fcostobjectid, fcostmaterialid) VALUES (40911, 40901, 1, 403, 801, 4, 40, '1', '0', 503, 401);
