// Stand-in of the host platform: the primary keys a list is opened on.
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<Object> {
    public void addLinkQueryPkId(Object pk) {
        add(pk);
    }
}
