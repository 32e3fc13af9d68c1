// Stand-in for the host platform: metadata service (same source as EntityMetadataCache).
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String name) {
        return EntityMetadataCache.getDataEntityType(name);
    }
}
