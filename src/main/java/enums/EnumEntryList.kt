package enums

/**
 * The constants of an enum class in declaration order, as a read-only list.
 */
class EnumEntryList<E : Enum<E>> internal constructor(private val entries: Array<E>) :
    AbstractList<E>(), java.io.Serializable {
    override val size: Int get() = entries.size

    override fun get(index: Int): E = entries[index]
}
