/*
 * Publishes a project team change as a log line. It flattens every new version in the batch
 * response into boid:id pairs joined by commas, then logs them with the event id.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;

/**
 * 项目团队变更消息
 */
public class ProTeamMsgService {

    private static final Log LOGGER = LogFactory.getLog(ProTeamMsgService.class);

    private static final ProTeamMsgService INSTANCE = new ProTeamMsgService();

    public static ProTeamMsgService getInstance() {
        return INSTANCE;
    }

    /**
     * 发布变更消息：事件与各团队的新版本
     */
    public void sendProTeamChgMsg(HisResponse<BatchVersionChangeRespData> response) {
        BatchVersionChangeRespData data = response.getData();
        // Example: teams 10 and 11 whose new versions have ids 101 and 111 give "10:101,11:111".
        String versions = data.getVersionChangeRespDataList().stream().flatMap(resp -> Arrays.stream(resp.getNewDynamicObjects()))
            .map(version -> version.getLong("boid") + ":" + version.getLong("id")).collect(Collectors.joining(","));
        LOGGER.info("project team change event {}: {}", data.getEventId(), versions);
    }
}
