// Stand-in of the host platform: a basedata property (the metadata makes one for each basedata field).
package kd.bos.entity.property;

import standin.Field;

public class BasedataProp extends Field {
    public BasedataProp(String name, String ref) {
        super(name, "basedata", ref);
    }
}
