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

-- opening WIP costs. Account 205 of org 101 has not ended its initialisation (201 has); start period 302
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fcalorgid, fenable, fstatus, fismainaccount, fcalpolicyid,
  fgrouptype, fissubitem, fprocesscostmode, fkeycols, fstartperiodid) VALUES
  (205, 'CA5', 'Account Five', 101, '1', 'C', '0', 1, '', '1', 'none', '', 302);
INSERT INTO t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fisenabled, fcurrentperiodid) VALUES
  (60001, 3101, 4, 205, '1', 302);
INSERT INTO t_sca_startstdcostentry (fentryid, fid, fseq, fcostaccountid, fisenabled, fisinit) VALUES
  (60002, 9701, 4, 205, '1', '0');
UPDATE t_cad_centermanuorg SET feffectdate = '2020-01-01', fexpdate = '2099-12-31' WHERE fid = 9101;
UPDATE t_bd_material SET fmasterid = fid;
INSERT INTO t_org_org (fid, fnumber, fname, fisaccounting, fisproduction, faccountorgid, fmultifactory, fisinventory)
  VALUES (113, 'INV1', 'Warehouse One', '0', '0', 101, '0', '1');
INSERT INTO t_cad_costobjectrule (fid, fnumber, faccountorgid, fstatus, fbiztype) VALUES (60010, 'R1', 101, 'C', 'RO');
INSERT INTO t_cad_subelementdefault (fid, forgid, felementid, fsubelementid) VALUES (60020, 101, 601, 701),
  (60021, 101, 602, 702);
-- orders booked before the start period and open: production 60101, outsourced 60201, process 60301; 60102 was
-- booked after the start
INSERT INTO t_pom_mftorder (fid, fbillno, forgid) VALUES (60100, 'MO-1', 101);
INSERT INTO t_pom_mftorderentry (fentryid, fid, fseq, fmaterialid, fcostcenterid, fbaseqty, fquainwaqty, funquainwaqty,
  fscrinwaqty, fbeginbookdate, fbizstatus) VALUES (60101, 60100, 1, 401, 901, 10, 2, 0, 0, '2026-01-15', 'A'),
  (60102, 60100, 2, 402, 901, 7, 0, 0, 0, '2026-02-10', 'A');
INSERT INTO t_om_mftorder (fid, fbillno, forgid) VALUES (60200, 'OM-1', 101);
INSERT INTO t_om_mftorderentry (fentryid, fid, fseq, fmaterialid, fcostcenterid, fbaseqty, fquainwaqty, funquainwaqty,
  fscrinwaqty, fbeginbookdate, fbizstatus) VALUES (60201, 60200, 1, 402, 901, 5, 1, 0, 0, '2026-01-20', 'A');
INSERT INTO t_prop_mftorder (fid, fbillno, forgid) VALUES (60300, 'PO-1', 101);
INSERT INTO t_prop_mftorderentry (fentryid, fid, fseq, fmaterialid, fcostcenterid, fbaseqty, fquainwaqty,
  funquainwaqty, fscrinwaqty, fbeginbookdate, fbizstatus) VALUES (60301, 60300, 1, 401, 901, 4, 1, 0, 0, '2026-01-10', 'A');
-- their component lists (raw material R in WIP)
INSERT INTO t_pom_mftstock (fid, fbillno, forderentryid, fbaseunitid, fbillstatus) VALUES (60110, 'CL-1', 60101, 801, 'C'),
  (60120, 'CL-2', 60102, 801, 'C');
INSERT INTO t_pom_mftstockentry (fentryid, fid, fseq, fmaterielmasterid, fwipqty, fmaterialunitid) VALUES
  (60111, 60110, 1, 403, 6, 801), (60121, 60120, 1, 403, 9, 801);
INSERT INTO t_om_mftstock (fid, fbillno, forderentryid, fbaseunitid, fbillstatus) VALUES (60210, 'CL-3', 60201, 801, 'C');
INSERT INTO t_om_mftstockentry (fentryid, fid, fseq, fmaterielmasterid, fwipqty, fmaterialunitid) VALUES
  (60211, 60210, 1, 403, 3, 801);
