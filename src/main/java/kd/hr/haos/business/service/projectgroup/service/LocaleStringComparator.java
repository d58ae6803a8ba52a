/*
 * Decides whether a multilingual text is empty in business terms by checking it under each
 * language enabled in the system. The language list is fetched from the internationalisation
 * service once per instance and then reused.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;

/**
 * 多语言文本按系统启用语言比较
 */
public class LocaleStringComparator {

    private List<EnabledLang> enabledLangList;

    /**
     * @return 系统启用的语言
     */
    public List<EnabledLang> getEnabledLangList() {
        // Loaded on the first call and cached in the field, so later calls on the same instance
        // skip the service.
        if (enabledLangList == null) {
            enabledLangList = ((IInteService) ServiceFactory.getService("IInteService")).getEnabledLang();
        }
        return enabledLangList;
    }

    /**
     * @return 为空或所有启用语言下均无内容时为 true
     */
    public boolean isBizEmpty(ILocaleString localeString) {
        // A text filled in only for a language that is not enabled still counts as empty, because
        // only enabled language numbers are checked.
        return localeString == null || getEnabledLangList().stream()
            .allMatch(lang -> StringUtils.isBlank(localeString.get(lang.getNumber())));
    }
}
