// Stand-in for the platform's complex (reference) property.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IMetadata {
}
