/*
 * Shows the sub-item amounts behind a selected process row. The processsubdetailentry entry starts
 * hidden; when a processsubentry row is clicked, it is cleared and refilled from the JSON in that
 * row's pcssubitemjson_tag field. registerListener wires row clicks to entryRowClick, which passes
 * the row index to showSubItemView, and the selected index is kept in the page cache under
 * subIndex.
 */
package kd.macc.aca.formplugin.calc;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.algox.costcalc.common.ActSubItemRow;

public class CalcResultEditPlugin extends AbstractBillPlugIn implements RowClickEventListener {

    /**
     * Only the processsubentry grid gets this row-click listener.
     */
    @Override
    public void registerListener(EventObject e) {
        SubEntryGrid subentryGrid = (SubEntryGrid)this.getView().getControl("processsubentry");
        subentryGrid.addRowClickListener(this);
    }


	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
        //默认隐藏子项目明细分录
        this.getView().setVisible(false, "processsubdetailentry");
	}



    /**
     * Ignores clicks whose source is not an entry grid, and rows of any grid other than
     * processsubentry.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        if(!(evt.getSource() instanceof  EntryGrid)){
            return;
        }
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        if("processsubentry".equals(entryGrid.getEntryKey())){
            showSubItemView(evt.getRow());
        }
    }

    private void showSubItemView(int selectRow){
        //子项目可见, 并渲染分录
        DynamicObjectCollection subEntrys = this.getModel().getEntryEntity("processsubentry");
        // With no processsubentry collection, the detail stays hidden and nothing is cached.
        if(subEntrys == null){
            this.getView().setVisible(false,"processsubdetailentry");
            return;
        }
        // Stored as text; a click on the third row caches "2", because row indexes start at 0.
        this.getPageCache().put("subIndex", String.valueOf(selectRow));
        this.getView().setVisible(true,"processsubdetailentry");
        //渲染子项目
        DynamicObjectCollection subitemdetail = this.getModel().getDataEntity(true).getDynamicObjectCollection("processsubdetailentry");
        subitemdetail.clear();
        DynamicObject selectdyn = subEntrys.get(selectRow);
        String json = selectdyn.getString("pcssubitemjson_tag");
        List<ActSubItemRow> subitems = null;
        if(!StringUtils.isEmpty(json)){
            // Each JSON array element becomes one ActSubItemRow and one detail row, in array
            // order.
            subitems = JSON.parseArray(json, ActSubItemRow.class);
            // The adds are bracketed by beginInit and endInit, which must stay paired.
            subitemdetail.beginInit();
            int i = 0;
            for(ActSubItemRow subitem : subitems){
                DynamicObject dyn = subitemdetail.addNew();
                // Element and sub-element are set by id only; loadRefence below loads the
                // referenced objects for those ids so they can be displayed.
                dyn.set("pcsselement_id", subitem.getSelement());
                dyn.set("pcsssubelement_id", subitem.getSsubelement());
                // Sequence numbers start at 1, as on every entry.
                dyn.set("seq", ++i);
                dyn.set("pcssstartamt", subitem.getSpdstartamt());
                dyn.set("pcssstartadjamt", subitem.getSpdstartadjamt());
                dyn.set("pcsscurramt", subitem.getSpdcurramt());
                dyn.set("pcsssumamt", subitem.getSpdsumamt());
                dyn.set("pcsscarryamt", subitem.getSpdcarryamt());
                // The pcsscomamt column takes Spdpccomamt, while pcssfactamt takes Spdcomamt.
                dyn.set("pcsscomamt", subitem.getSpdpccomamt());
                dyn.set("pcssfactamt", subitem.getSpdcomamt());
                dyn.set("pcssendamt", subitem.getSpdendamt());
                dyn.set("pcssendadjamt", subitem.getSpdendadjamt());
            }
            subitemdetail.endInit();
            BusinessDataServiceHelper.loadRefence(subitemdetail.toArray(new DynamicObject[0]), subitemdetail.getDynamicObjectType());
        } else {
            // An empty JSON leaves the detail cleared and hidden.
            this.getView().setVisible(false,"processsubdetailentry");
        }
        // Every path that reaches here pushes the rebuilt or cleared entry to the page.
        this.getView().updateView("processsubdetailentry");
    }

    

}
