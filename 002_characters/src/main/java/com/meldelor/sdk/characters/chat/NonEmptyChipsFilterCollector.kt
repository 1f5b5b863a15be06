/*
 * Forwards only non-empty chip lists, so an empty list produces no downstream emission at all.
 */
package com.meldelor.sdk.characters.chat

import kotlinx.coroutines.flow.FlowCollector

internal class NonEmptyChipsFilterCollector(
    private val downstream: FlowCollector<List<String>>,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        if (value.isNotEmpty()) downstream.emit(value)
    }
}
