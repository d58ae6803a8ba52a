// Stand-in for the HR base platform's effective-date service: the open end date of versions.
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.Date;

import kd.hr.hbp.business.domain.service.newhismodel.HisVersionService;

public class HisEffDateCommonService {

    private static final HisEffDateCommonService INSTANCE = new HisEffDateCommonService();

    public static HisEffDateCommonService getInstance() {
        return INSTANCE;
    }

    /** 2999-12-31, the open end of a version */
    public Date getDate2999(Object context) {
        return new Date(HisVersionService.OPEN_END.getTime());
    }
}
