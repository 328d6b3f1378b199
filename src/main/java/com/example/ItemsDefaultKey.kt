package com.example

// Default item key: no key for any item
object ItemsDefaultKey : Function1<Any, Nothing?> {
    /**
     * Every item maps to null, so no item gets its own key.
     */
    override fun invoke(it: Any) = null
}
