package com.meldelor.sdk.characters.chat

import kotlinx.coroutines.flow.FlowCollector

// Emits the unknown quota state before the first quota read arrives.
internal suspend fun FlowCollector<ChatViewModel.QuotaMeta>.emitUnknownQuota() =
    emit(ChatViewModel.QuotaMeta.UNKNOWN)
