/*
 * Supplies a key function that returns null for every item.
 */
package com.quaridex.demo

private fun NoItemKey(): Function1<Any?, Any?> { return { null } }
