package entityinfo

/**
 * What objectbox.Entity.getSchema returns for an entity class. Nothing calls into it yet.
 */
interface EntitySchema
