/*
 * Provides the three menu dialogs: the blocked-players list, the contact form and a generic
 * one-message form. Each keeps its form and progress state in remember, so closing a dialog
 * discards it. The network work is handed to a suspend function launched on the dialog's own
 * coroutine scope, which is passed the MutableState holders. Buttons are disabled while the
 * submitting flag is set. Once the submitted flag is set, the forms swap their fields for a
 * thank-you text with a single Close button.
 */
package com.quaridex.demo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.quaridex.sdk.QuariDex
import com.quaridex.sdk.model.QuariDexBlockedPlayer
import com.quaridex.sdk.model.QuariDexProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** The players the user has blocked, each with Unblock. */
@Composable
internal fun BlockedPlayersDialog(onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val blocked = remember { mutableStateOf<List<QuariDexBlockedPlayer>>(emptyList()) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Holds the id of the player being unblocked; while set, every Unblock button is disabled, so
    // only one unblock runs at a time.
    val unblockingPlayerId = remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Loads once when the dialog appears. On failure the list stays empty and an error shows;
    // finally clears the spinner either way.
    LaunchedEffect(Unit) {
        try {
            blocked.value = QuariDex.blockedPlayers()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that closing the dialog mid-load ends the effect instead
            // of showing the error.
            throw e
        } catch (e: Exception) {
            errorMessage.value = "Couldn't load your blocked players."
        } finally {
            loading = false
        }
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Blocked players") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (loading) CircularProgressIndicator()
                else if (blocked.value.isEmpty()) Text("You haven't blocked anyone.")
                // While loading, the list is still empty, so this loop draws nothing.
                for (entry in blocked.value) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(entry.displayName ?: entry.playerId)
                            // blockedAt is shown in its string form.
                            Text("Blocked ${entry.blockedAt}", style = MaterialTheme.typography.bodySmall)
                        }
                        // Only the row whose id matches shows "Unblocking…"; unblockBlockedPlayer
                        // is given all three holders.
                        TextButton(enabled = unblockingPlayerId.value == null, onClick = {
                            unblockingPlayerId.value = entry.playerId
                            scope.launch { unblockBlockedPlayer(entry, blocked, errorMessage, unblockingPlayerId) }
                        }) { Text(if (unblockingPlayerId.value == entry.playerId) "Unblocking…" else "Unblock") }
                    }
                }
                // Errors from loading and from unblocking share this line.
                errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
    )
}

/** Contact us to request a game: name, email and message are needed; company and phone are optional. */
@Composable
internal fun ContactDialog(onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var company by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // These three holders are handed to submitContact.
    val contactSubmitted = remember { mutableStateOf(false) }
    val contactError = remember { mutableStateOf<String?>(null) }
    val contactSubmitting = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Contact us") },
        text = {
            if (contactSubmitted.value) {
                Text("Thanks! We'll get back to you soon.")
            } else {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true)
                    OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("Email") }, singleLine = true)
                    OutlinedTextField(value = company, onValueChange = { company = it }, label = { Text("Company (optional)") }, singleLine = true)
                    OutlinedTextField(value = phone, onValueChange = { phone = it }, label = { Text("Phone (optional)") }, singleLine = true)
                    OutlinedTextField(value = message, onValueChange = { message = it }, label = { Text("Which game would you like?") })
                    contactError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        },
        confirmButton = {
            if (contactSubmitted.value) {
                TextButton(onClick = onClose) { Text("Close") }
            } else {
                // Name, email and message must hold non-whitespace text; company and phone may
                // stay empty.
                Button(
                    enabled = !contactSubmitting.value && name.isNotBlank() && email.isNotBlank() && message.isNotBlank(),
                    onClick = {
                        contactSubmitting.value = true
                        contactError.value = null
                        scope.launch { submitContact(name, email, company, phone, message, contactSubmitted, contactError, contactSubmitting) }
                    },
                ) { Text("Send") }
            }
        },
        dismissButton = { if (!contactSubmitted.value) TextButton(onClick = onClose) { Text("Cancel") } },
    )
}

/** A one-message form (report a problem, share an idea) sent by [send]. */
@Composable
internal fun MessageDialog(
    title: String,
    label: String,
    editProfile: MutableState<QuariDexProfile?>,
    send: suspend (String, MutableState<QuariDexProfile?>, MutableState<Boolean>, MutableState<String?>, MutableState<Boolean>) -> Unit,
    onClose: () -> Unit,
) {
    // send receives, in order, the message, the editProfile holder passed through untouched, then
    // the submitted, error and submitting holders.
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf("") }
    val submitted = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val submitting = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title) },
        text = {
            if (submitted.value) {
                Text("Thanks! We've received your message.")
            } else {
                Column {
                    OutlinedTextField(value = message, onValueChange = { message = it }, label = { Text(label) })
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        },
        confirmButton = {
            if (submitted.value) {
                TextButton(onClick = onClose) { Text("Close") }
            } else {
                // Same guard as the contact form: no double send and no blank message.
                Button(enabled = !submitting.value && message.isNotBlank(), onClick = {
                    submitting.value = true
                    error.value = null
                    scope.launch { send(message, editProfile, submitted, error, submitting) }
                }) { Text("Send") }
            }
        },
        dismissButton = { if (!submitted.value) TextButton(onClick = onClose) { Text("Cancel") } },
    )
}
