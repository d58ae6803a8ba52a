// Stand-in for the org-change application's quick-change bill plug-in (homs_orgfastchg*): validates each bill and
// applies it to the admin-org data through the history model, then writes the change records.
package kd.hr.homs.opplugin.adminorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.service.newhismodel.HisVersionService;

public class OrgFastChgBillOp extends AbstractOperationServicePlugIn {

    private static final String ORG = "haos_adminorghr";
    private static final String STRUCT = "haos_adminorgstruct";
    private static final long ADMIN_STRUCT_PROJECT = 1010L;
    private static final long TYPE_ADD = 1010L;
    /** admin orgs share their table with org and project teams; this org-team classification marks them */
    private static final long ADMIN_ORG_CLASSIFY = 1010L;
    private static final long TYPE_PARENT = 1020L;
    private static final long TYPE_INFO = 1030L;

    private static String entity(DynamicObject bill) {
        return bill.getDataEntityType().getName();
    }

    @Override
    public void onValidate(DynamicObject[] bills, ValidateResultCollection result) {
        for (DynamicObject bill : bills) {
            Date effdt = bill.getDate("effdt");
            Object pk = bill.getPkValue();
            switch (entity(bill)) {
                case "homs_orgfastchgadd":
                    if (numberUsedByOther(bill.getString("number"), 0L)) {
                        result.addError(pk, "编码已存在：" + bill.getString("number"));
                    }
                    if (bill.getLong("orgid") > 0L && !EntityStore.query(ORG, new QFilter[]{new QFilter("boid", "=", bill.getLong("orgid"))},
                        null).isEmpty()) {
                        result.addError(pk, "行政组织ID已存在：" + bill.getLong("orgid"));
                    }
                    checkParentEnabled(pk, bill.getLong("parentorg.boid"), effdt, result);
                    break;
                case "homs_orgfastchginfo":
                case "homs_orgfastchgparent":
                    long boid = bill.getLong("adminorg.boid");
                    if (HisVersionService.versionAt(ORG, boid, effdt) == null) {
                        result.addError(pk, "生效日期行政组织不存在：" + bill.getString("number"));
                        break;
                    }
                    if (numberUsedByOther(bill.getString("number"), boid)) {
                        result.addError(pk, "编码已存在：" + bill.getString("number"));
                    }
                    long parentBoid = bill.getLong("parentorg.boid");
                    DynamicObject parentStruct = structAt(parentBoid, effdt);
                    DynamicObject struct = structAt(boid, effdt);
                    if (parentBoid == boid || (parentStruct != null && struct != null
                        && parentStruct.getString("structlongnumber").startsWith(struct.getString("structlongnumber") + "!"))) {
                        result.addError(pk, "上级行政组织不能是自身或下级组织：" + bill.getString("number"));
                    }
                    checkParentEnabled(pk, parentBoid, effdt, result);
                    break;
                case "homs_orgfastchgdisable":
                    for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                        DynamicObject org = HisVersionService.versionAt(ORG, entry.getLong("adminorg.boid"), effdt);
                        if (org == null || !"1".equals(org.getString("enable"))) {
                            result.addError(pk, "行政组织未启用，不能停用：" + entry.getString("adminorg.number"));
                        } else if (!enabledChildren(org.getLong("boid"), effdt).isEmpty()) {
                            result.addError(pk, "存在未停用的下级行政组织，不能停用：" + org.getString("number"));
                        }
                    }
                    break;
                case "homs_orgfastchgenable":
                    for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                        DynamicObject org = HisVersionService.versionAt(ORG, entry.getLong("adminorg.boid"), effdt);
                        if (org == null || !"0".equals(org.getString("enable"))) {
                            result.addError(pk, "行政组织未停用，不能启用：" + entry.getString("adminorg.number"));
                        } else if (org.getLong("parentorg.id") != 0L) {
                            checkParentEnabled(pk, org.getLong("parentorg.id"), effdt, result);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** a validate-only save ("isOnlyValidator") stops after the validation */
    @Override
    public boolean beforeExecuteOperationTransaction(DynamicObject[] bills) {
        return !"true".equals(getOption().getVariableValue("isOnlyValidator", "false"));
    }

    @Override
    public void afterExecuteOperationTransaction(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            switch (entity(bill)) {
                case "homs_orgfastchgadd":
                    add(bill);
                    break;
                case "homs_orgfastchginfo":
                case "homs_orgfastchgparent":
                    change(bill);
                    break;
                default:
                    String enable = "homs_orgfastchgenable".equals(entity(bill)) ? "1" : "0";
                    for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                        changeVersion(entry.getLong("adminorg.boid"), bill.getDate("effdt"), bill.getLong("billchangetype.id"),
                            org -> org.set("enable", enable), null);
                    }
                    break;
            }
        }
    }

    private void checkParentEnabled(Object pk, long parentBoid, Date effdt, ValidateResultCollection result) {
        DynamicObject parent = HisVersionService.versionAt(ORG, parentBoid, effdt);
        if (parent == null || !"1".equals(parent.getString("enable"))) {
            result.addError(pk, "上级行政组织在生效日期未启用。");
        }
    }

    private static boolean numberUsedByOther(String number, long boid) {
        return !EntityStore.query(ORG, new QFilter[]{new QFilter("iscurrentversion", "=", "1"), new QFilter("number", "=", number),
            new QFilter("boid", "!=", boid)}, null).isEmpty();
    }

    /** the structure version of an org in the admin structure at a date */
    private static DynamicObject structAt(long orgBoid, Date date) {
        List<DynamicObject> current = EntityStore.query(STRUCT, new QFilter[]{new QFilter("adminorg", "=", orgBoid),
            new QFilter("structproject", "=", ADMIN_STRUCT_PROJECT), new QFilter("iscurrentversion", "=", "1")}, null);
        return current.isEmpty() ? null : HisVersionService.versionAt(STRUCT, current.get(0).getLong("boid"), date);
    }

    /** structure versions at a date of every org below the one with this long number */
    private static List<DynamicObject> descendants(String longNumber, Date date) {
        Date at = HisVersionService.day(date);
        return EntityStore.query(STRUCT, new QFilter[]{new QFilter("structproject", "=", ADMIN_STRUCT_PROJECT),
            new QFilter("iscurrentversion", "=", "0"), new QFilter("bsed", "<=", at), new QFilter("bsled", ">=", at),
            new QFilter("structlongnumber", "like", longNumber + "!%")}, "level");
    }

    private static List<DynamicObject> enabledChildren(long orgBoid, Date date) {
        List<DynamicObject> children = children(orgBoid, date);
        children.removeIf(child -> !"1".equals(child.getString("enable")));
        return children;
    }

    private static List<DynamicObject> children(long orgBoid, Date date) {
        Date at = HisVersionService.day(date);
        return EntityStore.query(ORG, new QFilter[]{new QFilter("parentorg", "=", orgBoid), new QFilter("iscurrentversion", "=", "0"),
            new QFilter("otclassify", "=", ADMIN_ORG_CLASSIFY),
            new QFilter("bsed", "<=", at), new QFilter("bsled", ">=", at)}, null);
    }

    private void add(DynamicObject bill) {
        Date effdt = bill.getDate("effdt");
        long parentBoid = bill.getLong("parentorg.boid");
        DynamicObject org = new DynamicObject(EntityStore.type(ORG));
        org.set("boid", bill.getLong("orgid"));
        for (String field : Arrays.asList("number", "name", "adminorgtype", "org", "index", "description")) {
            org.set(field, bill.get(field));
        }
        org.set("parentorg", parentBoid);
        org.set("otclassify", ADMIN_ORG_CLASSIFY);
        org.set("establishmentdate", bill.get("establishmentdate") == null ? effdt : bill.get("establishmentdate"));
        org.set("enable", "true".equals(getOption().getVariableValue("isDisable", "false")) ? "0" : "1");
        org.set("isvirtualorg", false);
        org.set("createtime", new Date());
        org.set("modifytime", new Date());
        DynamicObject version = HisVersionService.addNew(org, effdt);

        DynamicObject parentStruct = structAt(parentBoid, effdt);
        DynamicObject struct = new DynamicObject(EntityStore.type(STRUCT));
        struct.set("adminorg", version.getLong("boid"));
        struct.set("parentorg", parentBoid);
        struct.set("structproject", ADMIN_STRUCT_PROJECT);
        struct.set("level", parentStruct == null ? 1 : parentStruct.getInt("level") + 1);
        struct.set("structlongnumber", (parentStruct == null ? "" : parentStruct.getString("structlongnumber") + "!") + org.getString("number"));
        struct.set("isleaf", true);
        struct.set("enable", org.getString("enable"));
        struct.set("createtime", new Date());
        DynamicObject structVersion = HisVersionService.addNew(struct, effdt);
        setLeaf(parentBoid, false, effdt);

        writeRecord(version.getLong("boid"), TYPE_ADD, version, structVersion, Arrays.asList("number", "name", "parentorg", "enable"));
        DynamicObject tranSum = new DynamicObject(EntityStore.type("haos_changetransum"));
        tranSum.set("afterorg", version.getPkValue());
        tranSum.set("createtime", new Date());
        tranSum.set("orgchangetype", bill.get("changescene"));
        EntityStore.save(tranSum);
        bill.set("orgid", version.getLong("boid"));
    }

    private void change(DynamicObject bill) {
        boolean parentChange = "homs_orgfastchgparent".equals(entity(bill));
        String statusChange = getOption().getVariableValue("enableStatusChangeType", "");
        String enable = "3".equals(statusChange) ? "0" : ("4".equals(statusChange) ? "1" : null);
        long boid = bill.getLong("adminorg.boid");
        long oldParentBoid = HisVersionService.versionAt(ORG, boid, bill.getDate("effdt")).getLong("parentorg.id");
        changeVersion(boid, bill.getDate("effdt"), parentChange ? TYPE_PARENT : TYPE_INFO, org -> {
            for (String field : Arrays.asList("number", "name", "adminorgtype", "org", "index", "description")) {
                if (bill.get(field) != null && !"".equals(bill.getString(field))) {
                    org.set(field, bill.get(field));
                }
            }
            org.set("parentorg", bill.getLong("parentorg.boid"));
            if (enable != null) {
                org.set("enable", enable);
            }
            org.set("modifytime", new Date());
        }, bill.getLong("parentorg.boid"));
        if (parentChange) {
            setLeaf(bill.getLong("parentorg.boid"), false, bill.getDate("effdt"));
            if (children(oldParentBoid, bill.getDate("effdt")).isEmpty()) {
                setLeaf(oldParentBoid, true, bill.getDate("effdt"));
            }
        }
    }

    /**
     * A new version of the org and of its structure from effdt; a new parent moves the structure (and the long
     * numbers and levels of every org below it). Writes the change record of the fields that changed.
     */
    private void changeVersion(long boid, Date effdt, long changeType, java.util.function.Consumer<DynamicObject> change, Long newParent) {
        DynamicObject before = HisVersionService.versionAt(ORG, boid, effdt);
        DynamicObject version = HisVersionService.newVersion(ORG, boid, effdt, change);
        DynamicObject oldStruct = structAt(boid, effdt);
        String oldLongNumber = oldStruct.getString("structlongnumber");
        DynamicObject parentStruct = newParent == null ? null : structAt(newParent, effdt);
        String longNumber = (parentStruct == null ? oldLongNumber.substring(0, oldLongNumber.lastIndexOf('!') + 1)
            : parentStruct.getString("structlongnumber") + "!") + version.getString("number");
        int level = parentStruct == null ? oldStruct.getInt("level") : parentStruct.getInt("level") + 1;
        int levelShift = level - oldStruct.getInt("level");
        List<DynamicObject> below = descendants(oldLongNumber, effdt);
        DynamicObject structVersion = HisVersionService.newVersion(STRUCT, oldStruct.getLong("boid"), effdt, struct -> {
            struct.set("parentorg", version.get("parentorg"));
            struct.set("level", level);
            struct.set("structlongnumber", longNumber);
            struct.set("enable", version.getString("enable"));
        });
        if (levelShift != 0 || !longNumber.equals(oldLongNumber)) {
            for (DynamicObject sub : below) {
                HisVersionService.newVersion(STRUCT, sub.getLong("boid"), effdt, struct -> {
                    struct.set("level", sub.getInt("level") + levelShift);
                    struct.set("structlongnumber", longNumber + sub.getString("structlongnumber").substring(oldLongNumber.length()));
                });
            }
        }
        List<String> changed = new ArrayList<>();
        for (String field : Arrays.asList("number", "name", "parentorg", "enable")) {
            Object old = before.get(field);
            Object now = version.get(field);
            if (!Objects.equals(old instanceof DynamicObject ? ((DynamicObject) old).getPkValue() : String.valueOf(old),
                now instanceof DynamicObject ? ((DynamicObject) now).getPkValue() : String.valueOf(now))) {
                changed.add(field);
            }
        }
        writeRecord(boid, changeType, version, structVersion, changed);
    }

    /** a new structure version of the org from date when its leaf flag changes */
    private static void setLeaf(long orgBoid, boolean leaf, Date date) {
        DynamicObject struct = structAt(orgBoid, date);
        if (struct != null && struct.getBoolean("isleaf") != leaf) {
            HisVersionService.newVersion(STRUCT, struct.getLong("boid"), date, version -> version.set("isleaf", leaf));
        }
    }

    /** the change bill, its batch entry and the org's change record with one row per changed field */
    private static void writeRecord(long boid, long changeType, DynamicObject version, DynamicObject structVersion, List<String> fields) {
        DynamicObject chgBill = new DynamicObject(EntityStore.type("homs_orgbatchchgbill"));
        chgBill.set("modifytime", new Date());
        EntityStore.save(chgBill);
        DynamicObject batchEntity = new DynamicObject(EntityStore.type("homs_batchorgentity"));
        batchEntity.set("billid", chgBill.getPkValue());
        batchEntity.set("changetype", changeType);
        batchEntity.set("afterbaseinfoid", version.getPkValue());
        batchEntity.set("afterstructid", structVersion.getPkValue());
        EntityStore.save(batchEntity);
        DynamicObject record = new DynamicObject(EntityStore.type("homs_orgchgrecord"));
        record.set("adminorg", boid);
        DynamicObject entry = record.getDynamicObjectCollection("orgchgentry").addNew();
        entry.set("operationtime", new Date());
        entry.set("changetype", changeType);
        entry.set("chgbill", chgBill.getPkValue());
        for (String field : fields) {
            DynamicObject sub = entry.getDynamicObjectCollection("subentryentity").addNew();
            sub.set("chgpageelement", field);
            sub.set("afterchgentity", version.getPkValue());
        }
        EntityStore.save(record);
    }
}
