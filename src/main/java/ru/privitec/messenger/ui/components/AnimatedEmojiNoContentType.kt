package ru.privitec.messenger.ui.components

import kotlin.jvm.internal.Lambda

object NullItemLambda33 : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * Returns null for every argument, so it never inspects its input.
     */
    override fun invoke(value: Any?): Nothing? = null
}
