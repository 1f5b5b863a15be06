/*
 * Merges the chat client's room list, typing-room set and notifications inbox into one HubState
 * flow for a hub screen, with fixed header settings applied to every emission. State collection
 * starts eagerly in a scope that is either supplied by the caller or created here. The observe
 * method adds listeners in that same scope. The close method cancels only a scope this class
 * created.
 */
package com.meldelor.sdk.characters.chat

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Headless room-list view-model.
 *
 * Exposes a single immutable [HubState] `StateFlow` derived reactively from [ChatClient]'s
 * rooms + typing set + notifications inbox; no UI framework dependency. Row actions are
 * returned via [intents], never invoked automatically.
 *
 * Presentation flags ([showHeader], header action) are injected here and pre-selected onto
 * [HubState], so a hub screen renders them verbatim.
 */
class RoomListViewModel @JvmOverloads constructor(
  chat: ChatClient,
  private val displayName: (String) -> String = { it },
  private val showHeader: Boolean = true,
  private val headerTitle: String? = null,
  private val headerAction: HubHeaderAction? = null,
  private val showChattedChip: Boolean = true,
  private val inboxAvatarFallbacks: InboxAvatarFallbacks = InboxAvatarFallbacks(),
  mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
  parentScope: CoroutineScope? = null,
  private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
  // Records whether this instance created the scope, which decides whether close may cancel it.
  private val ownsScope = parentScope == null
  // A SupervisorJob keeps one failed observer coroutine from cancelling the shared state
  // collection or other observers.
  private val scope: CoroutineScope = parentScope ?: CoroutineScope(SupervisorJob() + mainDispatcher)

  // Re-runs whenever any of the three flows emits, so time labels reflect nowMs only at that
  // moment and are not refreshed on their own.
  val state: StateFlow<HubState> = combine(
    chat.rooms(),
    chat.typingRooms(),
    chat.notificationsInbox(),
  ) { rooms, typingRooms, notifications ->
    val items = rooms.filter { !it.hiddenFromRoomList }.map { room ->
      val shownName = room.resolveDisplayName(displayName(room.characterId))
      // Every shown row is marked chatted, and unread is derived from the count: for example,
      // unreadCount 3 gives true and 0 gives false.
      HubRowItem(
        characterId = room.characterId,
        roomId = room.roomId,
        name = shownName,
        avatarUrl = room.serverAvatarUrl,
        avatarInitial = avatarInitialOf(shownName),
        preview = room.lastMessagePreview,
        unread = room.unreadCount,
        hasUnread = room.unreadCount > 0,
        chatted = true,
        roomKind = room.kind,
        typing = typingRooms.contains(room.roomId),
        previewTimeText = formatHubPreviewTime(room.updatedAtMs, nowMs()),
        showChattedChip = showChattedChip,
        systemFallbackIconRes = inboxAvatarFallbackIconRes(
          room.kind,
          room.serverAvatarUrl,
          inboxAvatarFallbacks,
        ),
      )
    }
    // The seed below uses the inbox's current value with no rows, so readers see the header before
    // rooms arrive.
    withHeader(notifications, items)
  }.stateIn(scope, SharingStarted.Eagerly, withHeader(chat.notificationsInbox().value, emptyList()))

  // A blank title becomes null: "  Chats " yields "Chats", while "   " yields null.
  private fun withHeader(notifications: NotificationsInbox?, items: List<HubRowItem>): HubState =
    HubState(
      items = items,
      headerVisible = showHeader,
      headerTitle = headerTitle?.trim().takeIf { !it.isNullOrEmpty() },
      headerActionVisible = headerAction != null,
      headerActionIconResId = headerAction?.iconResId ?: 0,
      headerActionContentDescription = headerAction?.contentDescription.orEmpty(),
      headerNotificationsVisible = notifications != null,
      headerNotificationsHasUnread = notifications?.hasUnread ?: false,
      headerNotificationsRoomId = notifications?.roomId.orEmpty(),
    )

  /** Stable row actions; [onOpen] runs the host's open-chat handler. */
  fun intents(onOpen: (HubRowItem) -> Unit): HubIntents = object : HubIntents {
    override fun open(item: HubRowItem) = onOpen(item)
    // Does nothing when no header action was injected.
    override fun headerAction() {
      headerAction?.onInvoke?.invoke()
    }
  }

  // Each call launches its own collector, and closing the returned handle cancels just that
  // collector.
  fun observe(onState: (HubState) -> Unit): AutoCloseable {
    val job = scope.launch { state.collect { onState(it) } }
    return AutoCloseable { job.cancel() }
  }

  fun close() {
    // A borrowed scope is left running, so its owner ends the state collection.
    if (ownsScope) scope.cancel()
  }
}
