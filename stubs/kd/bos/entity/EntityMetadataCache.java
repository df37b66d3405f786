// Stand-in of the host platform: the entity types of the metadata.
package kd.bos.entity;

import standin.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.entity(entityNumber);
    }
}
