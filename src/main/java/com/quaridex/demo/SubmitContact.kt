package com.quaridex.demo

import androidx.compose.runtime.MutableState

import com.quaridex.sdk.QuariDex

/** Calls `QuariDex.submitContactRequest` and flips the screen to its success state. */
suspend fun submitContact(
    name: String,
    email: String,
    company: String,
    phone: String,
    message: String,
    contactSubmitted: MutableState<Boolean>,
    contactError: MutableState<String?>,
    contactSubmitting: MutableState<Boolean>,
) {
    try {
        QuariDex.submitContactRequest(
            name = name,
            email = email,
            // Optional fields go out as null, not empty strings.
            company = company.ifBlank { null },
            phone = phone.ifBlank { null },
            message = message,
        )
        // Set only if submitContactRequest returns without throwing, so a failure leaves
        // contactSubmitted unchanged.
        contactSubmitted.value = true
    } catch (_: Throwable) {
        contactError.value = "Couldn't send your request. Please check your connection and try again."
    } finally {
        // Cleared on both paths so another attempt can be made after an error.
        contactSubmitting.value = false
    }
}
