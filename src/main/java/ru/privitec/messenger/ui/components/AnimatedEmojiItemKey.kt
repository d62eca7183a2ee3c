package ru.privitec.messenger.ui.components

import kotlin.jvm.internal.Lambda

class ItemKeyLambda33(
    private val keyValue: (Any?) -> Any,
    private val itemList: List<Any?>,
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * Index must lie within itemList, or IndexOutOfBoundsException propagates to the caller.
     */
    override fun invoke(index: Int): Any = keyValue(itemList[index])
}
