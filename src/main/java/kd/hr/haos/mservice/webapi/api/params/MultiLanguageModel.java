/*
 * A serializable parameter type that declares no fields of its own.
 */
package kd.hr.haos.mservice.webapi.api.params;

import java.io.Serializable;

/**
 * 多语言文本入参模型
 */
public class MultiLanguageModel implements Serializable {

    private static final long serialVersionUID = 1L;
}
