/*
 * Private data class with four rectangle edges and a source aspect.
 */
package ru.privitec.messenger.ui.screens

private data class TrackedFace(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val sourceAspect: Float
)
