/*
 * Checks names for forbidden separator characters with one precompiled pattern.
 */
package kd.hr.haos.business.util;

import java.util.regex.Pattern;

/**
 * 名称格式校验
 */
public class PatternUtil {

    private static final Pattern INVALID_NAME = Pattern.compile("[!！_\\\\]");

    private PatternUtil() {
    }

    /**
     * @return 名称含分隔符 ! ！ _ \ 时为 true（不合法）
     */
    public static boolean valideName(String name) {
        // True means the name is invalid: find() needs just one hit, so "a_b" gives true, and null
        // gives false.
        return name != null && INVALID_NAME.matcher(name).find();
    }
}
