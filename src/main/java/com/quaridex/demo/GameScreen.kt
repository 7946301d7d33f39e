/*
 * Shows a running game: a header with Back and the title, an info strip with the room code, the
 * current opponent and the latest event lines, and QuariDexScreen filling the rest of the height.
 * Every event from QuariDexScreen goes through one onEvent handler that appends log lines, leaves
 * on Quit or a fatal error, reloads on Restart and records the opponent. The opponent sheet guards
 * block and report with a single submitting flag, so only one request runs at a time. JoinDialog,
 * also here, offers the three ways into a realtime match and keeps its inputs per target.
 */
package com.quaridex.demo

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.quaridex.sdk.QuariDexScreen
import com.quaridex.sdk.model.QuariDexEvent
import com.quaridex.sdk.model.QuariDexReportReason
import kotlinx.coroutines.launch

/** A game in QuariDexScreen, with its room code, its events and the opponent's actions. */
@Composable
internal fun GameScreen(session: GameSession, onLeave: () -> Unit) {
    val context = LocalContext.current
    // Restart increments this counter, which changes the key wrapping QuariDexScreen, so the game
    // is torn down and composed afresh with the same session.
    var reloads by remember { mutableIntStateOf(0) }
    // A snapshot list, so each append recomposes the strip; it keeps every line, though only the
    // last three are drawn.
    val eventLines = remember { mutableStateListOf<String>() }
    // Each OpponentInfo event replaces the previous one.
    val currentOpponent = remember { mutableStateOf<QuariDexEvent.OpponentInfo?>(null) }
    val showOpponentActions = remember { mutableStateOf(false) }
    // System back leaves the game just as the Back button does.
    BackHandler(onBack = onLeave)

    val onEvent: (QuariDexEvent) -> Unit = { event ->
        when (event) {
            is QuariDexEvent.Score -> eventLines += "Score: ${event.value}"
            is QuariDexEvent.Achievement -> eventLines += "Achievement: ${event.id}"
            is QuariDexEvent.GameOver -> eventLines += "Game over: final score ${event.finalScore}, ${if (event.won) "won" else "lost"}"
            is QuariDexEvent.ReplayResult -> eventLines += "Replay: server score ${event.serverScore}, ${if (event.valid) "valid" else "not valid"}"
            is QuariDexEvent.Error -> if (event.fatal) {
                // A fatal error toasts and leaves without adding a log line.
                toast(context, "The game stopped: ${event.message}")
                onLeave()
            } else {
                eventLines += "Error: ${event.message}"
            }
            // Quit leaves straight away.
            QuariDexEvent.Quit -> onLeave()
            // The counter increment takes effect through the key below.
            QuariDexEvent.Restart -> reloads++
            is QuariDexEvent.OpponentInfo -> currentOpponent.value = event
        }
    }

    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onLeave) { Text("Back") }
            Text(session.title, style = MaterialTheme.typography.titleMedium)
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            session.roomCode?.let { Text("Room code: $it (share it so a friend can join)") }
            currentOpponent.value?.let { opponent ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Falls back to the player id when the opponent has no display name.
                    Text("Opponent: ${opponent.displayName ?: opponent.playerId}", modifier = Modifier.weight(1f))
                    TextButton(onClick = { showOpponentActions.value = true }) { Text("Player options") }
                }
            }
            // takeLast(3) shows the newest lines; with five lines, lines three to five appear.
            for (line in eventLines.takeLast(3)) Text(line, style = MaterialTheme.typography.bodySmall)
        }
        // weight(1f) gives the game all the height left below the strip.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            key(reloads) {
                // matchId is null for single-player sessions.
                QuariDexScreen(game = session.game, configJson = session.configJson, onEvent = onEvent, matchId = session.matchId)
            }
        }
    }
    val opponent = currentOpponent.value
    // Needs both the open flag and a known opponent.
    if (showOpponentActions.value && opponent != null) OpponentActionsSheet(opponent, showOpponentActions)
}

