// Stand-in of the host platform: a main entity's type (bill or base data).
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name, String alias) {
        super(name, alias, null);
    }
}
