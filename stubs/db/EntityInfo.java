// Stand-in for the store's entity descriptor: names an entity class and lists its properties.
package db;

import com.mibeto.sms.models.TypeTag;

public interface EntityInfo {
    String getEntityName();

    TypeTag getTypeTag();

    Property[] getAllProperties();

    Class getEntityClass();
}
