// Stand-in for the platform's metadata helper (kd.bos): entity types by number.
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.DataEntityType;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static DataEntityType getDataEntityType(String entityName) {
        return DataEntityType.of(entityName);
    }
}