/** Block or report the opponent; one action at a time. */
@Composable
private fun OpponentActionsSheet(opponent: QuariDexEvent.OpponentInfo, showOpponentActions: MutableState<Boolean>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The sheet's state is remembered inside it, so closing and reopening the sheet starts with no
    // reason, no details and no submission.
    val opponentActionSubmitting = remember { mutableStateOf(false) }
    val pendingReportReason = remember { mutableStateOf<QuariDexReportReason?>(null) }
    var details by remember { mutableStateOf("") }
    // Read once per composition; the dismiss lambdas use this snapshot.
    val submitting = opponentActionSubmitting.value
    AlertDialog(
        onDismissRequest = { if (!submitting) showOpponentActions.value = false },
        title = { Text(opponent.displayName ?: opponent.playerId) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The flag is raised before launch, so every button is disabled before the
                // coroutine starts; blockOpponent receives the holders.
                Button(enabled = !submitting, onClick = {
                    opponentActionSubmitting.value = true
                    scope.launch { blockOpponent(opponent, context, opponentActionSubmitting, showOpponentActions, pendingReportReason) }
                }) { Text("Block") }
                Text("Report for")
                // One chip per enum entry; the label lowercases the name, swaps underscores for
                // spaces and capitalises the first letter, so a name like OFF_TOPIC would read
                // "Off topic".
                for (reason in QuariDexReportReason.entries) {
                    FilterChip(
                        selected = pendingReportReason.value == reason,
                        onClick = { pendingReportReason.value = reason },
                        label = { Text(reason.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }) },
                    )
                }
                OutlinedTextField(value = details, onValueChange = { details = it }, label = { Text("Details") })
            }
        },
        confirmButton = {
            val reason = pendingReportReason.value
            TextButton(enabled = !submitting && reason != null, onClick = {
                opponentActionSubmitting.value = true
                scope.launch {
                    // reason is the value captured in this composition, and the button is enabled
                    // only when it is non-null, which the !! relies on.
                    reportOpponent(opponent, reason!!, details, context, opponentActionSubmitting, showOpponentActions, pendingReportReason)
                }
            }) { Text("Report") }
        },
        dismissButton = { TextButton(enabled = !submitting, onClick = { showOpponentActions.value = false }) { Text("Cancel") } },
    )
}

/** How to join a realtime game's match: find one for a player count, create a private room, or join a room by its code. */
@Composable
internal fun JoinDialog(
    target: JoinTarget,
    joining: Boolean,
    joinError: String?,
    onJoin: (playerCount: Int?, createRoom: Boolean, roomCode: String?) -> Unit,
    onCancel: () -> Unit,
) {
    // remember(target) resets the chosen count and the code when a different target arrives; the
    // default is the first option, or null when there are none.
    var playerCount by remember(target) { mutableStateOf(target.playerCountOptions?.firstOrNull()) }
    var code by remember(target) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Play ${target.title}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                target.playerCountOptions?.let { options ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (n in options) FilterChip(selected = n == playerCount, onClick = { playerCount = n }, label = { Text("$n players") })
                    }
                }
                // Matchmaking and room creation both send the chosen count and differ only in the
                // createRoom flag.
                Button(enabled = !joining, onClick = { onJoin(playerCount, false, null) }) { Text("Find a match") }
                Button(enabled = !joining, onClick = { onJoin(playerCount, true, null) }) { Text("Create a private room") }
                // Codes are uppercased as typed.
                OutlinedTextField(value = code, onValueChange = { code = it.uppercase() }, label = { Text("Room code") }, singleLine = true)
                // Joining by code trims it and sends no player count.
                Button(enabled = !joining && code.isNotBlank(), onClick = { onJoin(null, false, code.trim()) }) { Text("Join with code") }
                if (joining) CircularProgressIndicator()
                // The error stays visible until the next join attempt clears it.
                joinError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
    )
}
