// Stand-in for the platform's property collection: an entity's fields by name, iterable in metadata order.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IComplexProperty;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends LinkedHashMap<String, DynamicProperty> implements Iterable<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    @Override
    public Iterator<IDataEntityProperty> iterator() {
        return new ArrayList<IDataEntityProperty>(values()).iterator();
    }

    /** the reference fields */
    public List<IComplexProperty> getComplexProperties(boolean onlyDbProperty) {
        return values().stream().filter(p -> p instanceof IComplexProperty).map(p -> (IComplexProperty) p).collect(Collectors.toList());
    }
}
