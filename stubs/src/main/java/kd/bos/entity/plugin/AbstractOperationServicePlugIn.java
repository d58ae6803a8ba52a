// Stand-in for the platform's operation plug-in: validates, may stop, and runs after the operation's own work.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.ValidateResultCollection;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option;

    public void init(String operationKey, OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    /** checks the objects; an error added here stops the operation */
    public void onValidate(DynamicObject[] dataEntities, ValidateResultCollection result) {
    }

    /** after a clean validation: false ends the operation as a success without doing its work */
    public boolean beforeExecuteOperationTransaction(DynamicObject[] dataEntities) {
        return true;
    }

    /** in the operation's transaction, after the operation type did its work */
    public void afterExecuteOperationTransaction(DynamicObject[] dataEntities) {
    }
}
