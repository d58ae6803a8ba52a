// Stand-in for the HR base platform's staff-occupancy answer: one StaffQueryOutParam per queried person.
package kd.hr.hbp.common.model.org.staff;

import java.util.LinkedHashMap;

public class StaffQueryOutParamMap extends LinkedHashMap<String, StaffQueryOutParam> {

    private static final long serialVersionUID = 1L;
}
