// Stand-in for the HR base platform's history-model field constants.
package kd.hr.hbp.common.constants.newhismodel;

import kd.bos.orm.query.QFilter;

public interface HisFieldNameConstants {

    /** versions in effect or expired, not replaced */
    QFilter Q_FILTER_HIS_DATA_STATUS = new QFilter("datastatus", "=", "1");
}
