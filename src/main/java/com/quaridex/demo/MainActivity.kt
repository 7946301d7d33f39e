/*
 * Runs the demo's activity: it configures the QuariDex SDK, identifies a fixed player and renders
 * DemoApp in a light or dark theme that follows the system setting. A room invite is parsed from
 * the launch intent's data, or from any later intent delivered to onNewIntent. It is kept in
 * Compose state, so DemoApp recomposes with it and clears it through onDismissInvite. In
 * debuggable builds only, launch extras can override the base URL and supply a debug slug.
 */
package com.quaridex.demo

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import com.quaridex.sdk.QuariDex

class MainActivity : ComponentActivity() {
    private var pendingRoomInvite by mutableStateOf<RoomInviteLink?>(null)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Only a link that parses replaces the pending invite, so an intent whose data doesn't
        // parse leaves any earlier invite in place.
        parseRoomInviteLink(intent.data)?.let { pendingRoomInvite = it }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Extend drawing under the system bars; the status bar uses the dark style on PKIndigo.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(PKIndigo.toArgb()),
        )
        // Launch extras honoured in debuggable builds only
        val isDebug = (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        QuariDex.configure(applicationContext, DEMO_API_KEY, intent.getStringExtra("debug_base_url")?.takeIf { isDebug } ?: DEMO_BASE_URL)
        // Identify the sample player.
        QuariDex.identify("demo-user")

        val debugSlug: String? = if (isDebug) intent.getStringExtra("debug_slug") else null
        // Unlike onNewIntent, this assigns even when parsing returns null, so a launch without a
        // link starts with no invite.
        pendingRoomInvite = parseRoomInviteLink(intent.data)

        setContent {
            MaterialTheme(colorScheme = if (isSystemInDarkTheme()) PKDarkColors else PKLightColors) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    DemoApp(
                        debugSlug = debugSlug,
                        pendingRoomInvite = pendingRoomInvite,
                        onDismissInvite = { pendingRoomInvite = null },
                    )
                }
            }
        }
    }
}
