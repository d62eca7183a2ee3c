/*
 * Immutable record of four strings, compared by value as a data class.
 */
package ru.privitec.messenger.ui.screens

data class WardrobeItem(
    val id: String,
    val name: String,
    val icon: String,
    val category: String
)
