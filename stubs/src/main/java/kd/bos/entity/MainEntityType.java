// Stand-in for the platform's main entity type: fields plus the operations the entity offers.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final Map<String, String> operationTypes = new HashMap<>();
    private final Map<String, List<String>> operationPlugins = new HashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** the type (save, delete, enable, disable, donothing, ...) of an operation key, null if the entity has none */
    public String getOperationType(String operationKey) {
        return operationTypes.get(operationKey);
    }

    /** the handler classes registered for an operation key */
    public List<String> getOperationPlugins(String operationKey) {
        return operationPlugins.getOrDefault(operationKey, new ArrayList<>());
    }

    public void addOperation(String operationKey, String type, List<String> plugins) {
        operationTypes.put(operationKey, type);
        operationPlugins.put(operationKey, plugins);
    }
}
