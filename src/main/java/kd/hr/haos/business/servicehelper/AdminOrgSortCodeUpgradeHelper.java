/*
 * Rebuilds the sort code of every administrative org from the current org structure.
 * Current-version structure rows are grouped by parent id, and codes are assigned depth-first from
 * parent id 0. Each code is the parent's code followed by the org's three-digit position among its
 * siblings. Existing sort-code rows are loaded in one query, missing rows are created, and only
 * rows whose code changed are saved.
 */
package kd.hr.haos.business.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织排序码升级：按行政组织架构中的位置生成排序码（上级排序码 + 同级中的三位序号，同级按序号、编码排列）
 */
public class AdminOrgSortCodeUpgradeHelper {

    private static final HRBaseServiceHelper STRUCT_HELPER = new HRBaseServiceHelper("haos_adminorgstruct");

    private static final HRBaseServiceHelper SORT_CODE_HELPER = new HRBaseServiceHelper("haos_orgsortcode");

    public void upgrade() {
        QFilter filter = StructProjectConstants.ORG_STRUCT_FILTER.get();
        filter.and("iscurrentversion", "=", "1");
        Map<Long, List<DynamicObject>> children = new HashMap<>();
        for (DynamicObject struct : STRUCT_HELPER.query("adminorg,parentorg", new QFilter[]{filter})) {
            // Orgs not reachable from parent id 0 get no code, and their rows are left untouched.
            children.computeIfAbsent(struct.getLong("parentorg.id"), k -> new ArrayList<>()).add(struct);
        }
        Map<Long, String> sortCodes = new HashMap<>();
        assignSortCodes(children, 0L, "", sortCodes);

        Map<Long, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : SORT_CODE_HELPER.query("adminorg,sortcode", new QFilter[]{new QFilter("adminorg", "in", sortCodes.keySet())})) {
            rows.put(row.getLong("adminorg.id"), row);
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (Map.Entry<Long, String> sortCode : sortCodes.entrySet()) {
            DynamicObject row = rows.get(sortCode.getKey());
            if (row == null) {
                row = SORT_CODE_HELPER.generateEmptyDynamicObject();
                row.set("adminorg", sortCode.getKey());
            }
            // Saving only rows that differ means a rerun on an unchanged structure saves nothing.
            if (!sortCode.getValue().equals(row.getString("sortcode"))) {
                row.set("sortcode", sortCode.getValue());
                changed.add(row);
            }
        }
        SORT_CODE_HELPER.save(changed.toArray(new DynamicObject[0]));
    }

    private void assignSortCodes(Map<Long, List<DynamicObject>> children, Long parentId, String parentCode, Map<Long, String> sortCodes) {
        List<DynamicObject> structs = children.getOrDefault(parentId, new ArrayList<>());
        // Siblings are ordered by adminorg.index, with ties broken by number; the list is sorted
        // in place.
        structs.sort(Comparator.comparingInt((DynamicObject s) -> s.getInt("adminorg.index"))
            .thenComparing(s -> s.getString("adminorg.number")));
        for (int i = 0; i < structs.size(); i++) {
            long orgId = structs.get(i).getLong("adminorg.id");
            // Positions are 1-based and zero-padded. The second top-level org gets 002 and its
            // first child 002001; a 1000th sibling would get four digits.
            String code = parentCode + String.format("%03d", i + 1);
            // put returns the earlier code when an org is reached a second time. The new code then
            // replaces it, but the subtree is not walked again, which also stops recursion on a
            // loop.
            if (sortCodes.put(orgId, code) == null) {
                assignSortCodes(children, orgId, code, sortCodes);
            }
        }
    }
}
