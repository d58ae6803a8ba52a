package kd.hr.haos.mservice;

import com.alibaba.fastjson.JSON;

import kd.bos.service.host.ServiceHost;

/**
 * Staff plans, their details, positions and assignments saved through the platform's operation service, as a host caller saves them.
 */
final class StaffTestData {

    private StaffTestData() {
    }

    /** saves one object of the entity given as JSON fields; returns its id */
    static long save(String entity, String fields) {
        // The fields are pasted into the JSON object as they are, so they must be comma-separated
        // members with no braces.
        String result = ServiceHost.call("kd.bos.service.operation.OperationServiceImpl localInvokeOperation [\"save\", [{\"$entity\": \""
            + entity + "\", " + fields + "}], null]");
        // Only the first id in successPkIds is read. A save that yields no id fails here instead
        // of returning 0.
        return JSON.parseObject(result).getJSONArray("successPkIds").getLongValue(0);
    }
}
