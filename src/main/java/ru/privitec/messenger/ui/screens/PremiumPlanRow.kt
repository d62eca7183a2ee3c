/*
 * Draws one premium plan as a full-width row: a radio indicator, the plan title and duration
 * stacked in a weighted column, and the price at the end. The row reads the selected plan id from
 * selectedState but never writes it.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privitec.messenger.data.premium.PremiumPlan

internal class PremiumPlanRow(
    private val option: PremiumPlan,
    private val selectedState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Row(modifier = Modifier.fillMaxWidth().padding(18.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // onClick is null, so the radio button handles no taps itself; it shows as checked
            // when the id read from selectedState equals this plan's id.
            RadioButton(selected = selectedPlanId(selectedState) == option.id, onClick = null, colors = RadioButtonDefaults.colors(selectedColor = DiamondBlue))
            // Weight 1 gives the text column all the width left after the radio button and price,
            // which pushes the price to the row's end.
            Column(modifier = Modifier.weight(1f).padding(start = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(option.title, color = Color.White, fontWeight = FontWeight.Bold)
                // A plan with 30 days shows "30 дней Premium"; only the plan whose id is "test2"
                // gets the test-tariff suffix appended.
                Text(
                    "${option.days} дней Premium" + if (option.id == "test2") " · тестовый тариф" else "",
                    color = Color(0xFF9BA8BC),
                    fontSize = 12.sp,
                )
            }
            Text("${option.amount} ₽", color = DiamondBlue, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}
