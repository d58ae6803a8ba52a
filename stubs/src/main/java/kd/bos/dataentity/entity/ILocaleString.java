// Stand-in for the platform's multi-language text interface: a value per language number.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String get(Object lang);
}