INSERT INTO t_prop_mftstock (fid, fbillno, forderentryid, fbaseunitid, fbillstatus) VALUES (60310, 'CL-4', 60301, 801, 'C');
INSERT INTO t_prop_mftstockentry (fentryid, fid, fseq, fmaterielmasterid, fwipqty, fmaterialunitid) VALUES
  (60311, 60310, 1, 403, 2, 801);
-- raw material R in the warehouse in 2026-02: 80 material + 20 labour for 10 (unit price 10)
INSERT INTO t_cal_balance (fid, fperiodid, fstorageorgid, fmaterialid, fcostelementid, fcostsubelementid, factualcost,
  fbaseqty) VALUES (60030, 302, 113, 403, 601, 701, 80, 10), (60031, 302, 113, 403, 602, 702, 20, 10);
-- cost objects of two order entries, with opening bills: 60500 audited (60101), 60510 a draft (60201)
INSERT INTO t_cad_costobject (fid, fbillno, forgid, fcostaccountid, fcostcenterid, fmaterialid, fproducttype, fbiztype,
  fbillstatus, fbizstatus, fprobill, fisoutsource) VALUES (60400, 'CO-MO1', 101, 205, 901, 401, 'C', 'RO', 'C', 'A', 60101, '0'),
  (60401, 'CO-OM1', 101, 205, 901, 402, 'C', 'RO', 'C', 'A', 60201, '1');
-- the process structure of order entry 60101: operation 10, and 20 a rework of 10
INSERT INTO t_cad_processstructure (fid, fmftorderentryid, fcostcenterid, fprocessseq, foprno, fsrcprocessid) VALUES
  (60600, 60101, 902, '1', '10', 0), (60601, 60101, 902, '1', '20', 60600);
INSERT INTO t_aca_wipcostinit (fid, fbillno, fbillstatus, forgid, fcostaccountid, fcostcenterid, fcostobjectid) VALUES
  (60500, 'WCI-1', 'C', 101, 205, 901, 60400), (60510, 'WCI-2', 'A', 101, 205, 901, 60401),
  (60520, 'WCI-3', 'C', 102, 202, 903, 503);
INSERT INTO t_aca_wipcostinitentry (fentryid, fid, fseq, felementid, fsubelementid, famount, fyearinputamt,
  fyearfinishamt) VALUES (60501, 60500, 1, 601, 701, 60, 0, 0), (60511, 60510, 1, 601, 701, 0, 0, 0),
  (60512, 60510, 2, 602, 702, 15, 0, 0), (60521, 60520, 1, 601, 701, 30, 0, 0), (60522, 60520, 2, 602, 702, 0, 0, 0);
INSERT INTO t_bd_bomversion (fid, fnumber, fname, fmaterialid) VALUES (60700, 'V1', 'Version one', 403);

-- calculation reports, cost records, completed cost transfers, vouchers and equivalents
-- server instance node-1 is alive (node-9 was restarted); the calculation mutex of account 201 is held
INSERT INTO t_cad_serverinstance (fid, fnumber) VALUES (50001, 'node-1');
INSERT INTO t_aca_calcmutex (fid, fmutextype, fcostaccountid) VALUES (50002, 'CALC_CALCULATE', 201);
-- calculation reports: 50010 a check report run on node-9, 50020 the legality check report it links to
INSERT INTO t_aca_calcreport (fid, fbilltype, ftype, finstanceid, fcalscheme, forgid, fcostaccountid, fperiodid,
  fnextpagepara_tag) VALUES
  (50010, '2', '2', 'node-9', 'Scheme A', 101, 201, 302, '{"checkCostObjectRange":[501,502]}'),
  (50020, '1', '0', 'node-1', '', 101, 201, 302, '');
INSERT INTO t_aca_calcreportentry (fentryid, fid, fseq, fitem, fparam, fsubnextentity, fsubparam) VALUES
  (50011, 50010, 1, 'Legality check', '{"checkResultId":50020}', '', ''),
  (50012, 50010, 2, 'Cost calculation', '', '', ''),
  (50013, 50010, 3, 'Calculation output', '', 'cal_calculateoutrpt',
   '{"startTime":"2026-02-01T00:00:00","endTime":"2026-02-28T23:59:59","orgId":101,"costaccountId":201}'),
  (50014, 50010, 4, 'Material analysis', '', 'aca_matcalcanalrpt', '{"orgId":101,"periodId":302}'),
  (50015, 50010, 5, '计划产量归集与源单存在差异', '', '', ''),
  (50016, 50010, 6, '成本核算对象归集与源单存在差异', '', '', ''),
  (50021, 50020, 1, 'Checked', '', '', '');
