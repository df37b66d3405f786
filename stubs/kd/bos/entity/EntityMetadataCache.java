// Stand-in of the host platform: entity metadata by number.
package kd.bos.entity;

import standin.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.entity(entityNumber);
    }
}
