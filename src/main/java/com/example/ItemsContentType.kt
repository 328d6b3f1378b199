package com.example

// Maps an item index to the content type of the item at that index
class ItemsContentType(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * The result may be null; an out-of-range index throws, as in ItemsKey.
     */
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
