package com.example

// Maps an item index to the key of the item at that index
class ItemsKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int) = key.invoke(items[index])
}
