// Stand-in for the platform's entity property collection (kd.bos): the field names the entity's stored rows hold.
package kd.bos.dataentity.metadata;

import java.util.Set;

public class DataEntityPropertyCollection {
    private final Set<String> names;

    public DataEntityPropertyCollection(Set<String> names) {
        this.names = names;
    }

    public boolean containsKey(String name) {
        return names.contains(name);
    }
}