INSERT INTO t_aca_calcreportdetail (fid) VALUES (50011), (50012);
INSERT INTO t_cal_calculateoutrpt (fid, fbillno, fcalorgid, fcostaccountid, fcalstatus, fcaltime) VALUES
  (50031, 'OUT-1', 101, 201, 'B', '2026-02-10 10:00:00'), (50032, 'OUT-2', 101, 201, 'A', '2026-02-11 10:00:00'),
  (50033, 'OUT-3', 101, 201, 'B', '2026-03-05 10:00:00');
-- cost records of account 201: completed goods (product inbound) in 2026-02 (50102 with a voucher of its own),
-- a material issue, and completed goods of 2026-01
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fdatatype, fbizentityobject) VALUES
  (50101, 'CR-IN-1', 101, 201, 302, 'B', 'im_productinbill'), (50102, 'CR-IN-2', 101, 201, 302, 'B', 'im_productinbill'),
  (50103, 'CR-OUT-1', 101, 201, 302, 'B', 'im_materialreqoutbill'),
  (50104, 'CR-IN-3', 101, 201, 301, 'B', 'im_productinbill'), (50105, 'CR-IN-4', 101, 201, 301, 'B', 'im_productinbill');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost, fvoucherid, fvouchernum) VALUES
  (50111, 50101, 1, 401, 10, 1000, 0, ''), (50112, 50101, 2, 402, 5, 400, 0, ''),
  (50121, 50102, 1, 401, 2, 200, 50801, 'GL-OLD-1'), (50131, 50103, 1, 403, 8, 80, 0, ''),
  (50141, 50104, 1, 401, 3, 300, 50802, 'GL-OLD-2'), (50151, 50105, 1, 402, 1, 80, 50803, 'GL-OLD-3');
-- transfer bills of 2026-01 from before the voucher id was kept: 50201 made its own voucher, 50202 brought its
-- source record's
INSERT INTO t_aca_finishcosttranfer (fid, fbillno, forgid, fcostaccountid, fperiodid, fsourcecalid, fsourcebillno,
  fsourcevoucher, fcreatvoucher, fvoucherid, fvouchernum) VALUES
  (50201, 'FCT-OLD-1', 101, 201, 301, 50104, 'CR-IN-3', '0', '1', 0, 'GL-OLD-2'),
  (50202, 'FCT-OLD-2', 101, 201, 301, 50105, 'CR-IN-4', '1', '0', 0, 'GL-OLD-3');
INSERT INTO t_ai_daptracker (fid, fbilltype, fsourcebillid, fvoucherid, fvoucherno) VALUES
  (50801, 'cal_costrecord_subentity', 50102, 50801, 'GL-OLD-1'), (50802, 'aca_finishcosttranfer', 50201, 50802, 'GL-OLD-2'),
  (50803, 'cal_costrecord_subentity', 50105, 50803, 'GL-OLD-3');
INSERT INTO t_cad_costcenteralloc (fid, fbillno, fcostaccountid, fperiodid) VALUES (50301, 'CCA-1', 201, 302);
-- equivalent coefficients: of account 201, and of the legal-entity account 202 that group account 204 draws on
INSERT INTO t_aca_equivalent (fid, fbillno, fbillstatus, forgid, fmanuorgid, fcostaccountid, fperiodid, fcostobjectid)
  VALUES (50401, 'EQ-1', 'C', 101, 111, 201, 302, 501), (50402, 'EQ-2', 'C', 102, 0, 202, 302, 503);
INSERT INTO t_aca_equivalententry (fentryid, fid, fseq, felementid, fcoefficient) VALUES (50411, 50401, 1, 601, 0.5),
  (50421, 50402, 1, 601, 0.8);

