-- Stand-in of the host platform: the seed world the runner loads into a new store before each script.
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (101, 'ORG1', 'Org One'), (102, 'ORG2', 'Org Two');
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (401, 'MAT-A', 'Product A'), (402, 'MAT-B', 'Product B'),
  (403, 'MAT-R', 'Raw material R');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fcalorgid) VALUES (201, 'CA1', 'Account One', 101),
  (202, 'CA2', 'Account Two', 102);
INSERT INTO t_cal_period (fid, fnumber, fname, fperiodyear, fperiodnumber) VALUES (300, '2025-12', '2025-12', 2025, 12),
  (301, '2026-01', '2026-01', 2026, 1), (302, '2026-02', '2026-02', 2026, 2), (303, '2026-03', '2026-03', 2026, 3);
INSERT INTO t_cad_costelement (fid, fnumber, fname, ftype) VALUES (601, 'EL-MAT', 'Material', '001'),
  (602, 'EL-LAB', 'Labour', '002');
INSERT INTO t_cad_subelement (fid, fnumber, fname, ftype) VALUES (701, 'SE-MAT', 'Raw material', '001'),
  (702, 'SE-LAB', 'Wages', '002');
INSERT INTO t_cad_costobject (fid, fbillno, forgid, fcostaccountid, fmaterialid) VALUES (501, 'CO-A', 101, 201, 401),
  (502, 'CO-B', 101, 201, 402), (503, 'CO-C', 102, 202, 401);

-- calculation results: org, cost account, period, cost object
INSERT INTO t_aca_calcresult (fid, forgid, fcostaccountid, fperiodid, fcostobjectid) VALUES
  (1000, 101, 201, 300, 501), (1001, 101, 201, 301, 501), (1002, 101, 201, 302, 501), (1003, 101, 201, 302, 502),
  (1004, 102, 202, 302, 503);
INSERT INTO t_aca_calcresultentry (fentryid, fid, fseq, ftype, frelacostobjectid, fsubelementid, fsubmaterialid,
  fpdcurrqty, fpdcurramount, fcurrcomqty, fcurrcomamount) VALUES
  (10001, 1000, 1, 'detail', 501, 701, 403, 7, 70, 7, 70),
  (10002, 1000, 2, 'total', 501, 0, 0, 7, 0, 7, 0),
  (10011, 1001, 1, 'detail', 501, 701, 403, 10, 100, 20, 400),
  (10012, 1001, 2, 'detail', 501, 702, 0, 0, 50, 0, 100),
  (10013, 1001, 3, 'total', 501, 0, 0, 10, 0, 40, 0),
  (10021, 1002, 1, 'detail', 501, 701, 403, 30, 300, 10, 200),
  (10022, 1002, 2, 'detail', 501, 702, 0, 0, 150, 0, 200),
  (10023, 1002, 3, 'total', 501, 0, 0, 30, 0, 80, 0),
  (10031, 1003, 1, 'detail', 502, 701, 403, 5, 50, 5, 50),
  (10032, 1003, 2, 'total', 502, 0, 0, 5, 0, 5, 0);
INSERT INTO t_aca_calcresultconventry (fentryid, fid, fseq) VALUES (10024, 1002, 1), (10025, 1002, 2),
  (10033, 1003, 1), (10041, 1004, 1);
INSERT INTO t_aca_calcresultpcsentry (fentryid, fid, fseq) VALUES (10026, 1002, 1);
INSERT INTO t_aca_calcresultpcssubentry (fdetailid, fentryid, fseq, fpcssubitemjson_tag) VALUES
  (100261, 10026, 1, '[{"selement":601,"ssubelement":701,"spdstartamt":10,"spdstartadjamt":1,"spdcurramt":100,"spdsumamt":111,"spdcarryamt":5,"spdpccomamt":80,"spdcomamt":90,"spdendamt":16,"spdendadjamt":2},{"selement":602,"ssubelement":702,"spdstartamt":3,"spdstartadjamt":0,"spdcurramt":30,"spdsumamt":33,"spdcarryamt":0,"spdpccomamt":25,"spdcomamt":28,"spdendamt":5,"spdendadjamt":0}]'),
  (100262, 10026, 2, '');
