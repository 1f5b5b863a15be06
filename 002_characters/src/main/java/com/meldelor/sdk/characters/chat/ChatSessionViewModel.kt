/*
 * Turns a ChatContext into a chat room through ChatClient, then builds a ChatViewModel for that
 * room and forwards its state and every composer intent to it. Construction picks the path: a room
 * returned by openChatIfKnown is attached at once, otherwise a coroutine awaits openChat while a
 * placeholder state shows loading or error. The delegate field ties it together: intents are
 * dropped while it is null, except retryLoad and navigateUp, which fall back to resolving again or
 * to the navigation action. A relay coroutine copies the delegate's state into this class's own
 * flow, so observers keep one flow across the switch.
 */
package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.characters.CharacterDetailSource
import com.meldelor.sdk.characters.CharacterDetailViewModel
import com.meldelor.sdk.characters.CharacterDetails
import com.meldelor.sdk.core.card.CardRendererRegistry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Chat driver for a [ChatContext]: resolve the room once, then delegate everything to [ChatViewModel].
 *
 * A room already known to [ChatClient.openChatIfKnown] gets its delegate and starts streaming
 * synchronously; otherwise [ChatClient.openChat] is awaited first, with [state] / [resolution]
 * carrying the loading / error-with-retry state meanwhile.
 */