-- allocation standards, fee rates and extra prices
-- sub-elements can be picked (enabled)
UPDATE t_cad_subelement SET fenable = '1';
-- cost types per org; activities (ACT3 is not audited); a resource
INSERT INTO t_cad_costtype (fid, fnumber, fname, fuseorgid, fenable) VALUES (30101, 'CT1', 'Standard cost', 101, '1'),
  (30102, 'CT2', 'Plan cost', 102, '1');
INSERT INTO t_cad_activity (fid, fnumber, fname, fenable, fstatus, fcosttype, fappnum, fisrelatedwork, fislinkresource,
  fallocclass) VALUES (30201, 'ACT1', 'Machine hours', '1', 'C', 0, 'aca', '0', '0', 'COSTCENTER'),
  (30202, 'ACT2', 'Joint output', '1', 'C', 0, 'aca', '0', '0', 'COSTOBJECTJOIN'),
  (30203, 'ACT3', 'Set-ups (draft)', '1', 'A', 0, 'aca', '0', '0', 'COSTOBJECT');
INSERT INTO t_cad_resource (fid, fnumber, fname) VALUES (30601, 'RES1', 'Machine');
-- expense items (EXP0 is a group); the sub-element of EXP1 in org 101; a material only org 102 uses
INSERT INTO t_bd_expenseitem (fid, fnumber, fname, fisleaf) VALUES (30301, 'EXP1', 'Power', '1'), (30302, 'EXP0', 'Utilities', '0');
INSERT INTO t_cad_subelementexpense (fid, forgid, fexpenseitemid, fsubelementid) VALUES (30311, 101, 30301, 703);
INSERT INTO t_bd_material (fid, fnumber, fname, fbaseunitid, fmasterid, fuseorgid) VALUES
  (30401, 'MAT-X', 'Org Two product', 801, 30401, 102);
-- org 101 controls its fee rates by effect
INSERT INTO t_cad_sysparam (fid, forgid, fappnum, fentitynumber, fenableeffect) VALUES (30501, 101, 'aca', 'aca_mfgplanfeerate', '1');
-- allocation standards: PAS-001 (effective) on account 201, PAS-002 (not effective) on 203; PJA-001 effective on 201
INSERT INTO t_aca_proallocstd (fid, fbillno, forgid, fcostaccountid, fappnum, feffectstatus) VALUES
  (30001, 'PAS-001', 101, 201, 'aca', '1'), (30002, 'PAS-002', 101, 203, 'aca', '0');
INSERT INTO t_aca_proallocstdentry (fentryid, fid, fseq, fcostcenterid, fcostdriver, fcostagentid, fcalmethod) VALUES
  (300011, 30001, 1, 901, '6', 30201, '1'), (300021, 30002, 1, 901, '1', 0, '0');
INSERT INTO t_aca_proallocstdsubentry (fdetailid, fentryid, fseq, fsubelementid, felementid, fcostdriverdetail,
  fcosttypeid) VALUES (3000111, 300011, 1, 701, 601, '5', 30101), (3000112, 300011, 2, 702, 602, '1', 0);
INSERT INTO t_aca_projoinallocstd (fid, fbillno, forgid, fcostaccountid, fappnum, feffectstatus) VALUES
  (30011, 'PJA-001', 101, 201, 'aca', '1'), (30012, 'PJA-002', 101, 203, 'aca', '0');
INSERT INTO t_aca_projoinallocstdentry (fentryid, fid, fseq, fcostcenterid, fcostagentid) VALUES (300111, 30011, 1, 901, 30202);
-- fee rates: MFR-001 effective, MFR-002 not effective (by resource), MFR-003 of org 102 (no effect control)
-- effective, MFR-004 expired
INSERT INTO t_aca_mfgplanfeerate (fid, fbillno, forgid, fcostaccountid, fcurrencyid, fcostcenterid, fcalctype,
  feffectdate, feffectstatus) VALUES (30021, 'MFR-001', 101, 201, 1, 901, 'M', '2026-01-01', 'E'),
  (30022, 'MFR-002', 101, 201, 1, 901, 'R', '2026-02-01', 'A'), (30023, 'MFR-003', 102, 202, 1, 903, 'M', '2026-01-01', 'E'),
  (30024, 'MFR-004', 101, 203, 1, 901, 'M', '2025-12-01', 'F');
