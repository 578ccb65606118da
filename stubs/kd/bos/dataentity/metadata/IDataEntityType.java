// Stand-in for the platform's entity metadata (kd.bos): name, table alias, database route, properties.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    String getAlias();

    String getDBRouteKey();

    DataEntityPropertyCollection getProperties();
}