class ChatSessionViewModel @JvmOverloads constructor(
    private val chat: ChatClient,
    private val context: ChatContext,
    private val title: String? = null,
    private val avatarUrl: String? = null,
    private val roomKind: ChatRoomKind = ChatRoomKind.UNKNOWN,
    /** Optional conversion action; its label is shown in the placeholder state. */
    private val conversionAction: ChatConversionAction? = null,
    /** Optional navigation action; also invoked by [navigateUp] before the room resolves. */
    private val navigationAction: ChatNavigationAction? = null,
    private val reportAction: ChatReportAction? = null,
    private val roomReportAction: ChatRoomReportAction? = null,
    private val registry: CardRendererRegistry = CardRendererRegistry.global,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    /**
     * Host-owned scope for coroutine-based APIs. Calling [close] cancels the resolver and relay
     * without canceling the caller's scope. If omitted, the view model creates its own scope.
     */
    parentScope: CoroutineScope? = null,
    /** Character-profile action passed on to the delegate. */
    private val profileAction: CharacterProfileAction? = null,
    /** Character-detail source passed on to the delegate. */
    private val detailSource: CharacterDetailSource = CharacterDetails,
    /** Inbox avatar fallbacks, used for the avatar fallback icon. */
    private val inboxAvatarFallbacks: InboxAvatarFallbacks = InboxAvatarFallbacks(),
) : ChatComposerIntents {

    /**
     * Set only by createDelegate and never reset to null in this class; read by intent methods
     * from any thread, hence volatile.
     */
    @Volatile private var delegate: ChatViewModel? = null
    /**
     * Remembered so close cancels only a scope created here, never the host's.
     */
    private val ownsScope: Boolean = parentScope == null
    /**
     * With SupervisorJob, one failing child coroutine does not cancel its siblings or the scope.
     */
    private val scope: CoroutineScope = parentScope ?: CoroutineScope(SupervisorJob() + mainDispatcher)

    /**
     * Starts as Resolving so observers see loading before ChatClient is called at all.
     */
    private val _resolution: MutableStateFlow<ChatRoomResolution> =
        MutableStateFlow(ChatRoomResolution.Resolving)
    /**
     * Assigned in init because its first value depends on whether a delegate exists; it must be
     * set before resolve or startRelay run, since both write to it.
     */
    private val _state: MutableStateFlow<ChatScreenState>

    /** Where the resolve step is: resolving → resolved, or failed (retryable). */
    val resolution: StateFlow<ChatRoomResolution> = _resolution.asStateFlow()

    /**
     * The screen's state — the delegate's once resolved (this flow re-emits its values), a
     * title-only placeholder meanwhile.
     */
    val state: StateFlow<ChatScreenState>

    /**
     * Also serves as the guard that keeps resolve from running twice at once.
     */
    private var resolveJob: Job? = null
    private var relayJob: Job? = null

    init {
        // Fast path: the room is already known, so go live right away. Otherwise start with the loader.
        val known = chat.openChatIfKnown(context)
        // createDelegate acknowledges the room's notifications and stores the delegate field, so
        // this line has side effects beyond building the view model.
        val delegate = known?.let(::createDelegate)
        if (known != null) {
            _resolution.value = ChatRoomResolution.Resolved(known)
        }
        // Seeding from the delegate's current value makes the first emission show the live room
        // instead of a loading placeholder.
        _state = MutableStateFlow(delegate?.state?.value ?: placeholder(ChatScreenPhase.LOADING))
        state = _state.asStateFlow()
        if (delegate == null) {
            resolve()
        } else {
            startRelay(delegate)
            // Still open the chat in the background; the result and any failure are ignored.
            scope.launch { runCatching { chat.openChat(context) } }
        }
    }

    /** Resolve the chat context to a room and go live; no-op while a resolve is in flight. */
    private fun resolve() {
        // A second retry while openChat is still pending is ignored, so two resolves cannot race
        // to attach.
        if (resolveJob?.isActive == true) return
        // Resetting both flows here is what turns an ERROR placeholder back into LOADING on retry.
        _resolution.value = ChatRoomResolution.Resolving
        _state.value = placeholder(ChatScreenPhase.LOADING)
        resolveJob = scope.launch {
            val opened = try {
                chat.openChat(context)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                _resolution.value = ChatRoomResolution.Failed(e)
                _state.value = placeholder(ChatScreenPhase.ERROR)
                return@launch
            }
            // Resolved is published before attaching, so briefly resolution is Resolved while
            // state still holds the placeholder.
            _resolution.value = ChatRoomResolution.Resolved(opened)
            attach(opened)
        }
    }

    /** Bind the delegate to [opened]; no-op if one is already attached (resolve-time guard). */
    private fun attach(opened: OpenChatResult) {
        // Keeps the first delegate, so the relay and the inbox acknowledgement are not repeated.
        if (delegate != null) return
        startRelay(createDelegate(opened))
    }

    private fun startRelay(delegate: ChatViewModel) {
        // Copies every delegate value into _state until close cancels the job or the scope ends.
        relayJob = scope.launch { delegate.state.collect { _state.value = it } }
    }

    /**
     * Example: serverDisplayName null and title "  Mia " gives "Mia"; a title of "   " trims to
     * empty and falls through to opened.displayName. The room kind from the server wins unless it
     * is UNKNOWN, then the constructor's roomKind is used.
     */
    private fun createDelegate(opened: OpenChatResult): ChatViewModel {
        chat.acknowledgeNotificationsInbox(opened.roomId)
        // Title: the server display name, else the caller's non-blank title, else the room's display name.
        val vm = ChatViewModel(
            chat = chat,
            roomId = opened.roomId,
            characterId = opened.characterId,
            title = opened.serverDisplayName ?: title?.trim()?.takeIf { it.isNotEmpty() } ?: opened.displayName,
            avatarUrl = avatarUrl,
            roomKind = if (opened.kind != ChatRoomKind.UNKNOWN) opened.kind else roomKind,
            origin = opened.context,
            conversionAction = conversionAction,
            navigationAction = navigationAction,
            reportAction = reportAction,
            roomReportAction = roomReportAction,
            registry = registry,
            mainDispatcher = mainDispatcher,
            parentScope = scope,
            profileAction = profileAction,
            detailSource = detailSource,
            inboxAvatarFallbacks = inboxAvatarFallbacks,
        )
        delegate = vm
        return vm
    }

    /**
     * Built only from constructor arguments, so LOADING and ERROR placeholders differ only in
     * phase, with no items and composerEnabled false.
     */
    private fun placeholder(phase: ChatScreenPhase): ChatScreenState {
        val title = title?.trim().orEmpty()
        val kind = roomKind
        val avatarFallbackIconRes = inboxAvatarFallbackIconRes(kind, avatarUrl, inboxAvatarFallbacks)
        // Flags follow roomKind: OFFICIAL hides both the selfie card and the character profile,
        // SYSTEM hides only the profile; navigationIconResId is 0 without a navigation action.
        return ChatScreenState(
            title = title,
            avatarUrl = avatarUrl,
            avatarInitial = avatarInitialOf(title),
            avatarFallbackIconRes = avatarFallbackIconRes,
            items = emptyList(),
            typing = false,
            composerVisible = kind.composingFallbackWhenServerSilent,
            draftText = "",
            composerEnabled = false,
            quotaExhausted = false,
            phase = phase,
            showOfflineBanner = false,
            quotaBadgeVisible = false,
            quotaRemaining = 0,
            conversionMode = ChatConversionMode.HIDDEN,
            conversionActionLabel = conversionAction?.label?.trim().orEmpty(),
            navigationVisible = navigationAction != null,
            navigationIconResId = navigationAction?.iconResId ?: 0,
            roomReportVisible = true,
            showDisclaimer = kind.showsAiDisclaimer,
            selfieVisible = kind.composingFallbackWhenServerSilent && kind != ChatRoomKind.OFFICIAL,
            characterProfileEnabled = kind != ChatRoomKind.SYSTEM && kind != ChatRoomKind.OFFICIAL,
        )
    }

    /**
     * Live updates of [state] through a callback; closing the result stops them.
     *
     * The callback runs in the chat session's scope.
     */
    fun observe(onState: (ChatScreenState) -> Unit): AutoCloseable {
        // Runs on the scope's dispatcher, mainDispatcher when the scope is owned, and receives the
        // current value first, as StateFlow collection always does.
        val job = scope.launch {
            state.collect { onState(it) }
        }
        // Cancels only this observer; with a host scope close leaves it running, so the caller
        // closes it or lets the host scope end.
        return AutoCloseable { job.cancel() }
    }

    /** [ChatViewModel.send], once resolved (no-op before). */
    override fun send(text: String) {
        // Text sent before the room resolves is dropped, not queued.
        delegate?.send(text)
    }

    override fun composerTextChanged(text: String) {
        delegate?.composerTextChanged(text)
    }

    /** [ChatViewModel.resend]. */
    override fun resend(txnId: String) {
        delegate?.resend(txnId)
    }

    /** [ChatViewModel.tapSuggestedChip]. */
    override fun tapSuggestedChip(chipId: String) {
        delegate?.tapSuggestedChip(chipId)
    }

    /** [ChatViewModel.tapQuickMenuItem]. */
    override fun tapQuickMenuItem(itemId: String) {
        delegate?.tapQuickMenuItem(itemId)
    }

    /** [ChatViewModel.markReadTo]. */
    override fun markReadTo(streamOrder: Long) {
        delegate?.markReadTo(streamOrder)
    }

    /** Retry after a failed resolve, else [ChatViewModel.retryLoad]. */
    override fun retryLoad() {
        // The delegate's method returns Unit, so the elvis branch runs only when no delegate
        // exists, re-running resolve, which ignores the call while a resolve is in flight.
        delegate?.retryLoad() ?: resolve()
    }

    /** [ChatViewModel.invokeConversionAction]. */
    override fun invokeConversionAction() {
        delegate?.invokeConversionAction()
    }

    override fun closeChat() {
        delegate?.closeChat()
    }

    override fun navigateUp() {
        // Before resolution the navigation action's callback is called directly, so back
        // navigation works from the loading and error screens.
        delegate?.navigateUp() ?: navigationAction?.onInvoke?.invoke()
    }

    override fun reportMessage(item: ChatTimelineItem) {
        delegate?.reportMessage(item)
    }

    override fun reportRoom() {
        delegate?.reportRoom()
    }

    /**
     * Null before resolution, so callers must handle a missing report session.
     */
    override fun beginReport(item: ChatTimelineItem): ChatReportSession? =
        delegate?.beginReport(item)

    override fun beginRoomReport(): ChatReportSession? = delegate?.beginRoomReport()

    override fun openCharacterProfile() {
        delegate?.openCharacterProfile()
    }

    /**
     * Null before resolution, like the report sessions.
     */
    override fun beginCharacterProfile(): CharacterDetailViewModel? =
        delegate?.beginCharacterProfile()

    /** Cancel the resolve and the relay, close the delegate, and cancel the scope if it was created here. */
    fun close() {
        // Cancelled first so a pending openChat does not go on to attach a delegate after close.
        resolveJob?.cancel()
        relayJob?.cancel()
        delegate?.close()
        // The delegate was given this same scope, so cancelling an owned scope also ends its
        // coroutines; a host scope is left running.
        if (ownsScope) scope.cancel()
    }
}
