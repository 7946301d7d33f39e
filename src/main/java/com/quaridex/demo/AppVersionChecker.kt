/*
 * Fetches the backend's minimum supported Android version on the IO dispatcher and compares it
 * with the running version to decide whether an update is required. check sends the GET request,
 * reads the JSON body and passes both version strings to isVersionOlder. A non-2xx status, a
 * network error or a missing field returns null instead of a Result.
 */
package com.quaridex.demo

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AppVersionChecker {

    data class Result(val updateRequired: Boolean, val updateUrl: String)

    /** Returns null if the check fails. */
    suspend fun check(baseUrl: String = "https://demo-backend.example", currentVersion: String): Result? = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = URL("$baseUrl/v1/app-version?platform=android").openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10_000
            conn.readTimeout    = 10_000
            val code = conn.responseCode
            if (code !in 200..299) return@withContext null
            val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
            val json = JSONObject(body)
            val minVersion = json.getString("minVersion")
            val updateUrl  = json.getString("updateUrl")
            Result(updateRequired = isVersionOlder(currentVersion, minVersion), updateUrl = updateUrl)
        } catch (_: Exception) {
            null // network or parse error
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Compares dot-separated versions numerically, part by part, and treats any non-numeric part
     * as 0. The shorter list is padded with zeros, so "1.2" against "1.10" is older because 2 <
     * 10, while "1.0" against "1" counts as equal and returns false.
     */
    fun isVersionOlder(lhs: String, rhs: String): Boolean {
        val cur = lhs.split(".").map { it.toIntOrNull() ?: 0 }
        val mn  = rhs.split(".").map { it.toIntOrNull() ?: 0 }
        val len = maxOf(cur.size, mn.size)
        for (i in 0 until len) {
            val c = cur.getOrElse(i) { 0 }
            val m = mn.getOrElse(i)  { 0 }
            if (c != m) return c < m
        }
        return false // equal → not older
    }
}
