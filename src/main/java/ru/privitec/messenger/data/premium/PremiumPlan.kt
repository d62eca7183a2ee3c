/*
 * Describes one plan parsed from the plans reply, with its amount and days.
 */
package ru.privitec.messenger.data.premium

data class PremiumPlan(val id:String, val title:String, val amount:Int, val days:Int)