INSERT INTO t_aca_mfgplanfeerateentry (fentryid, fid, fseq, felementid, fsubelementid, fexpenseitemid, fmaterialid,
  fresourceid) VALUES (300211, 30021, 1, 603, 703, 30301, 401, 0), (300221, 30022, 1, 603, 703, 0, 0, 30601);
INSERT INTO t_aca_mfgplanfeerateatt (fentryid, fid, fseq, fattelementid, fattsubelementid) VALUES (300212, 30021, 1, 603, 703);
-- extra prices of MAT-A on account 201 (current period 2026-02): from 2026-01, from 2026-02, from 2026-03
INSERT INTO t_aca_productextraprice (fid, forgid, fcostaccountid, fcurrencyid, fmaterialid, fstartperiodid, fstartdate,
  famount) VALUES (30031, 101, 201, 1, 401, 301, '2026-01-01', 15), (30032, 101, 201, 1, 401, 302, '2026-02-01', 10),
  (30033, 101, 201, 1, 401, 303, '2026-03-01', 10);
INSERT INTO t_aca_productextrapriceentry (fentryid, fid, fseq, fsubelementid, felementid, fprice) VALUES
  (300311, 30031, 1, 701, 601, 10), (300312, 30031, 2, 702, 602, 5), (300321, 30032, 1, 701, 601, 10),
  (300331, 30033, 1, 702, 602, 10);
INSERT INTO t_bd_bomversion (fid, fnumber, fname, fmaterialid) VALUES (30452, 'A-V1', 'Product A v1', 401);

-- cost drivers and material allocation
-- cost drivers: 20001 the default of aca, 20002 a second one, 20003 by operation, 20004 the default of eca, 20005 disabled
INSERT INTO t_cad_costdriver (fid, fnumber, fname, fstatus, fallocclass, fprocesssettings, fappnum, fisdefault) VALUES
  (20001, 'CD-QTY', 'By planned quantity', 'C', 'COSTOBJECT', '', 'aca', '1'),
  (20002, 'CD-HRS', 'By labour hours', 'C', 'COSTOBJECT', '', 'aca', '0'),
  (20003, 'CD-OPR', 'By operation', 'C', 'PROCESS', 'OPRNO', 'aca', '0'),
  (20004, 'CD-ECA', 'By quantity (eca)', 'C', 'COSTOBJECT', '', 'eca', '1'),
  (20005, 'CD-OFF', 'Disabled driver', 'A', 'COSTOBJECT', '', 'aca', '0');
-- their standard values in account 201, period 2026-02 (CD-OPR has none)
INSERT INTO t_cad_costdrivervalue (fid, fcostaccountid, fperiodid, fcostdriverid, fallocdim, fcostobjectid, fvalue) VALUES
  (20011, 201, 302, 20001, '', 501, 3), (20012, 201, 302, 20001, '', 502, 7),
  (20013, 201, 302, 20002, '', 501, 1), (20014, 201, 302, 20002, '', 502, 1),
  (20015, 201, 302, 20004, '', 501, 1), (20016, 201, 302, 20004, '', 502, 4);
