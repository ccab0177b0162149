// Stand-in for the store's property descriptor: a property id and, except for the id property, its field name.
package db;

public class Property {
    public final int id;
    /** The entity field holding this property; null for the id property. */
    public final String name;

    public Property(int id) {
        this(null, id, null);
    }

    public Property(String name, int id, String dbName) {
        this.id = id;
        this.name = name;
    }
}
