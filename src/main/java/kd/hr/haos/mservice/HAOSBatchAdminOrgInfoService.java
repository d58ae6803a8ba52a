/*
 * Serves two paged feeds of admin organisations. Each feed refuses a page size above 5000 and
 * returns an "isover" flag and a "data" list. The change feed collects Model entries (detail id,
 * time, level) from two sources: batch change records that touch number, name, parent org or
 * enable, and change summaries of change types 1010 and 1060. It sorts these entries by time and
 * then by level, loads the matching haos_adminorgdetail rows in that order, and returns a slice
 * starting at start. The full feed reads current-version structure rows ordered by level, fetching
 * one extra row to tell whether the page is the last.
 */
package kd.hr.haos.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.haos.mservice.api.IHAOSBatchAdminOrgInfoService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HAOSBatchAdminOrgInfoService implements IHAOSBatchAdminOrgInfoService {
    private static final Log LOGGER = LogFactory.getLog(HAOSBatchAdminOrgInfoService.class);

    /**
     * A change record entry is kept when any of its sub-entries names one of these page elements.
     * The same list feeds the record query filter and isContainsChangeField.
     */
    List<String> changeFieldList = Arrays.asList("number", "name", "parentorg", "enable");

    @Override
    public Map<String, Object> batchGetChangeAdminOrgInfoByDate(Date startDateTime, Date endDateTime, int start, int limit) {

        Map<String, Object> returnDataMap = Maps.newHashMapWithExpectedSize(2);
        // A limit above 5000 returns an empty page with isover false and an errorMsg, and no query
        // runs. A limit of exactly 5000 is accepted.
        if (limit > 5000) {
            returnDataMap.put("isover", false);
            returnDataMap.put("data", new ArrayList<>(0));
            returnDataMap.put("errorMsg", "The number of queries is less than 5000.");
            return returnDataMap;
        }

        List<Model> list = Lists.newArrayListWithExpectedSize(100);

        // Both builders append to the same list. The change-record entries come first, so in the
        // map built next a summary entry overrides a change entry for the same id.
        buildModelExcludeNew(startDateTime, endDateTime, list);
        buildModeForNew(startDateTime, endDateTime, list);

        // Built before the sort. When an id has several dated entries, the last one in build order
        // supplies operatetime.
        Map<Long, Date> idVsOperateTimeMap = list.stream().filter(model -> model.getDate() != null).collect(Collectors.toMap(model -> model.getId(), model -> model.getDate(), (oldV, newV) -> newV));
        List<DynamicObject> adminOrgDynList = queryAdminOrgAndSorted(list);

        List<Map<String, Object>> returnList = Lists.newArrayListWithExpectedSize(list.size());
        // Pages over the sorted detail rows, not over the Model list. For example, with 12 rows,
        // start 10 and limit 5, indices 10 and 11 are returned. Each detail row appears once, so
        // an id repeated in the Model list takes only one slot.
        for (int i = start; i < start + limit && i < adminOrgDynList.size(); i++) {
            DynamicObject adminOrgDyn = adminOrgDynList.get(i);
            Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(7);
            long id = adminOrgDyn.getLong("id");
            dataMap.put("id", id);
            dataMap.put("number", adminOrgDyn.getString("number"));
            dataMap.put("name", adminOrgDyn.getLocaleString("name"));
            dataMap.put("parentorg", Objects.isNull(adminOrgDyn) ? 0L : adminOrgDyn.getLong("parentorg.id"));
            dataMap.put("establishmentdate", adminOrgDyn.getDate("establishmentdate"));
            dataMap.put("bsed", adminOrgDyn.getDate("bsed"));
            dataMap.put("enable", adminOrgDyn.getString("enable"));
            dataMap.put("operatetime", idVsOperateTimeMap.get(id));
            dataMap.put("isvirtualorg", adminOrgDyn.getString("isvirtualorg"));
            returnList.add(dataMap);
        }

        // Example: 12 rows with start 10 and limit 5 gives 12 <= 15, so isover is true. With start
        // 0 and limit 5 it gives 12 <= 5, so isover is false.
        returnDataMap.put("isover", adminOrgDynList.size() <= start + limit);
        returnDataMap.put("data", returnList);
        return returnDataMap;
    }

    /**
     * Sorts the caller's list in place. It then loads the detail rows for the ids in that list and
     * orders them by each id's first position in the sorted list.
     */
    private List<DynamicObject> queryAdminOrgAndSorted(List<Model> list) {
        // 按时间排序，时间相同时按层级排序
        list.sort((o1, o2) -> {
            Date dateTimeo1 = o1.getDate();
            Date dateTimeo2 = o2.getDate();
            int i = dateTimeo1.compareTo(dateTimeo2);
            if (i == 0) {
                Integer o1Level = o1.getLevel();
                Integer o2Level = o2.getLevel();
                // Entries with equal times are ordered by level, smaller first, and an entry with
                // a null level goes after every numbered one.
                i = Comparator.nullsLast(Comparator.<Integer>naturalOrder()).compare(o1Level, o2Level);
            }
            return i;
        });

        List<Long> idList = list.stream().map(model -> model.getId()).collect(Collectors.toList());

        AtomicInteger index = new AtomicInteger();
        // Position of each id in the sorted model list. It is used to put the unordered query
        // result back into that order. An id listed twice keeps its first position.
        Map<Long, Integer> idVsIndexMap = idList.stream().collect(Collectors.toMap(id -> id, id -> index.getAndIncrement(), (oldV, newV) -> oldV));

        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter idFilter = new QFilter("id", "in", idList);
        DynamicObject[] adminOrgDynsForResult = adminOrgHelper.query("id, number, name, parentorg, establishmentdate, bsed, enable,isvirtualorg", new QFilter[]{idFilter});

        List<DynamicObject> adminOrgDynList = Arrays.stream(adminOrgDynsForResult).collect(Collectors.toList());
        adminOrgDynList.sort((o1, o2) -> {
            long id1 = o1.getLong("id");
            long id2 = o2.getLong("id");
            Integer index1 = idVsIndexMap.get(id1);
            Integer index2 = idVsIndexMap.get(id2);
            // Both values are positions in the id list, so the subtraction cannot overflow. Each
            // returned row comes from the id filter, so both lookups find an index.
            return index1 - index2;
        });
        return adminOrgDynList;
    }

    /**
     * Adds one Model per change summary created in [startDateTime, endDateTime) with change type
     * 1010 or 1060, dated by the summary's createtime. The level comes from the organisation's
     * structure rows that are not the current version. A summary whose afterorg has no detail row
     * is dropped.
     */
    private void buildModeForNew(Date startDateTime, Date endDateTime, List<Model> list) {

        HRBaseServiceHelper changeTranSumhelper = new HRBaseServiceHelper("haos_changetransum");
        QFilter createTimeFilter = new QFilter("createtime", ">=", startDateTime);
        createTimeFilter.and("createtime", "<", endDateTime);

        Long[] changetypeNum = new Long[]{1010L, 1060L};
        QFilter changeTypeForNewFilter = new QFilter("orgchangetype.orgchangetype", "in", changetypeNum);
        DynamicObject[] changeTransumDyns = changeTranSumhelper.query("afterorg, createtime", new QFilter[]{createTimeFilter, changeTypeForNewFilter});

        List<Long> idList = Arrays.stream(changeTransumDyns).map(dyn -> dyn.getLong("afterorg")).collect(Collectors.toList());
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter idFilter = new QFilter("id", "in", idList);
        DynamicObject[] adminOrgDyns = adminOrgHelper.query("id, boid", new QFilter[]{idFilter});

        // Maps each detail id to its boid. The structure table refers to the organisation by boid
        // in its adminorg field, and the final loop looks the boid up again.
        Map<Long, Long> idVsBoIdMap = Arrays.stream(adminOrgDyns).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getLong("boid")));

        HRBaseServiceHelper adminOrgStructHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        QFilter adminOrgFilter = new QFilter("adminorg", "in", idVsBoIdMap.values());
        adminOrgFilter.and(StructProjectConstants.ORG_STRUCT_FILTER.get());
        // Reads only rows with iscurrentversion "0", while queryAllAdminOrgInfo reads rows with
        // "1".
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "0");
        DynamicObject[] adminOrgStructForNewDyns = adminOrgStructHelper.query("adminorg, createtime, level", new QFilter[]{adminOrgFilter, isCurrentVersionFilter});

        // Groups the structure rows by organisation boid, so the earliest-row search below runs
        // once per organisation.
        Map<Long, List<DynamicObject>> boidVsStructDynListMap = Arrays.stream(adminOrgStructForNewDyns).collect(Collectors.groupingBy(dyn -> dyn.getLong("adminorg.id")));
        Set<Map.Entry<Long, List<DynamicObject>>> boidVsStructDynListEntries = boidVsStructDynListMap.entrySet();
        Map<Long, Integer> boIdVsLevelMap = Maps.newHashMapWithExpectedSize(boidVsStructDynListEntries.size());
        for (Map.Entry<Long, List<DynamicObject>> boidVsStructDynListEntry : boidVsStructDynListEntries) {
            DynamicObject earlyCreateTimeDyn = null;
            List<DynamicObject> structDynList = boidVsStructDynListEntry.getValue();
            // The first row seeds the candidate. A later row replaces it when it was created on an
            // earlier day, so the earliest row's level is used.
            for (DynamicObject structDyn : structDynList) {

                if (null == earlyCreateTimeDyn) {
                    earlyCreateTimeDyn = structDyn;
                    continue;
                }

                Date earlyCreateTime = earlyCreateTimeDyn.getDate("createtime");
                Date createTime = structDyn.getDate("createtime");

                if (HRDateTimeUtils.dayAfter(earlyCreateTime, createTime)) {
                    earlyCreateTimeDyn = structDyn;
                }

            }
            if (null != earlyCreateTimeDyn) {
                boIdVsLevelMap.put(earlyCreateTimeDyn.getLong("adminorg.id"), earlyCreateTimeDyn.getInt("level"));
            }

        }

        // Walks the summaries again, so each summary yields its own entry, which can mean several
        // entries for one organisation. The level stays null when the boid has no structure row.
        Arrays.stream(changeTransumDyns).forEach(dyn -> {
            long id = dyn.getLong("afterorg");
            Date createtime = dyn.getDate("createtime");
            Long boid = idVsBoIdMap.get(id);
            if (boid == null) {
                return;
            }
            Integer level = boIdVsLevelMap.get(boid);
            list.add(new Model(id, createtime, level));
        });
    }

    /**
     * Appends to the caller's list and returns that same list. Step one collects bill ids and
     * after-change history ids. Step two links history ids to bills and structure ids through
     * batch entity rows. Step three takes each bill's modifytime as the entry's date. Step four
     * reads the structure level.
     */
    private List<Model> buildModelExcludeNew(Date startDateTime, Date endDateTime, List<Model> list) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_orgchgrecord");
        List<Long> changeTypeList = Arrays.asList(1020L, 1030L, 1040L, 1070L);
        QFilter changeTypeFilter = new QFilter("orgchgentry.changetype", "in", changeTypeList);
        changeTypeFilter.and("orgchgentry.subentryentity.chgpageelement", "in", changeFieldList);

        QFilter dateFilter = new QFilter("orgchgentry.operationtime", ">=", startDateTime);
        dateFilter.and("orgchgentry.operationtime", "<", endDateTime);
        // The filters select whole records, and each loaded record carries all of its entries,
        // including ones outside the window or the change types.
        DynamicObject[] orgChgRecordDyns = hrBaseServiceHelper.loadDynamicObjectArray(new QFilter[]{dateFilter, changeTypeFilter});

        // 第一步：查询调整记录标识，和调整后行政组织历史记录id
        Set<Long> changeBillIdSet = Sets.newHashSetWithExpectedSize(orgChgRecordDyns.length);
        Set<Long> adminOrgHisIdSet = Sets.newHashSetWithExpectedSize(orgChgRecordDyns.length);
        for (DynamicObject orgChgRecordDyn : orgChgRecordDyns) {
            DynamicObjectCollection orgchgEntryCol = orgChgRecordDyn.getDynamicObjectCollection("orgchgentry");
            for (DynamicObject orgchgEntry : orgchgEntryCol) {
                Date operationTime = orgchgEntry.getDate("operationtime");
                if (Objects.isNull(operationTime)) {
                    continue;
                }

                long chagneTypeId = orgchgEntry.getLong("changetype.id");
                // Repeats the query's tests entry by entry, with the start inclusive and the end
                // exclusive. The long change-type id is boxed to a Long, which matches the Long
                // values in the list.
                if (!operationTime.before(startDateTime) && operationTime.before(endDateTime) && changeTypeList.contains(chagneTypeId)) {
                    DynamicObjectCollection subEntryEntityCol = orgchgEntry.getDynamicObjectCollection("subentryentity");

                    List<String> chgPageElementList = subEntryEntityCol.stream().map(subEntryEntity -> subEntryEntity.getString("chgpageelement")).collect(Collectors.toList());
                    if (isContainsChangeField(chgPageElementList)) {
                        changeBillIdSet.add(orgchgEntry.getLong("chgbill.id"));
                        // Once any sub-entry names a tracked field, every sub-entry's
                        // afterchgentity id is collected, including those of untracked fields.
                        adminOrgHisIdSet.addAll(subEntryEntityCol.stream().map(dyn -> dyn.getLong("afterchgentity")).collect(Collectors.toSet()));
                    }
                }
            }

        }


        // 第二步：查询调整id与调整记录标识
        HRBaseServiceHelper batchOrgEntityHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter billIdFilterForEntry = new QFilter("billid", "in", changeBillIdSet);
        DynamicObject[] batchOrgEntityDyns = batchOrgEntityHelper.query("id, billid, changetype, afterbaseinfoid, afterstructid", new QFilter[]{billIdFilterForEntry});
        // Keeps only entity rows whose afterbaseinfoid was collected in step one. When a history
        // id appears in several rows, the last row's bill wins.
        Map<Long, Long> idVsBillIdMap = Arrays.stream(batchOrgEntityDyns).filter(dyn -> adminOrgHisIdSet.contains(dyn.getLong("afterbaseinfoid")))
                .collect(Collectors.toMap(dyn -> dyn.getLong("afterbaseinfoid"), dyn -> dyn.getLong("billid"), (oldV, newV) -> newV));


        // 第三步 查询调整记录标识与实际调整时间
        HRBaseServiceHelper orgBatchChgBillHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        QFilter billIdFilterForBill = new QFilter("id", "in", changeBillIdSet);
        DynamicObject[] orgBatchChgBillDyns = orgBatchChgBillHelper.query("id, modifytime", new QFilter[]{billIdFilterForBill});

        Map<Long, Date> billIdVsModifyTimeMap = Arrays.stream(orgBatchChgBillDyns).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getDate("modifytime")));

        // Uses the same filter and the same rule that the last row wins, mapping each history id
        // to its after-change structure id.
        Map<Long, Long> idVsAfterStructIdMap = Arrays.stream(batchOrgEntityDyns).filter(dyn -> adminOrgHisIdSet.contains(dyn.getLong("afterbaseinfoid")))
                .collect(Collectors.toMap(dyn -> dyn.getLong("afterbaseinfoid"), dyn -> dyn.getLong("afterstructid"), (oldV, newV) -> newV));

        // 第四步 查询实际调整内容
        HRBaseServiceHelper adminOrgStructHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        QFilter structIdFilter = new QFilter("id", "in", idVsAfterStructIdMap.values());
        structIdFilter.and(StructProjectConstants.ORG_STRUCT_FILTER.get());
        DynamicObject[] adminOrgStructDyns = adminOrgStructHelper.query("id, level", new QFilter[]{structIdFilter});
        Map<Long, Integer> structIdVsLevelMap = Arrays.stream(adminOrgStructDyns).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getInt("level")));


        // Walks every entity row of the bills, so a history id found in several rows adds several
        // identical Models. Rows dropped by the filter come back as a null billId and are skipped.
        // The level is null when the structure row is missing or is excluded by the project
        // filter.
        Arrays.stream(batchOrgEntityDyns).forEach(dyn -> {
            long id = dyn.getLong("afterbaseinfoid");
            Long billId = idVsBillIdMap.get(id);
            if (billId == null) {
                return;
            }
            Date modifyTime = billIdVsModifyTimeMap.get(billId);
            Long structId = idVsAfterStructIdMap.get(id);
            Integer level = structIdVsLevelMap.get(structId);
            list.add(new Model(id, modifyTime, level));
        });
        return list;

    }

    /**
     * Pages over current-version structure rows whose data status is not the temporary status. The
     * rows are ordered by level, ascending given the true flag, and each one is joined to its
     * detail fields.
     */
    @Override
    public Map<String, Object> queryAllAdminOrgInfo(int start, int limit) {
        Map<String, Object> returnDataMap = Maps.newHashMapWithExpectedSize(2);
        if (limit > 5000) {
            returnDataMap.put("isover", false);
            returnDataMap.put("data", new ArrayList<>(0));
            returnDataMap.put("errorMsg", "The number of queries is less than 5000.");
            return returnDataMap;
        }
        HRBaseServiceHelper adminOrgStructHelper = new HRBaseServiceHelper("haos_adminorgstructquery");
        QFilter versionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "!=", EventOperateEnums.CHANGE_BEFORE_STATUS_TEMP.getValue());

        String selectField = "level,haos_adminorgdetail.id,haos_adminorgdetail.number,haos_adminorgdetail.name,haos_adminorgdetail.parentorg.id,haos_adminorgdetail.establishmentdate,haos_adminorgdetail.bsed,haos_adminorgdetail.enable,haos_adminorgdetail.isvirtualorg";
        int count = 0;
        List<Map<String, Object>> list = Lists.newArrayListWithExpectedSize(limit);
        // 多取一条用于判断是否已取完
        try (DataSet dataSet = adminOrgStructHelper.queryMultiEntityDataSet(selectField,
                new QFilter[]{versionFilter,dataStatusFilter}, "level", true, start, limit + 1)) {
            // Counts every row read but maps only the first limit rows. The extra row only affects
            // isover.
            while (dataSet.hasNext()) {
                Row org = dataSet.next();
                count++;
                if (count <= limit) {
                    Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(8);
                    dataMap.put("id", org.getLong("haos_adminorgdetail.id"));
                    dataMap.put("number", org.getString("haos_adminorgdetail.number"));
                    dataMap.put("name", org.getString("haos_adminorgdetail.name"));
                    dataMap.put("parentorg", org.getLong("haos_adminorgdetail.parentorg.id"));
                    dataMap.put("establishmentdate", org.getDate("haos_adminorgdetail.establishmentdate"));
                    dataMap.put("bsed", org.getDate("haos_adminorgdetail.bsed"));
                    dataMap.put("enable", org.getString("haos_adminorgdetail.enable"));
                    // Read as a string here, while the change feed carries level as an Integer.
                    dataMap.put("level", org.getString("level"));
                    dataMap.put("isvirtualorg", org.getString("haos_adminorgdetail.isvirtualorg"));
                    list.add(dataMap);
                }
            }
        } catch (Exception e) {
            // Logs the exception and then throws it again, so the caller still sees the failure.
            // Try-with-resources closes the DataSet before the catch runs.
            LOGGER.error(e);
            throw e;
        }
        // Example: with limit 100, reading 101 rows gives isover false, and reading 100 or fewer
        // gives true.
        returnDataMap.put("isover", count <= limit);
        returnDataMap.put("data", list);

        return returnDataMap;
    }

    /**
     * One change event used by the change feed: the detail id, the time used for sorting and for
     * operatetime, and the structure level used to break ties. Both the date and the level can be
     * null.
     */
    static class Model {
        long id;

        Date date;

        Integer level;

        public Model(long id, Date date, Integer level) {
            this.id = id;
            this.date = date;
            this.level = level;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public Integer getLevel() {
            return level;
        }

        public void setLevel(Integer level) {
            this.level = level;
        }
    }

    /**
     * Returns true at the first tracked field found in the list. An empty list returns false.
     */
    private boolean isContainsChangeField(List<String> chgPageElementList) {

        for (String changeFieldList : changeFieldList) {
            if (chgPageElementList.contains(changeFieldList)) {
                return true;
            }
        }

        return false;
    }
}
