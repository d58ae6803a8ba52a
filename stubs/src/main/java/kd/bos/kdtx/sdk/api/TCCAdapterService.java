// Stand-in for the platform's distributed-transaction (TCC) participant: Try, confirm and cancel run without a transaction context; what a Try saves is handed once to the next confirm or cancel.
package kd.bos.kdtx.sdk.api;

import java.util.HashSet;
import java.util.Set;

import kd.bos.kdtx.common.invoke.DtxResponse;

public class TCCAdapterService {

    private final Set<String> data = new HashSet<>();

    public void Try(Object params) throws Exception {
    }

    public DtxResponse confirm(Object params, Object extraParam) throws Exception {
        return null;
    }

    public void cancel(Object params) throws Exception {
    }

    protected void saveData(String value) {
        data.add(value);
    }

    /** the data the branch saved; the branch ends with its confirm or cancel, so it is handed out once */
    protected Set<String> loadData() {
        Set<String> loaded = new HashSet<>(data);
        data.clear();
        return loaded;
    }
}
