/*
 * Builds the first-launch onboarding pages and the two profile dialogs. OnboardingScreen steps
 * through onboardingPages by index and calls onDone from the last page. ProfileSetupDialog and
 * EditProfileDialog share ProfileForm, whose AvatarPicker keeps a preset id and a photo mutually
 * exclusive and takes photos through a camera launcher that writes to a cache file. Both dialogs
 * save through saveProfile on a coroutine, with a saving flag that disables Save meanwhile. They
 * differ in what they hand it: the prefs and the setup flag, or the editProfile holder.
 */
package com.quaridex.demo

import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.quaridex.sdk.QuariDexAvatarPresets
import com.quaridex.sdk.model.QuariDexProfile
import java.io.File
import kotlinx.coroutines.launch

/**
 * Three pages; only the third sets code, which is shown as a monospace block.
 */
internal val onboardingPages = listOf(
    OnboardingPage("WELCOME", "🎮", "Games inside your app", "QuariDex hosts web games in your Android app.", listOf(PKIndigo, Color(0xFF7209B7))),
    OnboardingPage("PLAY TOGETHER", "🤝", "Realtime matches", "Find a match, or create a private room and share its code.", listOf(Color(0xFF3A0CA3), Color(0xFF4361EE))),
    OnboardingPage(
        "FOR DEVELOPERS", "🧩", "One call to start", "Configure the SDK once, then show any game of the catalog.",
        listOf(Color(0xFF240046), PKIndigo), code = "QuariDex.configure(context, apiKey, baseUrl)",
    ),
)

/** The first-launch pages, Next through to Get started. */
@Composable
internal fun OnboardingScreen(onDone: () -> Unit) {
    // The page index lives only in remember, so onboarding restarts at the first page if the
    // screen leaves composition.
    var index by remember { mutableIntStateOf(0) }
    val page = onboardingPages[index]
    val last = index == onboardingPages.lastIndex
    Column(
        Modifier.fillMaxSize().background(Brush.verticalGradient(page.gradient)).systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text(page.eyebrow, color = Color.White, style = MaterialTheme.typography.labelLarge)
        Text(page.emoji, fontSize = 56.sp)
        Text(page.title, color = Color.White, style = MaterialTheme.typography.headlineMedium)
        Text(page.body, color = Color.White)
        page.code?.let {
            Text(it, color = Color.White, fontFamily = FontFamily.Monospace, modifier = Modifier.background(Color(0x66000000)).padding(8.dp))
        }
        // The last page finishes; every other page advances by one.
        Button(onClick = { if (last) onDone() else index++ }) { Text(if (last) "Get started" else "Next") }
    }
}

/** A launcher for the camera: the photo goes to a cache file shared through FileProvider, and its JPEG bytes are handed on. */
@Composable
private fun rememberPhotoTaker(onPhoto: (ByteArray) -> Unit): () -> Unit {
    val context = LocalContext.current
    // The same path is used for every photo, so each new shot overwrites the last.
    val file = remember { File(context.cacheDir, "avatar/avatar.jpg") }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved && file.length() > 0) onPhoto(file.readBytes())
    }
    return {
        // The directory must exist before the camera writes. The authority built here must match
        // the FileProvider's declared authority, or getUriForFile throws.
        file.parentFile?.mkdirs()
        launcher.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
    }
}

/** A preset avatar (shown by its emoji) or a photo; choosing one clears the other. */
@Composable
private fun AvatarPicker(preset: MutableState<String?>, photo: MutableState<ByteArray?>) {
    // A photo clears the preset, just as a preset chip clears the photo.
    val takePhoto = rememberPhotoTaker { preset.value = null; photo.value = it }
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        for (id in QuariDexAvatarPresets.ids) {
            FilterChip(
                selected = preset.value == id,
                onClick = { preset.value = id; photo.value = null },
                label = { Text(QuariDexAvatarPresets.emoji(id) ?: id) },
                modifier = Modifier.semantics { contentDescription = "Avatar $id" },
            )
        }
    }
    // The label shows whether a photo is held; tapping again takes a new one.
    TextButton(onClick = takePhoto) { Text(if (photo.value != null) "Photo taken ✓ Retake" else "Take a photo") }
}

/**
 * A spinner with text that can't be dismissed and has no buttons; it stays until the caller stops
 * drawing it.
 */
@Composable
internal fun LoadingDialog(text: String) {
    AlertDialog(onDismissRequest = {}, confirmButton = {}, text = { Column { CircularProgressIndicator(); Text(text) } })
}

/** The display name, the avatar, and the save's error, as both profile dialogs show them. */
@Composable
private fun ProfileForm(name: String, onNameChange: (String) -> Unit, preset: MutableState<String?>, photo: MutableState<ByteArray?>, error: String?) {
    Column {
        OutlinedTextField(value = name, onValueChange = onNameChange, label = { Text("Display name") }, singleLine = true)
        AvatarPicker(preset, photo)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/** The one-time profile prompt after onboarding: Save marks it done; Later hides it for this run only. */
@Composable
internal fun ProfileSetupDialog(onboardingPrefs: SharedPreferences, showProfileSetup: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    val preset = remember { mutableStateOf<String?>(null) }
    val photo = remember { mutableStateOf<ByteArray?>(null) }
    val profileError = remember { mutableStateOf<String?>(null) }
    val profileSaving = remember { mutableStateOf(false) }
    // Outside taps are ignored. Later hides the prompt without writing to the prefs, so DemoApp
    // shows it again on the next launch unless a save marks it done.
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Set up your profile") },
        text = { ProfileForm(name, { name = it }, preset, photo, profileError.value) },
        confirmButton = {
            Button(enabled = !profileSaving.value, onClick = {
                profileSaving.value = true
                profileError.value = null
                scope.launch { saveProfile(name, preset.value, photo.value, onboardingPrefs, showProfileSetup, profileError, profileSaving) }
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = { showProfileSetup.value = false }) { Text("Later") } },
    )
}

/** Edits the loaded profile: name, and a preset or a photo. */
@Composable
internal fun EditProfileDialog(profile: QuariDexProfile, editProfile: MutableState<QuariDexProfile?>) {
    val scope = rememberCoroutineScope()
    // Keyed on profile, so loading a different profile resets every field and flag.
    var name by remember(profile) { mutableStateOf(profile.displayName.orEmpty()) }
    // A preset is preselected only when the avatar kind is "preset"; any other kind starts with
    // none.
    val preset = remember(profile) { mutableStateOf(profile.avatarValue.takeIf { profile.avatarKind == "preset" }) }
    // The photo starts empty; an existing photo avatar isn't loaded into the form.
    val photo = remember(profile) { mutableStateOf<ByteArray?>(null) }
    val profileError = remember(profile) { mutableStateOf<String?>(null) }
    val profileSaving = remember(profile) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!profileSaving.value) editProfile.value = null },
        title = { Text("Edit profile") },
        text = { ProfileForm(name, { name = it }, preset, photo, profileError.value) },
        confirmButton = {
            Button(enabled = !profileSaving.value, onClick = {
                profileSaving.value = true
                profileError.value = null
                scope.launch { saveProfile(name, preset.value, photo.value, editProfile, profileError, profileSaving) }
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = { editProfile.value = null }) { Text("Cancel") } },
    )
}
