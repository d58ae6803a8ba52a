// Stand-in for the HR base platform's history model: a current row (id = boid) and dated version rows.
package kd.hr.hbp.business.domain.service.newhismodel;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * Every versioned object has one current row (id = boid, iscurrentversion true) holding its latest
 * version, and one row per version (iscurrentversion false) effective from bsed to bsled; the open end
 * is 2999-12-31. References to the object hold its boid.
 */
public final class HisVersionService {

    public static final Date OPEN_END = day(DynamicObject.toDate("2999-12-31"));
    /** datastatus of an effective version */
    public static final String STATUS_EFFECTIVE = "1";
    /** datastatus of a version replaced by another from the same date */
    public static final String STATUS_REPLACED = "0";

    private HisVersionService() {
    }

    /** a new object effective from bsed (its boid given or generated): its current row and its first version */
    public static DynamicObject addNew(DynamicObject data, Date bsed) {
        long boid = data.getLong("boid") != 0L ? data.getLong("boid") : EntityStore.genLongIds(1)[0];
        Date from = day(bsed);
        DynamicObject current = copy(data);
        current.set("id", boid);
        stamp(current, boid, true, from, OPEN_END);
        current.set("firstbsed", from);
        DynamicObject version = copy(current);
        version.set("id", 0L);
        version.set("iscurrentversion", false);
        EntityStore.save(current);
        EntityStore.save(version);
        return version;
    }

    /**
     * A new version from bsed, made from the version that holds bsed, with change applied: that version
     * is closed the day before; one that starts on bsed itself is replaced (its datastatus becomes "0").
     * The current row follows the open-ended version. Returns the new version, or null when no version
     * holds bsed.
     */
    public static DynamicObject newVersion(String entity, long boid, Date bsed, Consumer<DynamicObject> change) {
        Date from = day(bsed);
        DynamicObject holder = versionAt(entity, boid, from);
        if (holder == null) {
            return null;
        }
        DynamicObject version = copy(holder);
        version.set("id", 0L);
        version.set("bsed", from);
        if (!from.after(holder.getDate("bsed"))) {
            holder.set("datastatus", STATUS_REPLACED);
        }
        holder.set("bsled", addDays(from, -1));
        EntityStore.save(holder);
        change.accept(version);
        EntityStore.save(version);
        if (!version.getDate("bsled").before(OPEN_END)) {
            DynamicObject current = copy(version);
            current.set("id", boid);
            current.set("iscurrentversion", true);
            EntityStore.save(current);
        }
        return version;
    }

    /** changes every row of an object (its current row and its versions) in place, as for a pending object */
    public static void modify(String entity, long boid, Consumer<DynamicObject> change) {
        for (DynamicObject row : EntityStore.query(entity, new QFilter[]{new QFilter("boid", "=", boid)}, null)) {
            change.accept(row);
            EntityStore.save(row);
        }
    }

    /** the version of boid effective at date, or null */
    public static DynamicObject versionAt(String entity, long boid, Date date) {
        Date at = day(date);
        List<DynamicObject> rows = EntityStore.query(entity, new QFilter[]{new QFilter("boid", "=", boid),
            new QFilter("iscurrentversion", "=", "0"), new QFilter("datastatus", "=", STATUS_EFFECTIVE), new QFilter("bsed", "<=", at), new QFilter("bsled", ">=", at)}, "bsed desc");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static void stamp(DynamicObject row, long boid, boolean current, Date bsed, Date bsled) {
        row.set("boid", boid);
        row.set("iscurrentversion", current);
        row.set("bsed", bsed);
        row.set("bsled", bsled);
        row.set("datastatus", STATUS_EFFECTIVE);
    }

    /** a new object of the same entity with the same field values (entries are not copied) */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        copy.set("id", source.getPkValue());
        for (DynamicProperty property : source.getDataEntityType().getProperties().values()) {
            if (!property.isCollection() && source.getValues().containsKey(property.getName())) {
                copy.set(property.getName(), source.get(property.getName()));
            }
        }
        return copy;
    }

    public static Date day(Date date) {
        return HRDateTimeUtils.truncateDate(date == null ? new Date() : date);
    }

    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }
}
