/*
 * Shows a dialog for choosing the chat that selected messages are forwarded to, either from a
 * searchable list or by typing a nickname. Typing filters the list and drops any selection, and
 * tapping a row selects that chat's id. Confirm forwards to the selected id; with no selection it
 * passes the typed text to onCreateByNickname, whose success callback forwards to the returned
 * chat. The caller owns busy and the chat list, while the dialog keeps only the query, selection
 * and hint in remembered state. While busy, every control is disabled and a spinner shows.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.elvinex.mobile.data.ChatItem
import ru.elvinex.mobile.ui.theme.absolutCard
import ru.elvinex.mobile.ui.theme.absolutMuted
import ru.elvinex.mobile.ui.theme.absolutTitle

@Composable
fun ForwardMessagesDialog(
    chats: List<ChatItem>,
    sourceChatId: String,
    selectedCount: Int,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (targetChatId: String) -> Unit,
    onCreateByNickname: (nickname: String, onSuccess: (ChatItem) -> Unit) -> Unit,
) {
    // Raw text as typed. The filter and the confirm check normalise it separately, so the field
    // still shows spaces and the leading @.
    var query by remember { mutableStateOf("") }
    // Computed once on first composition from the unsorted list, skipping the source chat; typing
    // clears it. An empty string means nothing is selected, which sends confirm down the nickname
    // path.
    var selectedId by remember { mutableStateOf(chats.firstOrNull { it.id != sourceChatId }?.id ?: "") }
    // Only the confirm branch with no selection and a blank query sets this. Nothing here resets
    // it, so it stays visible after later typing.
    var hint by remember { mutableStateOf<String?>(null) }
    // Rebuilt when chats, query or sourceChatId change. The needle is trimmed, loses one leading @
    // and is lowercased, so "  @Ivan " becomes "ivan". It then matches title, peerEmail or
    // nickname case-insensitively. A blank needle keeps every chat except the source chat, and the
    // results list the most recent updatedAt first.
    val filtered = remember(chats, query, sourceChatId) {
        val queryNeedle = query.trim().removePrefix("@").lowercase()
        chats
            .filter { it.id != sourceChatId }
            .filter { chat ->
                queryNeedle.isBlank() || chat.title.lowercase().contains(queryNeedle) ||
                    chat.peerEmail.lowercase().contains(queryNeedle) || chat.nickname.lowercase().contains(queryNeedle)
            }
            .sortedByDescending { it.updatedAt }
    }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            Button(
                onClick = {
                    if (!busy) {
                        // A chat picked after typing wins over the typed text. The nickname path
                        // runs only when nothing is selected, and on success it forwards to the
                        // returned chat's id.
                        when {
                            selectedId.isNotBlank() -> onConfirm(selectedId)
                            // The check strips the @, so a query of just "@" counts as blank and
                            // falls through to the hint. The callback still gets the @, so " @ivan
                            // " is passed as "@ivan".
                            query.trim().removePrefix("@").isNotBlank() ->
                                onCreateByNickname(query.trim()) { chat -> onConfirm(chat.id) }
                            else -> hint = "Выберите чат или введите @ник"
                        }
                    }
                },
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = absolutTitle),
            ) { Text("Переслать") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("Отмена") }
        },
        title = { Text("Переслать ($selectedCount)", color = absolutTitle, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it; selectedId = "" },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    singleLine = true,
                    placeholder = { Text("@ник или поиск") },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = absolutTitle,
                        unfocusedTextColor = absolutTitle,
                        focusedBorderColor = absolutTitle.copy(alpha = 0.35f),
                        unfocusedBorderColor = absolutTitle.copy(alpha = 0.12f),
                    ),
                )
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 260.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Keyed by chat id so row identity follows the chat when sorting or filtering
                    // reorders the list. LazyColumn rejects duplicate keys, so ids must be unique
                    // within filtered.
                    items(filtered, key = { it.id }) { chat ->
                        val active = selectedId == chat.id
                        // Tapping only selects and never toggles, so tapping the active row keeps
                        // it selected.
                        TextButton(
                            onClick = { selectedId = chat.id },
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween,
                            ) {
                                // Weight gives the text column the width left after the marker,
                                // keeping the marker at the right edge.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        chat.title,
                                        color = absolutTitle,
                                        fontWeight = FontWeight.SemiBold,
                                        maxLines = 1,
                                    )
                                    Text(chat.nickname, color = absolutMuted, fontSize = 11.sp, maxLines = 1)
                                }
                                // At most one row shows the marker, because selectedId is a single
                                // id. With an empty selection, no row shows it.
                                if (active) {
                                    Text("●", color = absolutTitle, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
                // isNullOrBlank excludes null, so the non-null assertion on the next line cannot
                // fail.
                if (!hint.isNullOrBlank()) {
                    Text(hint!!, color = absolutMuted, fontSize = 12.sp)
                }
                if (busy) {
                    // Centred within the Column. It appears below the list and hint for as long as
                    // the caller reports busy.
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = absolutTitle,
                    )
                }
            }
        },
        containerColor = absolutCard,
    )
}
