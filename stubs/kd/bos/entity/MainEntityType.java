// Stand-in of the host platform: a main entity's type (bill or base data).
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private final String kind;

    public MainEntityType(String name, String alias, String kind) {
        super(name, alias, null);
        this.kind = kind;
    }

    /** bill, base or form, as the metadata says. */
    public String kind() {
        return kind;
    }
}
