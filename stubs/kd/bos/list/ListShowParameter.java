// Stand-in of the host platform: what a list form (or an F7 picker) is opened with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private LinkQueryPkIdCollection linkQueryPkIdCollection;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter p) {
        listFilterParameter = p;
    }

    /**
     * This and setShowQuickFilter are empty here, so their flags are dropped; the platform shows
     * or hides the list's filter panels by them.
     */
    public void setShowFilter(boolean show) {
    }

    public void setShowQuickFilter(boolean show) {
    }

    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection pks) {
        linkQueryPkIdCollection = pks;
    }

    public void addLinkQueryPkId(Object pk) {
        if (linkQueryPkIdCollection == null) {
            linkQueryPkIdCollection = new LinkQueryPkIdCollection();
        }
        linkQueryPkIdCollection.addLinkQueryPkId(pk);
    }
}
