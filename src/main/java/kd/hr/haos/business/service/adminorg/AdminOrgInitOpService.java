/*
 * Saves a batch of administrative organizations during initialization. Each organization is
 * written through addNew from its bsed, followed by its row in the administrative structure
 * project. That row takes its level and long number from the parent's current structure row.
 * saveNewWithInvalidHis orders the writes so a parent in the same batch is saved before its
 * children, and collects every written row into one response.
 */
package kd.hr.haos.business.service.adminorg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.service.newhismodel.HisVersionService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织初始化保存：组织及其在行政组织架构中的结构，按历史模型写当前行和版本，带初始化批次，状态为待生效（0）
 */
public class AdminOrgInitOpService {

    private static final AdminOrgInitOpService INSTANCE = new AdminOrgInitOpService();

    private final HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorgdetail");

    private final HRBaseServiceHelper structHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());

    public static AdminOrgInitOpService getInstance() {
        return INSTANCE;
    }

    /**
     * 按给定顺序保存
     */
    public HisResponse<BatchVersionChangeRespData> saveNew(DynamicObject[] orgs, long billId, Long batchNumber) {
        return saveNewWithInvalidHis(orgs, billId, batchNumber, Collections.emptyMap());
    }

    /**
     * 先保存上级再保存下级
     *
     * @param parentNumbers 本批次内的上下级关系：下级编码 -> 上级编码
     * @return 事件id，以及写入的全部行（当前行和版本）
     */
    public HisResponse<BatchVersionChangeRespData> saveNewWithInvalidHis(DynamicObject[] orgs, long billId, Long batchNumber,
                                                                           Map<String, String> parentNumbers) {
        // Indexes the batch by number so a parent named in parentNumbers can be found;
        // LinkedHashMap keeps the input order.
        Map<String, DynamicObject> pending = new LinkedHashMap<>();
        for (DynamicObject org : orgs) {
            pending.put(org.getString("number"), org);
        }
        List<DynamicObject> saved = new ArrayList<>();
        Map<String, Boolean> done = new HashMap<>();
        for (DynamicObject org : orgs) {
            saveParentFirst(org, pending, parentNumbers, done, batchNumber, saved);
        }
        VersionChangeRespData changeRespData = new VersionChangeRespData(saved.toArray(new DynamicObject[0]));
        // The event id is a newly generated long id, and all saved rows go into one change entry.
        return new HisResponse<>(new BatchVersionChangeRespData(ORM.create().genLongId("haos_adminorgdetail"),
            Collections.singletonList(changeRespData)));
    }

    private void saveParentFirst(DynamicObject org, Map<String, DynamicObject> pending, Map<String, String> parentNumbers,
                                 Map<String, Boolean> done, Long batchNumber, List<DynamicObject> saved) {
        String number = org.getString("number");
        // put returns the earlier value for a number already visited. Each organization is
        // therefore saved once, and a cycle in parentNumbers stops instead of recursing forever.
        if (done.put(number, true) != null) {
            return;
        }
        // A number without a parent entry, or with a parent outside the batch, gives null and no
        // recursion; only the structure query below links to such a parent.
        DynamicObject parent = pending.get(parentNumbers.get(number));
        if (parent != null) {
            saveParentFirst(parent, pending, parentNumbers, done, batchNumber, saved);
        }
        // The organization's own id becomes its boid.
        org.set("boid", org.getLong("id"));
        org.set("initbatch", batchNumber);
        org.set("initstatus", "0");
        DynamicObject version = HisVersionService.addNew(org, org.getDate("bsed"));
        // Both the current row, reloaded by boid, and the version are returned to the caller.
        saved.add(orgHelper.loadSingle(version.getLong("boid")));
        saved.add(version);

        long parentId = org.getLong("parentorg.id");
        // With no parent (id 0) there is no query and the organization becomes a root. For a
        // parent in the batch, the recursion above has already written its structure row.
        DynamicObject parentStruct = parentId == 0L ? null : structHelper.queryOne("level,structlongnumber", new QFilter[]{
            new QFilter("adminorg", "=", parentId), new QFilter("iscurrentversion", "=", "1"), StructProjectConstants.ORG_STRUCT_FILTER.get()});
        DynamicObject struct = structHelper.generateEmptyDynamicObject();
        struct.set("adminorg", version.getLong("boid"));
        struct.set("parentorg", parentId);
        struct.set("structproject", StructProjectConstants.ADMIN_ORG_STRUCT_PROJECT_ID);
        // Example: a parent at level 2 with long number A!B and this number C give level 3 and
        // A!B!C; without a parent structure, the result is level 1 and C.
        struct.set("level", parentStruct == null ? 1 : parentStruct.getInt("level") + 1);
        struct.set("structlongnumber", (parentStruct == null ? "" : parentStruct.getString("structlongnumber") + "!") + number);
        struct.set("isleaf", true);
        struct.set("enable", org.getString("enable"));
        struct.set("initbatch", batchNumber);
        struct.set("initstatus", "0");
        HisVersionService.addNew(struct, org.getDate("bsed"));
    }
}
