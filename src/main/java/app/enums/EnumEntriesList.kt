/*
 * Exposes an enum's values array as a read-only EnumEntries list whose lookups use each constant's
 * ordinal instead of scanning, and which serializes through a proxy holding that array.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "SEALED_INHERITOR_IN_DIFFERENT_MODULE", "SEALED_INHERITOR_IN_DIFFERENT_PACKAGE")

package app.enums

import java.io.Serializable

import kotlin.collections.AbstractList
import kotlin.collections.getOrNull
import kotlin.enums.EnumEntries
import kotlin.enums.EnumEntriesSerializationProxy

/** Provides a list implementation for `EnumEntries`. */
internal class EnumEntriesList<E : Enum<E>>(private val entries: Array<E>) : AbstractList<E>(), EnumEntries<E>, Serializable {
    override val size: Int get() = entries.size

    /**
     * One identity check at the ordinal replaces a search; an ordinal past the array end gives
     * null, so false.
     */
    override fun contains(element: E) = entries.getOrNull(element.ordinal) === element

    override fun get(index: Int): E {
        AbstractList.checkElementIndex(index, entries.size)
        return entries[index]
    }

    override fun indexOf(element: E): Int = (element as? Enum<*>)?.let { it.ordinal.takeIf { index -> entries.getOrNull(index) === it } } ?: -1

    override fun lastIndexOf(element: E): Int = indexOf(element)

    private fun writeReplace(): Any = EnumEntriesSerializationProxy(entries)
}
