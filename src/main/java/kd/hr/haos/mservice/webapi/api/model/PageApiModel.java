/*
 * An open-API result model that adds a page number and a page size, both fixed when it is
 * constructed, to CustomApiBaseModel.
 */
package kd.hr.haos.mservice.webapi.api.model;

import kd.bos.openapi.common.custom.model.CustomApiBaseModel;

/**
 * 分页返回模型：页码与每页条数
 */
public class PageApiModel extends CustomApiBaseModel {

    private static final long serialVersionUID = 1L;

    private int pageNo;

    private int pageSize;

    public PageApiModel(int pageNo, int pageSize) {
        this.pageNo = pageNo;
        this.pageSize = pageSize;
    }
}
