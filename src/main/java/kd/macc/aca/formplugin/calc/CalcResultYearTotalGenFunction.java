/*
 * Reduces one calculation result's year-summed entry rows and writes year-to-date totals back to
 * the entry table. Rows of type "detail" are updated from their own year sums plus a usage ratio
 * and unit cost per completed quantity. The remaining row, treated as the summary, receives the
 * totals of the detail amounts. All updates go out in one batch, and nothing is collected.
 */
package kd.macc.aca.formplugin.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DBRoute;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;

public  class CalcResultYearTotalGenFunction extends GroupReduceFunction {

    /**
     * Parameter order: year input qty, year input amount, year completed qty, usage, unit cost,
     * completed amount, then entry id; the arrays built below must follow it.
     */
    private String updateSql = "update t_aca_calcresultentry set fyearpdsumqty=?,fyearpdsumamount=?,fyearsumcomqty=?,fyearsumcomuse=?,fyearsumcomunitcost=?,fyearsumcomamount=? where fentryid=?";

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<RowX> rows = new ArrayList<>();
        RowX comRow = null;
        // Any non-detail row becomes comRow; if there are several, the last one iterated wins.
        for (RowX row : iterable) {
            String type = row.getString(sourceRowMeta.getFieldIndex("type"));
            if("detail".equals(type)){
                rows.add(row);
            }else{
                comRow = row;
            }
        }
        BigDecimal totalComQty = BigDecimal.ZERO;
        if(comRow != null){
            // The summary row's year completed quantity is the divisor for every detail.
            totalComQty = comRow.getBigDecimal(sourceRowMeta.getFieldIndex("currcomqty"));
        }

        BigDecimal totalInAmt = BigDecimal.ZERO;

        BigDecimal totalFactAmt = BigDecimal.ZERO;

        List<Object[]> paramArrs = new ArrayList<>(10);

        for(RowX row : rows){
            Long entryid = row.getLong(sourceRowMeta.getFieldIndex("entryid"));

            BigDecimal pdcurrqty = row.getBigDecimal(sourceRowMeta.getFieldIndex("pdcurrqty"));
            BigDecimal pdcurramount = row.getBigDecimal(sourceRowMeta.getFieldIndex("pdcurramount"));

            BigDecimal currcomqty = row.getBigDecimal(sourceRowMeta.getFieldIndex("currcomqty"));
            BigDecimal currcomamount = row.getBigDecimal(sourceRowMeta.getFieldIndex("currcomamount"));

            // A detail missing either amount is neither added to the totals nor updated.
            if(pdcurramount != null && currcomamount != null){

                totalInAmt = totalInAmt.add(pdcurramount);
                totalFactAmt = totalFactAmt.add(currcomamount);

                BigDecimal sumcomuse = BigDecimal.ZERO;
                BigDecimal sumcomunitcost = BigDecimal.ZERO;
                // Example: detail completed qty 50 and amount 300 with summary completed qty 200
                // give usage 0.2500000000 (scale 10) and unit cost 1.5000 (scale 4); with a zero
                // or null divisor both stay zero.
                if(totalComQty != null && totalComQty.compareTo(BigDecimal.ZERO) != 0 && currcomqty != null){
                    sumcomuse = currcomqty.divide(totalComQty,10, RoundingMode.HALF_UP);
                    sumcomunitcost = currcomamount.divide(totalComQty,4,RoundingMode.HALF_UP);
                }
                //年累计投料数量、年累计投料金额、年累计完工数量、年累计标准耗用量（原材料）、年累计标准成本（原材料）、年累计标准金额（原材料）
                paramArrs.add(new Object[]{pdcurrqty,pdcurramount,currcomqty,sumcomuse,sumcomunitcost,currcomamount,entryid});

            }


        }

        //年累计投料数量、年累计投料金额、年累计完工数量、年累计标准耗用量（原材料）、年累计标准成本（原材料）、年累计标准金额（原材料）
        if(comRow != null){
            Long entryid = comRow.getLong(sourceRowMeta.getFieldIndex("entryid"));

            BigDecimal pdcurrqty = comRow.getBigDecimal(sourceRowMeta.getFieldIndex("pdcurrqty"));

            BigDecimal currcomqty = comRow.getBigDecimal(sourceRowMeta.getFieldIndex("currcomqty"));

            BigDecimal sumcomuse = BigDecimal.ZERO;
            BigDecimal sumcomunitcost = BigDecimal.ZERO;
            // The summary unit cost is the summed detail completed amount over its completed qty,
            // e.g. 900 / 200 = 4.5000; its usage is written as zero.
            if(totalComQty != null && totalComQty.compareTo(BigDecimal.ZERO) != 0){
                sumcomunitcost = totalFactAmt.divide(totalComQty,4,RoundingMode.HALF_UP);
            }
            paramArrs.add(new Object[]{pdcurrqty,totalInAmt,currcomqty,sumcomuse,sumcomunitcost,totalFactAmt,entryid});
        }

        // One batch per group; with no qualifying detail and no summary the list is empty.
        ActCalcHelper.doExecuteBatch(paramArrs, DBRoute.of("cal"),updateSql);

    }

    @Override
    public RowMeta getResultRowMeta() {
        // No rows are emitted, so the input meta is returned unchanged.
        return sourceRowMeta;
    }
}
