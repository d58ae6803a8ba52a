// Stand-in for the HR base platform's history-model batch change result: the event and each change's result.
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

public class BatchVersionChangeRespData {

    private final Long eventId;
    private final List<VersionChangeRespData> versionChangeRespDataList;

    public BatchVersionChangeRespData(Long eventId, List<VersionChangeRespData> versionChangeRespDataList) {
        this.eventId = eventId;
        this.versionChangeRespDataList = versionChangeRespDataList;
    }

    public Long getEventId() {
        return eventId;
    }

    public List<VersionChangeRespData> getVersionChangeRespDataList() {
        return versionChangeRespDataList;
    }
}
