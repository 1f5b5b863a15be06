/*
 * Builds the character hub from an inflated layout and repaints it completely on every render
 * call: the header, the bell, the four phase panes and the banner, and then the footer and row
 * lists. Two pairs of adapters, one for list mode and one for card mode, are each wrapped in a
 * ConcatAdapter with the rows first and the discovery footer after them. Only one wrapper is
 * attached at a time. activeAdapter and activeFooterAdapter find the live pair by inspecting
 * whichever wrapper is attached, so render always feeds the current mode. Setting displayMode
 * moves the data to the other pair and swaps the wrappers. A null intents argument falls back to
 * NoopIntents, so every listener can call through without a null check.
 */
package com.meldelor.sdk.characters.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.meldelor.sdk.characters.chat.HubIntents
import com.meldelor.sdk.characters.chat.HubPhase
import com.meldelor.sdk.characters.chat.HubRowItem
import com.meldelor.sdk.characters.chat.HubState

/**
 * SDK-owned presentational hub: a header with an optional action and notifications bell above the
 * character list, its discovery footer and the empty, loading and error panes. Driven by [render].
 */
class CharacterHubView @JvmOverloads constructor(
    context: Context,
    private val intents: HubIntents? = null,
) : FrameLayout(context) {

    /** The rendered header (visibility tracks `HubState.headerVisible`). */
    private val header: LinearLayout
    private val headerTitleHost: TextView
    /** Optional trailing action slot; `GONE` unless `HubState.headerActionVisible`. */
    private val headerActionSlot: View
    private val headerActionHost: ImageButton
    /** Notifications bell, with a dot shown on unread. */
    private val notificationsSlot: View
    private val notificationsDot: View
    private val recycler: RecyclerView
    private val emptyHost: TextView
    private val loadingHost: TextView
    private val errorHost: LinearLayout
    /** Roster-refresh-failed banner; tapping it retries. */
    private val errorBanner: TextView

    private val listAdapter = CharacterHubAdapter(intents = intents.orNoop(), mode = HubDisplayMode.LIST)
    private val cardAdapter = CharacterHubAdapter(intents = intents.orNoop(), mode = HubDisplayMode.CARD)
    private val listFooterAdapter = HubDiscoveryFooterAdapter(intents.orNoop())
    private val cardFooterAdapter = HubDiscoveryFooterAdapter(intents.orNoop())
    /**
     * The row adapter comes before the footer adapter, so the footer row always appears after the
     * last character row.
     */
    private val listConcat = ConcatAdapter(listAdapter, listFooterAdapter)
    private val cardConcat = ConcatAdapter(cardAdapter, cardFooterAdapter)
    /**
     * This string is resolved once, at construction, and is used whenever a state carries no
     * headerTitle.
     */
    private val defaultHeaderTitle: String = context.getString(R.string.meldelor_characters_hub_title)

    init {
        setBackgroundColor(context.getColor(R.color.meldelor_characters_chat_bg))
        LayoutInflater.from(context).inflate(R.layout.meldelor_characters_hub_list, this, true)
        header = findViewById(R.id.meldelor_characters_hub_header)
        headerTitleHost = findViewById(R.id.meldelor_characters_hub_title)
        headerActionSlot = findViewById(R.id.meldelor_characters_hub_header_action_slot)
        headerActionHost = findViewById(R.id.meldelor_characters_hub_header_action)
        notificationsSlot = findViewById(R.id.meldelor_characters_hub_notifications)
        notificationsDot = findViewById(R.id.meldelor_characters_hub_notifications_dot)
        recycler = findViewById(R.id.meldelor_characters_hub_recycler)
        emptyHost = findViewById(R.id.meldelor_characters_hub_empty)
        loadingHost = findViewById(R.id.meldelor_characters_hub_loading)
        errorHost = findViewById(R.id.meldelor_characters_hub_error)
        errorBanner = findViewById(R.id.meldelor_characters_hub_error_banner)

        recycler.layoutManager = LinearLayoutManager(context)
        // List mode is the initial mode. activeAdapter casts the recycler's adapter to
        // ConcatAdapter, so this assignment must happen before any render or displayMode access.
        recycler.adapter = listConcat

        // Always non-null: no-op when the host supplied no intents.
        val hubIntents = intents.orNoop()
        // The retry button and the error banner both trigger the same retry intent.
        findViewById<TextView>(R.id.meldelor_characters_hub_retry).setOnClickListener { hubIntents.retry() }
        errorBanner.setOnClickListener { hubIntents.retry() }
        headerActionHost.setOnClickListener { hubIntents.headerAction() }
    }

    /**
     * Every view property is rewritten from the given state. The result of a call therefore
     * depends only on that state, not on earlier renders.
     */
    fun render(state: HubState) {
        header.visibility = if (state.headerVisible) VISIBLE else GONE
        headerTitleHost.text = state.headerTitle ?: defaultHeaderTitle
        // Trailing action is its own slot, collapsed when hidden.
        headerActionSlot.visibility = if (state.headerActionVisible) VISIBLE else GONE
        headerActionHost.visibility = if (state.headerActionVisible) VISIBLE else GONE
        // The icon and description are applied even when the action is hidden, so they are already
        // current when it becomes visible.
        headerActionHost.setImageResource(state.headerActionIconResId)
        headerActionHost.contentDescription = state.headerActionContentDescription
        notificationsSlot.visibility = if (state.headerNotificationsVisible) VISIBLE else GONE
        notificationsDot.visibility = if (state.headerNotificationsHasUnread) VISIBLE else GONE
        val roomId = state.headerNotificationsRoomId
        // The listener is replaced on each render and captures this state's roomId, so a tap opens
        // the room from the latest render.
        notificationsSlot.setOnClickListener { intents.orNoop().openNotifications(roomId) }

        // Exactly one of these four panes is visible for each of the four phases. The banner is
        // independent of the phase, so it can show on top of a READY list.
        recycler.visibility = if (state.phase == HubPhase.READY) VISIBLE else GONE
        emptyHost.visibility = if (state.phase == HubPhase.EMPTY) VISIBLE else GONE
        loadingHost.visibility = if (state.phase == HubPhase.LOADING) VISIBLE else GONE
        errorHost.visibility = if (state.phase == HubPhase.ERROR) VISIBLE else GONE
        errorBanner.visibility = if (state.showRosterErrorBanner) VISIBLE else GONE
        // The footer gets at most one element, the whole card list. For example, three visible
        // cards become listOf(threeCards) and produce one footer row. An empty card list produces
        // no footer even when discoveryVisible is true.
        activeFooterAdapter().submitList(
            if (state.discoveryVisible && state.discoveryCards.isNotEmpty()) {
                listOf(state.discoveryCards)
            } else {
                emptyList()
            }
        )
        activeAdapter().submitList(state.items)
    }

    /**
     * Local presentation mode. Switching carries the current items, the discovery footer and the
     * first visible position over to the other adapter.
     */
    var displayMode: HubDisplayMode
        get() = activeAdapter().mode
        set(mode) {
            val current = activeAdapter()
            if (current.mode == mode) return
            val targetAdapter = if (mode == HubDisplayMode.CARD) cardAdapter else listAdapter
            // The anchor must be read before the adapter swap, while the old rows are still laid
            // out.
            val anchor = (recycler.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            // Hand the current items and footer over before swapping adapters.
            targetAdapter.submitList(current.currentList)
            (if (mode == HubDisplayMode.CARD) cardFooterAdapter else listFooterAdapter)
                .submitList(activeFooterAdapter().currentList)
            // The footer hand-over above used activeFooterAdapter() while the old wrapper was
            // still attached, which is why the swap comes only here.
            val target = if (mode == HubDisplayMode.CARD) cardConcat else listConcat
            recycler.adapter = target
            // The old row adapter is emptied once it is detached. Switching back refills it from
            // whichever adapter is current at that time.
            current.submitList(null)
            // Both wrappers now hold the same rows, so the same position points to the same item.
            // The position is NO_POSITION when nothing is visible.
            if (anchor != RecyclerView.NO_POSITION) recycler.scrollToPosition(anchor)
        }

    /**
     * single() throws unless exactly one matching adapter exists. Each wrapper is built with
     * exactly one row adapter and one footer adapter.
     */
    private fun activeAdapter(): CharacterHubAdapter =
        (recycler.adapter as ConcatAdapter).adapters.filterIsInstance<CharacterHubAdapter>().single()

    private fun activeFooterAdapter(): HubDiscoveryFooterAdapter =
        (recycler.adapter as ConcatAdapter).adapters.filterIsInstance<HubDiscoveryFooterAdapter>().single()

    /**
     * Only open is overridden here. retry, headerAction and openNotifications therefore run the
     * interface's own default bodies.
     */
    private object NoopIntents : HubIntents {
        override fun open(item: HubRowItem) {}
    }

    private fun HubIntents?.orNoop(): HubIntents = this ?: NoopIntents
}
