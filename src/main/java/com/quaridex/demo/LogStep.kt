package com.quaridex.demo

import android.util.Log

/** Logs one step of the demo app's flows. */
internal fun logStep(message: String) {
    Log.d("QuariDexDemo", message)
}
