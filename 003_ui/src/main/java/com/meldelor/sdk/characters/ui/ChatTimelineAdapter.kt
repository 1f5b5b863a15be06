/*
 * Feeds a RecyclerView from a DiffUtil-backed list of ChatTimelineItem values, choosing one of
 * five built-in row layouts or a host-registered card view for each item. DIFF matches items by
 * key and gives back a TextRowPayload when a text row changed only its body, time or send status,
 * so the payload overload of onBindViewHolder rebinds just those fields. Each holder looks up its
 * child views once and rewrites them from the item on every bind. The companion holds shared
 * helpers for the header, card caption, long-press menu, clipboard and screen rects. Item keys
 * drive both diffing and stable ids, which openFullscreen later uses to find the ImageHolder for a
 * key.
 */
package com.meldelor.sdk.characters.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.meldelor.sdk.characters.chat.ChatComposerIntents
import com.meldelor.sdk.characters.chat.ChatImageViewer
import com.meldelor.sdk.characters.chat.ChatTimelineItem
import com.meldelor.sdk.characters.chat.SendState
import com.meldelor.sdk.characters.chat.TimelineItemKind
import com.meldelor.sdk.core.card.CardRendererRegistry
import com.meldelor.sdk.core.card.CardViewFactory
import com.meldelor.sdk.core.image.MeldelorImageCrop
import com.meldelor.sdk.core.image.MeldelorImageRequest
import com.meldelor.sdk.core.image.MeldelorImages

/**
 * Renders the chat timeline: incoming ("them") and outgoing ("me") text rows, character cards
 * (built-in or host-rendered), images and system lines.
 *
 * Per-row status and long-press actions read the item's own [ChatTimelineItem] fields; the
 * per-action callbacks go through the opaque [ChatComposerIntents] token.
 */
