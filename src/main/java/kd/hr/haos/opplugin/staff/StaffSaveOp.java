/*
 * Staff operation plugin. Before the transaction, the callType option decides whether to go on.
 * After it, each staff that has use-org entries loses all of its duty-org, use-org and
 * multi-dimension detail rows, which are then rebuilt from its entries and saved. The rows are
 * matched by the staff id. newDetail copies the control and count values, reading each one from an
 * entry field that carries a one-letter prefix and writing it to the detail field without the
 * prefix. The per-staff work follows a fixed order: the three deletes, then building, then the
 * three saves.
 */
package kd.hr.haos.opplugin.staff;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 编制保存：仅校验（callType 为 onlyValidate）时不保存；保存时把责任组织分录写成责任组织明细，使用组织分录写成使用组织明细，
 * 其岗位、职位、用工关系类型分录写成多维度明细（明细 id 即分录 id），替换该编制原有的明细。没有使用组织分录的编制（只存基本信息）保留原明细
 */
public class StaffSaveOp extends AbstractOperationServicePlugIn {

    /**
     * These are the detail field names. The entries hold the same names behind a prefix, so with
     * prefix "b", "yearstaff" is read from "byearstaff".
     */
    private static final String[] CONTROL_AND_COUNT_FIELDS = {"controlstrategy", "elasticcontrol", "elasticcount", "yearstaff", "monthstaff1",
        "monthstaff2", "monthstaff3", "monthstaff4", "monthstaff5", "monthstaff6", "monthstaff7", "monthstaff8", "monthstaff9", "monthstaff10",
        "monthstaff11", "monthstaff12"};

    /**
     * 多维度分录：分录标识、字段前缀、关键字段、多维度明细的字段
     */
    private static final String[][] MULTI_ENTRIES = {{"centryentity", "c", "cdutyworkrole", "dutyworkrole"}, {"dentryentity", "d", "djob", "job"},
        {"eentryentity", "e", "elaborreltype", "laborreltype"}};

    private final HRBaseServiceHelper dutyOrgDetailHelper = new HRBaseServiceHelper("haos_dutyorgdetail");

    private final HRBaseServiceHelper useOrgDetailHelper = new HRBaseServiceHelper("haos_useorgdetail");

    private final HRBaseServiceHelper mulDimenDetailHelper = new HRBaseServiceHelper("haos_muldimendetail");

    @Override
    public boolean beforeExecuteOperationTransaction(DynamicObject[] dataEntities) {
        // A missing callType defaults to "", which returns true and lets the operation proceed.
        return !HRStringUtils.equals("onlyValidate", getOption().getVariableValue("callType", ""));
    }

    @Override
    public void afterExecuteOperationTransaction(DynamicObject[] dataEntities) {
        for (DynamicObject staff : dataEntities) {
            if (staff.getDynamicObjectCollection("bentryentity").isEmpty()) {
                continue;
            }
            long staffId = staff.getLong("id");
            QFilter[] ofStaff = {new QFilter("staff", "=", staffId)};
            // The deletes run before saving the rebuilt rows, whose ids are the entry primary
            // keys, so no row left from an earlier save with those ids remains.
            dutyOrgDetailHelper.deleteByFilter(ofStaff);
            useOrgDetailHelper.deleteByFilter(ofStaff);
            mulDimenDetailHelper.deleteByFilter(ofStaff);
            List<DynamicObject> dutyOrgDetails = new ArrayList<>();
            // Duty-org details take only the org and the count. They get no id, no sequence and
            // none of the control fields.
            for (DynamicObject entry : staff.getDynamicObjectCollection("aentryentity")) {
                DynamicObject detail = dutyOrgDetailHelper.generateEmptyDynamicObject();
                detail.set("staff", staffId);
                detail.set("dutyorg", entry.get("adutyorg"));
                detail.set("staffcount", entry.get("astaffcount"));
                dutyOrgDetails.add(detail);
            }
            List<DynamicObject> useOrgDetails = new ArrayList<>();
            List<DynamicObject> mulDimenDetails = new ArrayList<>();
            // Use-org details are numbered 1, 2, 3 in entry order.
            int sequence = 0;
            for (DynamicObject entry : staff.getDynamicObjectCollection("bentryentity")) {
                DynamicObject detail = newDetail(useOrgDetailHelper, staffId, entry, "b", ++sequence);
                detail.set("useorg", entry.get("buseorg"));
                detail.set("useorgbo", entry.get("buseorgboid"));
                detail.set("pid", entry.get("pid"));
                // The dimension values of the entry are copied into the detail's staffdimension
                // collection one row at a time.
                for (DynamicObject dimension : entry.getDynamicObjectCollection("bstaffdimension")) {
                    detail.getDynamicObjectCollection("staffdimension").addNew().set("fbasedataid", dimension.get("fbasedataid"));
                }
                useOrgDetails.add(detail);
                for (String[] multiEntry : MULTI_ENTRIES) {
                    for (DynamicObject subEntry : entry.getDynamicObjectCollection(multiEntry[0])) {
                        // The multi-dimension sequence runs across all use-org entries and all
                        // three kinds. For example, if the first use org has one c row and two d
                        // rows, they get 1, 2 and 3, and the second use org's rows start at 4.
                        DynamicObject mulDimenDetail = newDetail(mulDimenDetailHelper, staffId, subEntry, multiEntry[1], mulDimenDetails.size() + 1);
                        mulDimenDetail.set("useorg", entry.get("buseorg"));
                        // Index 2 is the key field of the sub-entry and index 3 is the detail
                        // field, so "djob" is written to "job".
                        mulDimenDetail.set(multiEntry[3], subEntry.get(multiEntry[2]));
                        mulDimenDetails.add(mulDimenDetail);
                    }
                }
            }
            // Saves run once per staff after all three lists are built; a staff with no duty-org
            // entries saves an empty array.
            dutyOrgDetailHelper.save(dutyOrgDetails.toArray(new DynamicObject[0]));
            useOrgDetailHelper.save(useOrgDetails.toArray(new DynamicObject[0]));
            mulDimenDetailHelper.save(mulDimenDetails.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject newDetail(HRBaseServiceHelper helper, long staffId, DynamicObject entry, String prefix, int sequence) {
        DynamicObject detail = helper.generateEmptyDynamicObject();
        // The detail shares its id with the entry it came from.
        detail.set("id", entry.getPkValue());
        detail.set("staff", staffId);
        detail.set("sequence", sequence);
        for (String field : CONTROL_AND_COUNT_FIELDS) {
            detail.set(field, entry.get(prefix + field));
        }
        return detail;
    }
}