INSERT INTO t_cad_matcostinfo (fid, fnumber, fmaterialid, fstandardprice) VALUES (20021, 'MCI-R', 403, 12.5);
INSERT INTO t_cad_costobjectrule (fid, faccountorgid, fcostcenterid, fstatus, fbiztype) VALUES (20031, 101, 901, 'C', 'SO');
-- the cost objects of CC1 are enabled (the bill's cost-object picker offers enabled ones only); prices to 4 places
UPDATE t_cad_costobject SET fbizstatus = 'A' WHERE fid IN (501, 502);
UPDATE t_bd_currency SET fpriceprecision = 4 WHERE fid = 1;
-- org 101 started account 201 in eca too
INSERT INTO t_sca_startstdcost (fid, forgid, fappnum) VALUES (20041, 101, 'eca');
INSERT INTO t_sca_startstdcostentry (fentryid, fid, fseq, fcostaccountid, fisenabled, fisinit) VALUES (20042, 20041, 1, 201, '1', '1');
-- material usage of R in 2026-02 (source bill 20401): a common use, a direct use of CO-A, a second common use
INSERT INTO t_aca_matusecollect (fid, fbillno, forgid, fcostaccountid, fperiodid, fmanuorgid, fcostcenterid,
  fsourcebillid) VALUES (20201, 'MU-001', 101, 201, 302, 111, 901, 20401);
INSERT INTO t_aca_matusecollectentry (fentryid, fid, fseq, fmaterialid, fqty, famount, fcostobjectid,
  fsourcebillentryid) VALUES (20211, 20201, 1, 403, 10, 100, 0, 20411), (20212, 20201, 2, 403, 4, 48, 501, 20412),
  (20213, 20201, 3, 403, 6, 66, 0, 20413);
-- the cost records of the same source bill entries (eca's material usage)
INSERT INTO t_cal_calcostrecord (fid, fbillno, forgid, fcostaccountid, fperiodid, fdatatype, fmanuorgid, fcostcenterid,
  fmaterialid, fqty, famount, fcostobjectid) VALUES (20301, 'CR-001', 101, 201, 302, 'B', 111, 901, 403, 10, 100, 0),
  (20302, 'CR-002', 101, 201, 302, 'B', 111, 901, 403, 5, 60, 0);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fisrework) VALUES
  (20311, 20301, 1, 20411, '0'), (20312, 20302, 1, 20413, '0');
-- material allocation bills of R: MA-001 common, allocated by CD-QTY; MA-002 direct to CO-A, confirmed (same source
-- bill); MA-003 common, not allocated, without its unit; MA-E01 eca's, from cost record CR-001
INSERT INTO t_sca_matalloc (fid, fbillno, forgid, fcostaccountid, fperiodid, fmanuorgid, fcostcenterid, fallocstatus,
  falloctype, fusetype, fcostobjectid, fappnum, fmatcollect, fsourcebillid, fcostdriverid, fprocesscostdriverid,
  fmaterialid, fbaseunitid, fcurrencyid, fuseqty, fuseamount, fmatcostinfo) VALUES
  (20101, 'MA-001', 101, 201, 302, 111, 901, '1', '1', '2', 0, 'aca', 20211, 20401, 20001, 20003, 403, 801, 1, 10, 100, 20021),
  (20102, 'MA-002', 101, 201, 302, 111, 901, '2', '1', '1', 501, 'aca', 20214, 20401, 0, 0, 403, 801, 1, 4, 48, 20021),
  (20103, 'MA-003', 101, 201, 302, 111, 901, '0', '', '2', 0, 'aca', 0, 20402, 20001, 20003, 403, 0, 1, 5, 50, 20021),
  (20104, 'MA-E01', 101, 201, 302, 111, 901, '1', '1', '2', 0, 'eca', 20301, 0, 20004, 0, 403, 801, 1, 10, 100, 0);
INSERT INTO t_sca_matallocentry (fentryid, fid, fseq, fcostobejctentryid, fcostobjectmatid, felemententryid,
  fsubelemententryid, fallocvalue, fqty, famount, fprice) VALUES
  (20111, 20101, 1, 501, 401, 601, 701, 3, 3, 30, 10), (20112, 20101, 2, 502, 402, 601, 701, 7, 7, 70, 10),
  (20121, 20102, 1, 501, 401, 601, 701, 1, 4, 48, 12),
  (20141, 20104, 1, 501, 401, 601, 701, 1, 2, 20, 10), (20142, 20104, 2, 502, 402, 601, 701, 4, 8, 80, 10);

-- WIP counts and WIP material counts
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
INSERT INTO t_bd_materialinventoryinfo (fid, fmasterid, fenablelot) VALUES (40961, 403, '1');
-- an audited WIP material count of the legal-entity account CA2 (202), for the group account's reference
INSERT INTO t_aca_terminalwipmatcheck (fid, fbillno, fbillstatus, forgid, fcostaccountid, fcostcenterid, fperiodid,
  fbookdate, fcurrencyid) VALUES (40901, 'TW-L1', 'C', 102, 202, 903, 302, '2026-02-28', 1);
INSERT INTO t_aca_terminalwipmatcheckentry (fentryid, fid, fseq, fmaterialid, funitid, fqty, famount, fsource,
  fallocstatus, fcostobjectid, fcostmaterialid) VALUES (40911, 40901, 1, 403, 801, 4, 40, '1', '0', 503, 401);
