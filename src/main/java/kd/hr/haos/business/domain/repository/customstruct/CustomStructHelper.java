package kd.hr.haos.business.domain.repository.customstruct;

import java.util.Locale;

/**
 * 自定义架构工具
 */
public final class CustomStructHelper {

    private CustomStructHelper() {
    }

    /**
     * 编码前缀对应的自定义组织团队实体编码：haos_ + 小写前缀 + orgteam
     *
     * @param numberPrefix 组织团队分类编码前缀
     * @return 实体编码
     */
    public static String getCustomOrgTeamEntityName(String numberPrefix) {
        // A prefix of "AB" gives "haos_aborgteam". Locale.ROOT keeps the lowercasing independent
        // of the default locale.
        return "haos_" + String.valueOf(numberPrefix).toLowerCase(Locale.ROOT) + "orgteam";
    }
}
