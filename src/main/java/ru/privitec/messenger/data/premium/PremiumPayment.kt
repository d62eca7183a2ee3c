/*
 * Holds a created payment's id and its confirmation URL.
 */
package ru.privitec.messenger.data.premium

data class PremiumPayment(val id:String, val url:String)
