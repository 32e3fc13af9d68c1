// Stand-in for the host platform: saves objects into the in-memory store (new ones get new ids).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.MetadataServiceHelper;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            Store.save((MainEntityType) o.getDataEntityType(), o);
        }
        return dataEntities;
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        MainEntityType t = MetadataServiceHelper.getDataEntityType(entityName);
        OperationResult result = new OperationResult();
        // The option is ignored and no validation runs, so every object saves, unlike the
        // platform's save operation, which can fail.
        for (DynamicObject o : dataEntities) {
            result.getSuccessPkIds().add(Store.save(t, o));
        }
        return result;
    }
}
