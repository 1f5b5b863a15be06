@file:JvmName("ChatClientKt")

package com.meldelor.sdk.characters.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Shared inert inbox for the [ChatClient.notificationsInbox] no-op default. */
internal val noNotificationsInbox: StateFlow<NotificationsInbox?> =
    MutableStateFlow<NotificationsInbox?>(null)
