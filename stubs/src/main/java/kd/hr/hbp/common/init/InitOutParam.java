// Stand-in for the HR base platform's init step output: error and success messages per init key, handled ids.
package kd.hr.hbp.common.init;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class InitOutParam {

    private final Map<Long, String> errorMsgs = new LinkedHashMap<>();
    private final Map<Long, String> successMsgs = new LinkedHashMap<>();
    private final Set<Long> handleIdSet = new LinkedHashSet<>();

    public void addErrorMsg(Long initKey, String msg) {
        errorMsgs.put(initKey, msg);
    }

    /** a success of the init key with the id of the saved object (null when there is none yet) */
    public void addSuccessMsg(Long initKey, String id, Object extra) {
        successMsgs.put(initKey, id);
    }

    public Map<Long, String> getErrorMsgs() {
        return errorMsgs;
    }

    public Map<Long, String> getSuccessMsgs() {
        return successMsgs;
    }

    public Set<Long> getHandleIdSet() {
        return handleIdSet;
    }
}
