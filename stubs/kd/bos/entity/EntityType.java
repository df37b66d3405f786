// Stand-in of the host platform: an entity's type.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name, String alias, DynamicObjectType parent) {
        super(name, alias, parent);
    }
}
