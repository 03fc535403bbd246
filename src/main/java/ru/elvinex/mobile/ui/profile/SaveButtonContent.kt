/*
 * Fills a button row with either a 22 dp white progress spinner or a semibold save label, chosen
 * by busy.
 */
package ru.elvinex.mobile.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.SaveButtonContent(busy: MutableState<Boolean>) {
    // Reading busy.value here subscribes this composable to the state, so its content swaps when
    // saveProfileAction sets or clears the flag.
    if (busy.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        Text("Сохранить", fontWeight = FontWeight.SemiBold)
    }
}
