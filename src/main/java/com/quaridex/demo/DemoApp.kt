/*
 * Hosts the whole demo as one composable that owns the app-level state and picks what fills the
 * screen: a running game when a session exists, otherwise onboarding on first launch, otherwise
 * the header menu and catalog with the first-run profile prompt. Dialogs for joining a match, a
 * room invite, profile loading and editing, the menu panels and a required update are drawn after
 * that choice, so they layer over whichever screen is showing. Play starts in play():
 * single-player games get a GameSession at once, and realtime ones go through JoinDialog and
 * join(), whose coroutine turns a MatchJoinResult into the session. Two first-run flags persist in
 * SharedPreferences.
 */
package com.quaridex.demo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.quaridex.sdk.QuariDex
import com.quaridex.sdk.QuariDexClient
import com.quaridex.sdk.model.GameCatalogEntry
import com.quaridex.sdk.model.MatchJoinResult
import com.quaridex.sdk.model.QuariDexGame
import com.quaridex.sdk.model.QuariDexProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** A game on screen: what QuariDexScreen is given, and the room code to share. */
internal data class GameSession(
    val game: QuariDexGame,
    val title: String,
    val configJson: String,
    val matchId: String? = null,
    val roomCode: String? = null,
)

/** A realtime game waiting for the player's choice of how to join a match. */
internal data class JoinTarget(val game: QuariDexGame, val title: String, val playerCountOptions: List<Int>?)

/**
 * Which menu dialog is open; a null panel means none.
 */
private enum class MenuPanel { Blocked, Contact, Report, Idea }

/**
 * Shared by the catalog and game screens for short notices.
 */
internal fun toast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

/** The config JSON QuariDexScreen hands to the page: the slug, and the joined match when there is one. */
private fun configJson(game: QuariDexGame, match: MatchJoinResult?): String = JSONObject().apply {
    put("slug", game.slug)
    if (match != null) {
        put("matchId", match.matchId)
        put("seat", match.seat)
        put("requiredPlayers", match.requiredPlayers)
        // org.json drops a key put with a Kotlin null, so JSONObject.NULL keeps roomCode present
        // as JSON null. A match without a room gives
        // {"slug":…,"matchId":…,"seat":…,"requiredPlayers":…,"roomCode":null}.
        put("roomCode", match.roomCode ?: JSONObject.NULL)
    }
}.toString()

/**
 * The demo app: onboarding and the first profile prompt, the catalog, the games, and the menu's
 * profile, blocked players, contact, report and idea screens.
 */
