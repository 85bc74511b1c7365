/*
 * Declares what a stored entity exposes: its name, class, schema, id accessor and property array;
 * every instance is Serializable.
 */
package objectbox;

import entityinfo.EntitySchema;
import entityinfo.IdAccessor;

import io.objectbox.e_2;

import java.io.Serializable;

public interface Entity extends Serializable {
    String getEntityName();
    Class getEntityClass();
    EntitySchema getSchema();
    IdAccessor getIdProperty();
    e_2[] getProperties();
}
