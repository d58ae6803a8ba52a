// Stand-in for the platform's entity property interface: a field's name and caption.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    kd.bos.dataentity.entity.LocaleString getDisplayName();
}