@Composable
fun DemoApp(debugSlug: String?, pendingRoomInvite: RoomInviteLink?, onDismissInvite: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the preferences are fetched once, not on every recomposition.
    val prefs = remember { context.getSharedPreferences("quaridex_demo_prefs", Context.MODE_PRIVATE) }
    val favoritesStore = remember { FavoritesStore(context) }

    // The flag is read once; afterwards only the onboarding callback changes it.
    var showOnboarding by remember { mutableStateOf(!prefs.getBoolean("has_seen_onboarding", false)) }
    // Kept as a MutableState object rather than a delegate because ProfileSetupDialog is given the
    // holder itself and closes the prompt through it.
    val showProfileSetup = remember { mutableStateOf(!prefs.getBoolean("has_set_profile", false)) }
    var update by remember { mutableStateOf<AppVersionChecker.Result?>(null) }

    var catalogState by remember { mutableStateOf<CatalogState>(CatalogState.Loading) }
    // Retry increments this counter, and the new key restarts the catalog-loading effect below.
    var catalogLoads by remember { mutableIntStateOf(0) }
    var activeCategory by remember { mutableStateOf("All") }
    // Shared with CatalogScreen, which both sets it and draws the preview from it.
    val previewEntry = remember { mutableStateOf<GameCatalogEntry?>(null) }

    var session by remember { mutableStateOf<GameSession?>(null) }
    var joinTarget by remember { mutableStateOf<JoinTarget?>(null) }
    // These two drive JoinDialog's spinner, disabled buttons and error text.
    var joining by remember { mutableStateOf(false) }
    var joinError by remember { mutableStateOf<String?>(null) }

    var menuOpen by remember { mutableStateOf(false) }
    var panel by remember { mutableStateOf<MenuPanel?>(null) }
    // A loaded profile here opens EditProfileDialog; the loading flag shows LoadingDialog
    // meanwhile.
    val editProfile = remember { mutableStateOf<QuariDexProfile?>(null) }
    val editProfileLoading = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // A missing versionName ends the effect, and no update check runs.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: return@LaunchedEffect
        // takeIf keeps only results that require an update, so a null or optional result leaves
        // update null and no dialog appears.
        update = AppVersionChecker.check(QuariDexClient.currentBaseUrl(), version)?.takeIf { it.updateRequired }
    }
    // Runs on first composition and again each time catalogLoads changes. Resetting to Loading
    // first makes Retry show the spinner again.
    LaunchedEffect(catalogLoads) {
        catalogState = CatalogState.Loading
        catalogState = try {
            CatalogState.Loaded(QuariDex.gameCatalog())
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a restart or leaving composition cancels the load
            // instead of reporting Failed.
            throw e
        } catch (e: Exception) {
            // An exception without a message falls back to this generic text.
            CatalogState.Failed(e.message ?: "Couldn't load the games.")
        }
    }

    // Setting joinTarget here matters for the invite path, which calls join without going through
    // play first, so JoinDialog appears with its spinner. On success the target is cleared and the
    // session opens. On failure the target stays so the dialog can show joinError. The finally
    // block clears joining on either outcome.
    fun join(target: JoinTarget, playerCount: Int? = null, createRoom: Boolean = false, roomCode: String? = null) {
        joinTarget = target
        joining = true
        joinError = null
        scope.launch {
            try {
                // Runs on the composition's scope, so leaving DemoApp cancels a pending join.
                val match = QuariDex.joinMatch(target.game, playerCount, createRoom, roomCode)
                joinTarget = null
                session = GameSession(target.game, target.title, configJson(target.game, match), match.matchId, match.roomCode)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                joinError = "Couldn't join the match: ${e.message ?: e}"
            } finally {
                joining = false
            }
        }
    }

    // Realtime games only open JoinDialog, with any stale error cleared. Other games start
    // straight away with a slug-only config and no match or room.
    fun play(game: QuariDexGame, title: String, playerCountOptions: List<Int>?) {
        if (game.isRealtimeMultiplayer) {
            joinError = null
            joinTarget = JoinTarget(game, title, playerCountOptions)
        } else {
            session = GameSession(game, title, configJson(game, null))
        }
    }

    LaunchedEffect(debugSlug) {
        // An unknown slug is ignored. The slug doubles as the title, and null options leave
        // JoinDialog without player-count chips.
        debugSlug?.let(QuariDexGame::fromSlug)?.let { play(it, it.slug, null) }
    }

    // session is a delegated var and can't be smart-cast, so a local copy is taken; the invite
    // check below reuses it.
    val current = session
    // A session outranks onboarding, so a game started from a debug slug shows even before
    // onboarding is done.
    if (current != null) {
        GameScreen(current, onLeave = { session = null })
    } else if (showOnboarding) {
        OnboardingScreen(onDone = {
            prefs.edit().putBoolean("has_seen_onboarding", true).apply()
            showOnboarding = false
        })
    } else {
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.app_icon_mark), contentDescription = "QuariDex", modifier = Modifier.size(32.dp))
                Text("QuariDex Demo", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(start = 12.dp).weight(1f))
                Box {
                    TextButton(onClick = { menuOpen = true }) { Text("Menu") }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(text = { Text("Edit profile") }, onClick = {
                            menuOpen = false
                            editProfileLoading.value = true
                            scope.launch { loadProfile(editProfile, editProfileLoading) }
                        })
                        // Each item closes the menu before choosing its panel.
                        DropdownMenuItem(text = { Text("Blocked players") }, onClick = { menuOpen = false; panel = MenuPanel.Blocked })
                        DropdownMenuItem(text = { Text("Contact us") }, onClick = { menuOpen = false; panel = MenuPanel.Contact })
                        DropdownMenuItem(text = { Text("Report a problem") }, onClick = { menuOpen = false; panel = MenuPanel.Report })
                        DropdownMenuItem(text = { Text("Share an idea") }, onClick = { menuOpen = false; panel = MenuPanel.Idea })
                    }
                }
            }
            // Clearing the preview first closes its dialog before play opens a session or
            // JoinDialog; entries whose slug doesn't resolve only get a toast.
            CatalogScreen(
                state = catalogState,
                onRetry = { catalogLoads++ },
                activeCategory = activeCategory,
                onActiveCategoryChange = { activeCategory = it },
                favoritesStore = favoritesStore,
                previewEntry = previewEntry,
                onGameSelected = { entry ->
                    previewEntry.value = null
                    val game = QuariDexGame.fromSlug(entry.slug)
                    if (game == null) toast(context, "${entry.displayName} can't be played in this app") else play(game, entry.displayName, entry.playerCountOptions)
                },
            )
        }
        // Drawn only in the catalog branch, so the prompt never covers onboarding or a game.
        if (showProfileSetup.value) ProfileSetupDialog(prefs, showProfileSetup)
    }

    // Drawn outside the screen branches, so it can sit over the catalog while a join runs; a
    // successful join clears the target.
    joinTarget?.let { target ->
        JoinDialog(
            target = target,
            joining = joining,
            joinError = joinError,
            onJoin = { playerCount, createRoom, roomCode -> join(target, playerCount, createRoom, roomCode) },
            onCancel = { joinTarget = null },
        )
    }
    // Offered only while no game is running. Confirming dismisses the invite before joining by its
    // room code, with the slug as the title.
    if (pendingRoomInvite != null && current == null) {
        AlertDialog(
            onDismissRequest = onDismissInvite,
            title = { Text("Join a room?") },
            text = { Text("You're invited to room ${pendingRoomInvite.roomCode} (${pendingRoomInvite.slug}).") },
            confirmButton = {
                Button(onClick = {
                    onDismissInvite()
                    val game = QuariDexGame.fromSlug(pendingRoomInvite.slug)
                    if (game == null) toast(context, "${pendingRoomInvite.slug} can't be played in this app")
                    else join(JoinTarget(game, game.slug, null), roomCode = pendingRoomInvite.roomCode)
                }) { Text("Join") }
            },
            dismissButton = { TextButton(onClick = onDismissInvite) { Text("Dismiss") } },
        )
    }
    if (editProfileLoading.value) LoadingDialog("Loading your profile…")
    editProfile.value?.let { profile -> EditProfileDialog(profile, editProfile) }
    when (panel) {
        MenuPanel.Blocked -> BlockedPlayersDialog(onClose = { panel = null })
        MenuPanel.Contact -> ContactDialog(onClose = { panel = null })
        // submitReport and submitSuggestion are passed by reference and must match MessageDialog's
        // send signature; editProfile is handed through to them.
        MenuPanel.Report -> MessageDialog("Report a problem", "What went wrong?", editProfile, ::submitReport, onClose = { panel = null })
        MenuPanel.Idea -> MessageDialog("Share an idea", "Your idea", editProfile, ::submitSuggestion, onClose = { panel = null })
        null -> {}
    }
    // The dismiss request does nothing and there is no dismiss button; nothing here clears update,
    // so the dialog stays, and Update opens result.updateUrl with an ACTION_VIEW intent.
    update?.let { result ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Update required") },
            text = { Text("A newer version of the app is needed to keep playing.") },
            confirmButton = {
                Button(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(result.updateUrl))) }) { Text("Update") }
            },
        )
    }
}
