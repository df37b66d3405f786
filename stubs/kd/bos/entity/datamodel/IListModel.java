// Stand-in of the host platform: the model of a list form.
package kd.bos.entity.datamodel;

import kd.bos.entity.EntityType;

public interface IListModel {
    EntityType getDataEntityType();
}
