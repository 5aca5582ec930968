/*
 * Stand-in for the platform's property metadata: a name and its position.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    int getOrdinal();
}
