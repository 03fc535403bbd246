/*
 * Renders the signed-in home screen as one stateless composable over a vertical gradient backdrop.
 * It shows the app title, a greeting card for the given UserSession and two full-width buttons.
 * The screen holds no state and performs no navigation itself. Its two actions are handed back to
 * the caller through the onOpenLegacyWeb and onLogout callbacks.
 */
package ru.elvinex.mobile.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.ui.theme.absolutBgBottom
import ru.elvinex.mobile.ui.theme.absolutBgMid
import ru.elvinex.mobile.ui.theme.absolutBgTop
import ru.elvinex.mobile.ui.theme.absolutCard
import ru.elvinex.mobile.ui.theme.absolutMuted
import ru.elvinex.mobile.ui.theme.absolutTitle

/**
 * The modifier argument is applied only to the outer Box; inner layouts build fresh Modifier
 * chains. The function reads user but never changes it.
 */
@Composable
fun HomeShellScreen(
    user: UserSession,
    onOpenLegacyWeb: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The gradient runs from top to bottom, passing through the three theme colors in list order.
    val bg = Brush.verticalGradient(listOf(absolutBgTop, absolutBgMid, absolutBgBottom))
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(bg)
    ) {
        // The column fills the whole Box and centers its children on both axes. The 24dp padding
        // keeps the card away from the screen edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("ABSOLUT", color = absolutTitle, fontSize = 26.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
            Spacer(Modifier.height(8.dp))
            Text("Нативное приложение · этап 1", color = absolutMuted, fontSize = 14.sp)
            Spacer(Modifier.height(24.dp))
            // The background is set before the padding, so the rounded card color also covers the
            // 20dp padded area. spacedBy adds a 10dp gap between children, on top of any Spacer
            // heights.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(absolutCard, RoundedCornerShape(16.dp))
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The first non-blank value wins, in the order nickname, name, email;
                // whitespace-only strings count as blank. For example, nickname "" and name "Ivan"
                // give "@Ivan". If all three are blank, only "@" is shown.
                val label = user.nickname.ifBlank { user.name }.ifBlank { user.email }
                Text("Здравствуйте,", color = absolutMuted, fontSize = 14.sp)
                Text("@$label", color = absolutTitle, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // The email line is always shown, so when the email is used as the label it
                // appears twice.
                Text(user.email, color = absolutMuted, fontSize = 13.sp)
                Spacer(Modifier.height(6.dp))
                Text(
                    "Сейчас готовы вход и каркас. Чаты, каналы и звонки появятся в следующих этапах. Пока можно открыть полную веб‑версию внутри приложения.",
                    color = absolutMuted,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp
                )
                Spacer(Modifier.height(8.dp))
                // The click forwards straight to the caller's callback with no arguments.
                Button(
                    onClick = onOpenLegacyWeb,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = absolutTitle, contentColor = Color.White),
                    shape = RoundedCornerShape(12.dp)
                ) { Text("ОТКРЫТЬ ВЕБ‑ВЕРСИЮ") }
                // Logging out only calls onLogout; the screen does not touch the session itself.
                OutlinedButton(
                    onClick = onLogout,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = absolutTitle)
                ) { Text("ВЫЙТИ") }
            }
        }
    }
}
