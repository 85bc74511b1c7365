package enums

object EnumEntryLists {
    /** The list of [entries], an enum's values(); later changes to the array don't reach it. */
    @JvmStatic
    fun <E : Enum<E>> of(entries: Array<E>): EnumEntryList<E> = EnumEntryList(entries.copyOf())
}
