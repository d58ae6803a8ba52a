// Stand-in for the platform's enabled-language record.
package kd.bos.inte.api;

public class EnabledLang {

    private final String number;

    public EnabledLang(String number) {
        this.number = number;
    }

    /** the language number, e.g. zh_CN */
    public String getNumber() {
        return number;
    }
}