internal class ChatTimelineAdapter(
    private val intents: ChatComposerIntents,
    private val hostCards: CardRendererRegistry = CardRendererRegistry.global,
) : ListAdapter<ChatTimelineItem, RecyclerView.ViewHolder>(DIFF) {

    /**
     * RecyclerView throws if stable ids are toggled after observers register, so this runs at
     * construction; it also lets findViewHolderForItemId in openFullscreen map a key back to a
     * bound holder.
     */
    init {
        // Stable ids are derived from each item's key (see [stableIdOf]).
        setHasStableIds(true)
    }

    /**
     * Two items with the same key get the same id, matching DIFF.areItemsTheSame, so a row keeps
     * its id across list updates.
     */
    override fun getItemId(position: Int): Long = stableIdOf(getItem(position).key)

    /**
     * Built-in types are 0 through 4; a host card's viewType comes from its own hostView and is
     * handed back to onCreateViewHolder unchanged.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        // A non-null host-rendered card wins over every built-in type, whatever `item.kind` says.
        item.card?.hostView?.let { return it.viewType }
        // The when is used as an expression over TimelineItemKind, so it must cover every kind,
        // and a new kind will not compile until it gets a row type here.
        return when (item.kind) {
            TimelineItemKind.THEM_TEXT -> TYPE_THEM
            TimelineItemKind.ME_TEXT -> TYPE_ME
            TimelineItemKind.CARD -> TYPE_CARD
            TimelineItemKind.IMAGE -> TYPE_IMAGE
            TimelineItemKind.SYSTEM -> TYPE_SYSTEM
        }
    }

    /**
     * Runs once per new holder, so the findViewById lookups in each holder's fields happen here
     * rather than on every bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            // Outgoing rows get the intents token for resend and the long-press report action, but
            // no avatar tap.
            TYPE_ME -> MeHolder(inflater.inflate(R.layout.meldelor_characters_chat_item_me, parent, false), intents)
            // ThemHolder also takes the intents token, which its long-press menu needs for
            // reporting.
            TYPE_THEM -> ThemHolder(profileTappable(inflater.inflate(R.layout.meldelor_characters_chat_item_them, parent, false)), intents)
            // SYSTEM rows get no profile tap.
            TYPE_SYSTEM -> SystemHolder(inflater.inflate(R.layout.meldelor_characters_chat_item_system, parent, false))
            // Image and card rows share the tappable avatar but never set a long-press menu.
            TYPE_IMAGE -> ImageHolder(profileTappable(inflater.inflate(R.layout.meldelor_characters_chat_item_image, parent, false)))
            TYPE_CARD -> CardHolder(profileTappable(inflater.inflate(R.layout.meldelor_characters_chat_item_card, parent, false)))
            // Any other view type is a host-contributed card ([CardRendererRegistry]), with the
            // built-in [CardHolder] as the fallback for a type nothing in the registry contributes.
            else -> hostCardHolder(inflater, parent, viewType)
        }
    }

    /**
     * Makes the row's avatar, if it has one, open the character's profile on tap.
     */
    private fun profileTappable(row: View): View = row.apply {
        // The nullable lookup means a layout without this avatar id simply gets no listener;
        // beginCharacterProfile() is called on each tap, not once when the row is built.
        row.findViewById<View>(R.id.meldelor_characters_item_avatar)?.setOnClickListener { view ->
            MeldelorCharacterProfile.open(view.context, intents.beginCharacterProfile())
        }
    }

    /**
     * Every fallback below returns a plain CardHolder over the same inflated row, so an unknown
     * view type or a failing factory still shows the built-in card.
     */
    private fun hostCardHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        // The card row's shell — header, caption slot, profile tap — with the host-rendered card
        // dropped into the layout's `card_host` slot instead of the built-in [CharacterCardView].
        val row = inflater.inflate(R.layout.meldelor_characters_chat_item_card, parent, false)
            .also(::profileTappable)
        val factory = hostCards.viewFactoryForViewType(viewType)
            // No factory for this view type: fall back to the built-in renderer, not a blank row.
            ?: return CardHolder(row)
        // slot is the card_host container; the built-in card view stays in the row next to it, and
        // HostCardHolder switches between the two.
        val slot = row.findViewById<ViewGroup>(R.id.meldelor_characters_item_card_host)
        // runCatching absorbs any exception from host code while creating the view, and a null
        // result is treated the same as a failure.
        val hostView = runCatching { factory.onCreateView(slot) }.getOrNull()
            ?: return CardHolder(row)
        // The host view is added once, here; later binds only call factory.onBind on this same
        // instance and never call onCreateView again.
        slot.addView(hostView, ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // HostCardHolder keeps the factory and host view so that each bind reuses them.
        return HostCardHolder(row, hostView, factory)
    }

    /**
     * Full bind: each branch reads the item at this position from the current list, and
     * ImageHolder also receives the callback that opens the fullscreen viewer.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is MeHolder -> holder.bind(getItem(position))
            is ThemHolder -> holder.bind(getItem(position))
            is SystemHolder -> holder.bind(getItem(position))
            is ImageHolder -> holder.bind(getItem(position)) { item, image -> openFullscreen(item, image) }
            is HostCardHolder -> holder.bind(getItem(position))
            is CardHolder -> holder.bind(getItem(position))
        }
    }

    /**
     * Only image rows need cleanup: any pending load is cancelled and the drawable and url tag are
     * dropped, so the next bind treats its url as new.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is ImageHolder) holder.recycle()
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        // RecyclerView can collect several payloads for one row before it binds. They are merged
        // here; any other payload type, or an empty list, falls through to a full bind.
        val deltas = payloads.filterIsInstance<TextRowPayload>()
        if (deltas.isNotEmpty() && deltas.size == payloads.size) {
            // Flags are combined with OR: payloads {body} and {status, time} become one payload
            // with all three true.
            val payload = TextRowPayload(
                bodyChanged = deltas.any { it.bodyChanged },
                statusChanged = deltas.any { it.statusChanged },
                timeChanged = deltas.any { it.timeChanged },
            )
            // The payload carries only flags, so the holder always takes the values themselves
            // from the current item.
            val item = getItem(position)
            // Only the two text holders understand TextRowPayload; every other holder gets a full
            // bind.
            when (holder) {
                // Only the changed text fields are touched.
                is MeHolder -> holder.bindPartial(item, payload)
                is ThemHolder -> holder.bindPartial(item, payload)
                else -> onBindViewHolder(holder, position)
            }
        } else {
            onBindViewHolder(holder, position)
        }
    }

    /** Opens the fullscreen viewer over the timeline's images, starting at [item]. */
    private fun openFullscreen(item: ChatTimelineItem, origin: ImageView) {
        // The gallery is built from the whole currentList, not only rows on screen; an empty
        // gallery opens nothing.
        val images = ChatImageViewer.gallery(currentList)
        if (images.isEmpty()) return
        // Found now and captured by the lambda below, which the viewer calls with an image key to
        // get that row's current rect; the result is null when no ImageHolder with that id is
        // bound.
        val recycler = recyclerViewOf(origin)
        // The start index is the tapped item's position within the gallery, found by key;
        // rectOf(origin) is null if the tapped view has no size.
        MeldelorImageViewer.open(
            origin.context,
            images,
            ChatImageViewer.indexOfKey(images, item.key),
            rectOf(origin),
            { key: String ->
                (recycler?.findViewHolderForItemId(stableIdOf(key)) as? ImageHolder)
                    ?.imageRectOnScreen()
            },
        )
    }

    /**
     * Outgoing text row: body, delivery status with an optional resend control, and the long-press
     * menu.
     */
    class MeHolder(
        view: View,
        private val intents: ChatComposerIntents,
    ) : RecyclerView.ViewHolder(view) {
        private val body: TextView = view.findViewById(R.id.meldelor_characters_item_body)
        private val status: TextView = view.findViewById(R.id.meldelor_characters_item_status)
        private val resend: TextView = view.findViewById(R.id.meldelor_characters_item_resend)

        /**
         * A full bind resets every field and listener, so a recycled holder carries nothing over
         * from its previous item.
         */
        fun bind(item: ChatTimelineItem) {
            body.text = item.body
            bindStatus(item)
            bindLongPressActions(itemView, item, intents)
        }

        /** Payload-bound partial update: only the fields the diff flagged as changed. */
        fun bindPartial(item: ChatTimelineItem, payload: TextRowPayload) {
            // timeChanged is ignored here because the outgoing row shows no time.
            if (payload.bodyChanged) body.text = item.body
            // statusChanged covers both sendState and showResend; bindStatus rewrites both views
            // and captures the new item in the resend listener.
            if (payload.statusChanged) bindStatus(item)
            // The long-press menu copies and reports the item now shown, not the one of the last
            // full bind.
            bindLongPressActions(itemView, item, intents)
        }

        private fun bindStatus(item: ChatTimelineItem) {
            // Outgoing-delivery status: "Sending…" while in flight, "Failed" on an error, hidden
            // once sent.
            when (item.sendState) {
                SendState.SENDING -> {
                    status.visibility = View.VISIBLE
                    status.setText(R.string.meldelor_characters_chat_status_sending)
                    status.setTextColor(status.context.getColor(R.color.meldelor_characters_text_secondary))
                }
                SendState.FAILED -> {
                    status.visibility = View.VISIBLE
                    status.setText(R.string.meldelor_characters_chat_status_failed)
                    status.setTextColor(status.context.getColor(R.color.meldelor_characters_status_failed))
                }
                SendState.SENT -> status.visibility = View.GONE
            }

            // showResend is read separately from sendState, so the resend control's visibility
            // follows only that flag.
            if (item.showResend) {
                resend.visibility = View.VISIBLE
                // The listener reads txnId at tap time from the item captured at bind; with no
                // txnId the tap does nothing.
                resend.setOnClickListener { item.txnId?.let(intents::resend) }
            } else {
                resend.visibility = View.GONE
                // Dropping the listener keeps a hidden, recycled view from holding a previous
                // item's resend action.
                resend.setOnClickListener(null)
            }
        }
    }

    /**
     * Incoming text row: the shared header, the body and the long-press menu.
     */
    class ThemHolder(
        view: View,
        private val intents: ChatComposerIntents,
    ) : RecyclerView.ViewHolder(view) {
        private val avatarImage: ImageView = view.findViewById(R.id.meldelor_characters_item_avatar_image)
        private val avatarInitial: TextView = view.findViewById(R.id.meldelor_characters_item_avatar_initial)
        private val name: TextView = view.findViewById(R.id.meldelor_characters_item_name)
        private val aiBadge: TextView = view.findViewById(R.id.meldelor_characters_item_ai_badge)
        private val time: TextView = view.findViewById(R.id.meldelor_characters_item_time)
        private val body: TextView = view.findViewById(R.id.meldelor_characters_item_body)

        /**
         * The header, body and long-press listener are all rewritten on every full bind.
         */
        fun bind(item: ChatTimelineItem) {
            bindThemHeader(item, avatarImage, avatarInitial, name, aiBadge, time)
            body.text = item.body
            bindLongPressActions(itemView, item, intents)
        }

        fun bindPartial(item: ChatTimelineItem, payload: TextRowPayload) {
            if (payload.bodyChanged) body.text = item.body
            // statusChanged is ignored because incoming rows show no delivery status.
            if (payload.timeChanged) time.text = item.timeLabel
            bindLongPressActions(itemView, item, intents)
        }
    }

    /** An incoming character image, sized to its aspect ratio at a fixed box width. */
    class ImageHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val avatarImage: ImageView = view.findViewById(R.id.meldelor_characters_item_avatar_image)
        private val avatarInitial: TextView = view.findViewById(R.id.meldelor_characters_item_avatar_initial)
        private val name: TextView = view.findViewById(R.id.meldelor_characters_item_name)
        private val aiBadge: TextView = view.findViewById(R.id.meldelor_characters_item_ai_badge)
        private val time: TextView = view.findViewById(R.id.meldelor_characters_item_time)
        private val image: ImageView = view.findViewById(R.id.meldelor_characters_item_image)
        private val caption: TextView = view.findViewById(R.id.meldelor_characters_item_caption)

        /**
         * The click callback is passed in on each bind; a missing image or blank url collapses the
         * view and removes its click handling.
         */
        fun bind(item: ChatTimelineItem, onImageClick: (ChatTimelineItem, ImageView) -> Unit) {
            bindThemHeader(item, avatarImage, avatarInitial, name, aiBadge, time)
            val data = item.image
            val url = data?.url
            // isNullOrBlank covers a null image, a null url, and an empty or whitespace url.
            if (url.isNullOrBlank()) {
                clearImage()
                image.visibility = View.GONE
                image.setOnClickListener(null)
                image.isClickable = false
            } else {
                image.setOnClickListener { onImageClick(item, image) }
                image.visibility = View.VISIBLE
                val density = image.resources.displayMetrics.density
                // Example: at density 2.0 the box is 220 * 2.0 = 440 px wide.
                val boxWidth = (BOX_WIDTH_DP * density).toInt()
                // With ratio "3:4" the 440 px box becomes 440 * 4 / 3 = 586 px tall (integer
                // division); a zero or negative side keeps it square at 440 px.
                val (w, h) = parseRatio(data?.dimensionRatio)
                // The box follows the image's aspect ratio at a fixed width, so portraits
                // and landscapes both read at their intended shape.
                val boxHeight = if (w > 0 && h > 0) boxWidth * h / w else boxWidth
                // Assigning layoutParams back, rather than only changing the object, makes the
                // view request a new layout with this size.
                image.layoutParams = image.layoutParams.apply {
                    width = boxWidth
                    height = boxHeight
                }
                // The box is sized before the load starts, so the request carries the final width
                // in pixels.
                bindBitmap(url, boxWidth)
            }
            // The caption depends only on the image data, so it can show even when the url is
            // blank and the image is hidden.
            if (data != null && data.hasCaption) {
                caption.visibility = View.VISIBLE
                caption.text = data.caption
            } else {
                caption.visibility = View.GONE
            }
        }

        /** The inline bitmap's on-screen rect — the viewer's morph origin. */
        fun imageRectOnScreen(): Rect? = if (image.visibility == View.VISIBLE) rectOf(image) else null

        /**
         * Cancels first, then clears the drawable and url tag, so the next bind of this view
         * treats any url as new.
         */
        fun recycle() {
            MeldelorImages.loader?.cancel(image)
            clearImage()
        }

        private fun bindBitmap(url: String, boxWidthPx: Int) {
            val loader = MeldelorImages.loader
            // With no loader installed, the image box keeps its size but stays empty.
            if (loader == null) {
                clearImage()
                return
            }
            // Clearing before a rebind off the same url would flash the placeholder over an
            // already-decoded image — only a changed url resets the view.
            if (image.getTag(R.id.meldelor_characters_image_url_tag) != url) {
                loader.cancel(image)
                image.setImageDrawable(null)
                // The tag records the url this view last requested, so a repeat bind with the same
                // url skips this reset.
                image.setTag(R.id.meldelor_characters_image_url_tag, url)
            }
            // FIT_CENTER scales the whole image to fit inside the box; the request also carries
            // ORIGINAL crop and the box width in pixels.
            image.scaleType = ImageView.ScaleType.FIT_CENTER
            loader.load(
                MeldelorImageRequest(
                    image,
                    url,
                    MeldelorImageCrop.ORIGINAL,
                    boxWidthPx,
                ),
            )
        }

        private fun clearImage() {
            image.setImageDrawable(null)
            image.setTag(R.id.meldelor_characters_image_url_tag, null)
        }

        /**
         * Splits on ':' and sets each missing or non-integer side to 1: "16:9" gives (16, 9), "3"
         * gives (3, 1), and null or "wide" gives (1, 1).
         */
        private fun parseRatio(ratio: String?): Pair<Int, Int> {
            val parts = ratio?.split(":")
            return (parts?.getOrNull(0)?.trim()?.toIntOrNull() ?: 1) to
                (parts?.getOrNull(1)?.trim()?.toIntOrNull() ?: 1)
        }

        private companion object {
            /**
             * Fixed box width in dp, converted to pixels on each bind using the display density.
             */
            const val BOX_WIDTH_DP = 220
        }
    }

    /**
     * System line: body text only, with no header, avatar tap or long-press menu.
     */
    class SystemHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val body: TextView = view.findViewById(R.id.meldelor_characters_item_system_body)

        fun bind(item: ChatTimelineItem) {
            body.text = item.body
        }
    }

    /** A character card row rendered by the built-in [CharacterCardView]. */
    class CardHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val avatarImage: ImageView = view.findViewById(R.id.meldelor_characters_item_avatar_image)
        private val avatarInitial: TextView = view.findViewById(R.id.meldelor_characters_item_avatar_initial)
        private val name: TextView = view.findViewById(R.id.meldelor_characters_item_name)
        private val aiBadge: TextView = view.findViewById(R.id.meldelor_characters_item_ai_badge)
        private val time: TextView = view.findViewById(R.id.meldelor_characters_item_time)
        private val card: CharacterCardView = view.findViewById(R.id.meldelor_characters_item_card)
        private val caption: TextView = view.findViewById(R.id.meldelor_characters_item_caption)

        /**
         * Passing cardRendered = false means bindCardCaption always hides the caption on a
         * built-in card.
         */
        fun bind(item: ChatTimelineItem) {
            bindThemHeader(item, avatarImage, avatarInitial, name, aiBadge, time)
            bindCardCaption(caption, item, cardRendered = false)
            // The card view is bound only when the item carries card data.
            item.card?.let { card.bind(it) }
        }
    }

    /** A host-rendered card, delegated to [factory], with the built-in renderer as fallback. */
    class HostCardHolder(
        view: View,
        private val hostView: View,
        private val factory: CardViewFactory,
    ) : RecyclerView.ViewHolder(view) {
        private val avatarImage: ImageView = view.findViewById(R.id.meldelor_characters_item_avatar_image)
        private val avatarInitial: TextView = view.findViewById(R.id.meldelor_characters_item_avatar_initial)
        private val name: TextView = view.findViewById(R.id.meldelor_characters_item_name)
        private val aiBadge: TextView = view.findViewById(R.id.meldelor_characters_item_ai_badge)
        private val time: TextView = view.findViewById(R.id.meldelor_characters_item_time)
        private val fallback: CharacterCardView = view.findViewById(R.id.meldelor_characters_item_card)
        private val slot: View = view.findViewById(R.id.meldelor_characters_item_card_host)
        private val caption: TextView = view.findViewById(R.id.meldelor_characters_item_caption)

        /**
         * An item with no card data gets only its header bound.
         */
        fun bind(item: ChatTimelineItem) {
            bindThemHeader(item, avatarImage, avatarInitial, name, aiBadge, time)
            val display = item.card ?: return
            // When the card has no host envelope, bound is false and the factory's onBind is never
            // called.
            val envelope = display.hostView?.card
            // Host-supplied render robustness: a factory that throws for this particular binding
            // must not crash the timeline — degrade to the built-in renderer instead.
            val bound = envelope != null && runCatching {
                factory.onBind(hostView, envelope)
            }.isSuccess
            // Exactly one of the two is visible: the host slot when onBind succeeded, the built-in
            // card otherwise.
            slot.isVisible = bound
            fallback.isVisible = !bound
            // The caption shows only when the host view rendered, and is read from that host
            // envelope's payload.
            bindCardCaption(caption, item, cardRendered = bound)
            // Always keep the built-in renderer itself in sync too, so a failed `onBind` never
            // leaves stale content from a previous, different binding of this recycled holder.
            fallback.bind(display)
        }
    }

    /**
     * Records which of a text row's shown fields changed; statusChanged covers sendState and
     * showResend together.
     */
    data class TextRowPayload(
        val bodyChanged: Boolean,
        val statusChanged: Boolean,
        val timeChanged: Boolean,
    )

    companion object {
        /**
         * Built-in view types; host card types come from the registry and reach onCreateViewHolder
         * through its else branch.
         */
        const val TYPE_THEM = 0
        const val TYPE_ME = 1
        const val TYPE_CARD = 2
        const val TYPE_IMAGE = 3
        const val TYPE_SYSTEM = 4

        /**
         * Avatar size in dp passed to bindCircleAvatar for every incoming header.
         */
        const val AVATAR_DP = 44

        /**
         * Menu item ids matched in the click listener; display order is set separately when the
         * items are added.
         */
        const val MENU_COPY = 1
        const val MENU_REPORT = 2

        /**
         * Label attached to every clip this adapter copies.
         */
        const val CLIP_LABEL = "meldelor"

        /**
         * Example: a payload caption of "  Hi " on a rendered host card shows "Hi"; a missing,
         * blank or non-String caption, or any built-in card, sets empty text and hides the view.
         */
        fun bindCardCaption(view: TextView, item: ChatTimelineItem, cardRendered: Boolean) {
            // Read off the host-rendered card's envelope payload; only a rendered host card
            // shows a caption.
            val text = if (cardRendered) {
                (item.card?.hostView?.card?.payload?.get("caption") as? String)
                    ?.trim()
                    .orEmpty()
            } else {
                ""
            }
            view.text = text
            view.isVisible = text.isNotEmpty()
        }

        /** The incoming row's header: avatar, sender name, AI badge and time. */
        fun bindThemHeader(
            item: ChatTimelineItem,
            avatarImage: ImageView,
            avatarInitial: TextView,
            name: TextView,
            aiBadge: TextView,
            time: TextView,
        ) {
            // Every call writes the avatar and all three text views, so a recycled row never keeps
            // another sender's name, badge or time.
            bindCircleAvatar(avatarImage, avatarInitial, item.avatarUrl, item.avatarInitial, AVATAR_DP, item.avatarFallbackIconRes)
            name.text = item.senderName
            aiBadge.isVisible = item.showAiBadge
            time.text = item.timeLabel
        }

        /**
         * Long-press menu: copies the item's [ChatTimelineItem.body] to the clipboard and/or
         * opens the report sheet. The menu only offers what the item allows; with neither,
         * long-press is disabled.
         */
        fun bindLongPressActions(row: View, item: ChatTimelineItem, intents: ChatComposerIntents) {
            // With both flags false the listener is removed and long-click is turned off, so a
            // recycled row cannot offer a previous item's menu.
            if (!item.canCopy && !item.canReport) {
                row.setOnLongClickListener(null)
                row.isLongClickable = false
                return
            }
            // A new PopupMenu is built on each long-press from the item captured at bind time;
            // returning true consumes the long-click.
            row.setOnLongClickListener { anchor ->
                PopupMenu(anchor.context, anchor).apply {
                    // Order values 0 and 1 keep Copy above Report when both are present.
                    if (item.canCopy) menu.add(0, MENU_COPY, 0, R.string.meldelor_characters_chat_copy)
                    if (item.canReport) menu.add(0, MENU_REPORT, 1, R.string.meldelor_characters_chat_report)
                    setOnMenuItemClickListener { menuItem ->
                        when (menuItem.itemId) {
                            MENU_COPY -> copyToClipboard(anchor.context, item.body)
                            // beginReport(item) is called only when Report is tapped, and its
                            // result goes straight to the report sheet.
                            MENU_REPORT -> MeldelorReportSheet.open(anchor.context, intents.beginReport(item))
                        }
                        // Returns true for either id, marking the menu click as handled.
                        true
                    }
                    show()
                }
                true
            }
        }

        fun copyToClipboard(context: Context, text: String) {
            // If the clipboard service is missing, the copy ends silently with no toast.
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                ?: return
            clipboard.setPrimaryClip(ClipData.newPlainText(CLIP_LABEL, text))
            // Below Android 13 (API 33), confirm the copy with a toast.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Toast.makeText(context, R.string.meldelor_characters_chat_copied, Toast.LENGTH_SHORT).show()
            }
        }

        /** The [RecyclerView] this view sits in, if any — resolved off the view tree. */
        fun recyclerViewOf(view: View): RecyclerView? =
            generateSequence(view.parent) { (it as? View)?.parent }.filterIsInstance<RecyclerView>().firstOrNull()

        /** The view's on-screen rect, or `null` off a live layout. */
        fun rectOf(view: View): Rect? {
            // A zero size means the view is not laid out or is collapsed, so null is returned
            // instead of an empty rect.
            if (view.width <= 0 || view.height <= 0) return null
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            // Example: a 300 x 150 view at screen (100, 200) yields Rect(100, 200, 400, 350).
            return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
        }

        /**
         * FNV-1a over the key's chars: a deterministic 64-bit id for a given key.
         */
        fun stableIdOf(key: String): Long {
            var hash = -0x340d631b7bdddcdbL // 64-bit FNV offset basis
            // Each char's UTF-16 code is XORed in and the product wraps on Long overflow, so the
            // same key always gives the same id; an empty key returns the starting value.
            key.forEach { char -> hash = (hash xor char.code.toLong()) * 0x100000001b3L }
            return hash
        }

        /**
         * Identity is the key; contents are compared with equals over the whole item, so any field
         * change marks the row as changed.
         */
        val DIFF = object : DiffUtil.ItemCallback<ChatTimelineItem>() {
            override fun areItemsTheSame(oldItem: ChatTimelineItem, newItem: ChatTimelineItem): Boolean =
                oldItem.key == newItem.key

            override fun areContentsTheSame(oldItem: ChatTimelineItem, newItem: ChatTimelineItem): Boolean =
                oldItem == newItem

            /**
             * When only the text fields the Me/Them text holders render changed, emit the
             * changed fields as a payload so the row rebinds in place. Any other field change
             * falls back to the full rebind.
             */
            override fun getChangePayload(oldItem: ChatTimelineItem, newItem: ChatTimelineItem): Any? {
                // Only a text row that kept its kind can get a payload; any other change returns
                // null and ListAdapter rebinds the whole row.
                val textRow = newItem.kind == TimelineItemKind.ME_TEXT || newItem.kind == TimelineItemKind.THEM_TEXT
                if (!textRow || oldItem.kind != newItem.kind) return null
                // Copies the old item with the four text-row fields taken from the new one; if
                // that copy equals newItem, nothing else differs. Example: only sendState went
                // from SENDING to SENT, so the copy matches and the payload has only statusChanged
                // set.
                val onlyTextFieldsChanged = oldItem.copy(
                    body = newItem.body,
                    timeLabel = newItem.timeLabel,
                    sendState = newItem.sendState,
                    showResend = newItem.showResend,
                ) == newItem
                if (!onlyTextFieldsChanged) return null
                return TextRowPayload(
                    bodyChanged = oldItem.body != newItem.body,
                    statusChanged = oldItem.sendState != newItem.sendState ||
                        oldItem.showResend != newItem.showResend,
                    timeChanged = oldItem.timeLabel != newItem.timeLabel,
                )
            }
        }
    }
}
