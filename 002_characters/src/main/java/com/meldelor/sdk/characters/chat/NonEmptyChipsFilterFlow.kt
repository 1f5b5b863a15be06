/*
 * Flow that suppresses empty chip lists; collecting it routes the source through a
 * NonEmptyChipsFilterCollector around the caller's collector.
 */
package com.meldelor.sdk.characters.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NonEmptyChipsFilterFlow(
    private val source: Flow<List<String>>,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect(NonEmptyChipsFilterCollector(collector))
    }
}
