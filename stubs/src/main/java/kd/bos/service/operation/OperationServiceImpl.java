// Stand-in for the platform's operation service: looks the operation up in metadata, validates through the
// registered plug-ins, does the operation type's work (the his* types on the history model) and runs the plug-ins,
// all in one transaction.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.hr.hbp.business.domain.service.newhismodel.HisVersionService;

public class OperationServiceImpl {

    private static final List<String> HIS_KEYS =
        Arrays.asList("id", "boid", "iscurrentversion", "datastatus", "bsed", "bsled", "firstbsed");

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        return invokeOperation(operationKey, dataEntities[0].getDataEntityType().getName(), dataEntities, option);
    }

    public OperationResult invokeOperation(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String operationType = type.getOperationType(operationKey);
        if (operationType == null) {
            result.setSuccess(false);
            result.setMessage("operation " + operationKey + " not found on " + entityNumber);
            return result;
        }
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : type.getOperationPlugins(operationKey)) {
            try {
                AbstractOperationServicePlugIn plugin =
                    (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.init(operationKey, operateOption);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation plug-in not loadable: " + className, e);
            }
        }
        ValidateResultCollection validateResult = new ValidateResultCollection();
        result.setValidateResult(validateResult);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onValidate(dataEntities, validateResult);
        }
        if (!validateResult.getValidateErrors().isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            if (!plugin.beforeExecuteOperationTransaction(dataEntities)) {
                return result;
            }
        }
        try (TXHandle tx = TX.required()) {
            try {
                execute(operationType, type, dataEntities);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.afterExecuteOperationTransaction(dataEntities);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
                return result;
            }
        }
        for (DynamicObject dataEntity : dataEntities) {
            result.getSuccessPkIds().add(dataEntity.getPkValue());
        }
        return result;
    }

    private void execute(String operationType, MainEntityType type, DynamicObject[] dataEntities) {
        switch (operationType) {
            case "save":
                for (DynamicObject dataEntity : dataEntities) {
                    EntityStore.save(dataEntity);
                }
                break;
            case "delete":
                List<Object> ids = new ArrayList<>();
                for (DynamicObject dataEntity : dataEntities) {
                    ids.add(dataEntity.getPkValue());
                }
                EntityStore.delete(type, ids);
                break;
            case "enable":
            case "disable":
                for (DynamicObject dataEntity : dataEntities) {
                    dataEntity.set("enable", "enable".equals(operationType) ? "1" : "0");
                    EntityStore.save(dataEntity);
                }
                break;
            case "donothing":
                break;
            case "hisnew":
                for (DynamicObject dataEntity : dataEntities) {
                    HisVersionService.addNew(dataEntity, dataEntity.getDate("bsed"));
                }
                break;
            case "hischange":
            case "hisenable":
            case "hisdisable":
                for (DynamicObject dataEntity : dataEntities) {
                    boolean change = "hischange".equals(operationType);
                    Date bsed = change ? dataEntity.getDate("bsed") : new Date();
                    if (HisVersionService.newVersion(type.getName(), dataEntity.getLong("boid"), bsed, version -> {
                        if (change) {
                            copyChanged(dataEntity, version);
                        } else {
                            version.set("enable", "hisenable".equals(operationType) ? "1" : "0");
                        }
                    }) == null) {
                        throw new IllegalStateException(String.format("no version of %d on %tF", dataEntity.getLong("boid"), bsed == null ? new Date() : bsed));
                    }
                }
                break;
            default:
                // Operation types outside this list throw in this stub, while the platform also
                // carries out other types, such as submit and audit.
                throw new IllegalStateException("unsupported operation type: " + operationType);
        }
    }

    /** the given values of a changed object onto its new version, but not its identity and dates */
    private static void copyChanged(DynamicObject changed, DynamicObject version) {
        for (Map.Entry<String, Object> entry : changed.getValues().entrySet()) {
            if (!HIS_KEYS.contains(entry.getKey()) && version.getDataEntityType().getProperty(entry.getKey()) != null) {
                version.set(entry.getKey(), entry.getValue());
            }
        }
    }
}
