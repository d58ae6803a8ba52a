/*
 * Wraps one page of FullCompanyInfoResultModel rows; the constructor passes page number and page
 * size straight to PageApiModel.
 */
package kd.hr.haos.mservice.webapi.api.model.adminorg;

import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.hr.haos.mservice.webapi.api.model.PageApiModel;

public class FullCompanyInfoPageModel extends PageApiModel {
    private static final long serialVersionUID = -2297360261360730663L;

    /**
     * Null until setRows is called, because the constructor leaves it unset.
     */
    @ApiParam("行")
    private List<FullCompanyInfoResultModel> rows;

    public FullCompanyInfoPageModel(int pageNo, int pageSize) {
        super(pageNo, pageSize);
    }


    public List<FullCompanyInfoResultModel> getRows() {
        return rows;
    }

    public void setRows(List<FullCompanyInfoResultModel> rows) {
        this.rows = rows;
    }


}
