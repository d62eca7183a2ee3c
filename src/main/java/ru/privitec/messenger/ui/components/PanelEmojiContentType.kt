package ru.privitec.messenger.ui.components

import kotlin.jvm.internal.Lambda

class ItemContentTypeLambda25(
    private val contentTypeValue: (Any?) -> Any?,
    private val itemList: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Content type may be null; out-of-range indexes throw like the key lookup.
     */
    override fun invoke(index: Int): Any? = contentTypeValue(itemList[index])
}
