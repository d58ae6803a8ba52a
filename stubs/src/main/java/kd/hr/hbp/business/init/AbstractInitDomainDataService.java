// Stand-in for the HR base platform's init framework step: hands a step the batch rows and runs it.
package kd.hr.hbp.business.init;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.init.InitOutParam;

public abstract class AbstractInitDomainDataService {

    private InitInParam initInParam;
    private InitOutParam initOutParam;
    private String targetStatus;
    private final Map<String, Object> infoWithMap = new HashMap<>();
    private final Map<String, Object> infoWithDynamicObject = new HashMap<>();

    /**
     * Runs one step (validate, save, changeStatus, rollback) on the batch: the rows as maps under "data", and
     * as data objects holding the same values; answers the step's messages.
     */
    public InitOutParam execute(String step, InitInParam inParam, String targetStatus, List<Map<String, Object>> rows) {
        this.initInParam = inParam;
        this.initOutParam = new InitOutParam();
        this.targetStatus = targetStatus;
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        for (Map<String, Object> row : rows == null ? new ArrayList<Map<String, Object>>() : rows) {
            DynamicObject dy = new DynamicObject();
            row.forEach(dy::set);
            dynamicObjects.add(dy);
        }
        infoWithMap.put("data", rows);
        infoWithDynamicObject.put("data", dynamicObjects);
        switch (step) {
            case "validate":
                validate();
                break;
            case "save":
                save();
                break;
            case "changeStatus":
                changeStatus();
                break;
            case "rollback":
                rollback();
                break;
            default:
                throw new IllegalArgumentException("unknown init step: " + step);
        }
        return initOutParam;
    }

    public abstract void validate();

    public abstract void save();

    public abstract void changeStatus();

    public abstract void rollback();

    protected abstract Map<Long, DynamicObject> getInitDynamicObjectMap();

    protected abstract DynamicObject[] queryDataByServiceHelper(HRBaseServiceHelper hrBaseServiceHelper);

    public Map<String, Object> getInfoWithMap() {
        return infoWithMap;
    }

    public Map<String, Object> getInfoWithDynamicObject() {
        return infoWithDynamicObject;
    }

    public InitInParam getInitInParam() {
        return initInParam;
    }

    public InitOutParam getInitOutParam() {
        return initOutParam;
    }

    public String getTargetStatus() {
        return targetStatus;
    }
}
