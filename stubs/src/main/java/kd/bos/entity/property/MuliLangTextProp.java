// Stand-in for the platform's multi-language text property.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp(String name, String column, int maxLength) {
        super(name, "mltext", column, null, maxLength);
    }
}
