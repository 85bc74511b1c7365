package entityinfo

/**
 * What objectbox.Entity.getIdProperty returns for an entity class. Nothing calls into it yet.
 */
interface IdAccessor
