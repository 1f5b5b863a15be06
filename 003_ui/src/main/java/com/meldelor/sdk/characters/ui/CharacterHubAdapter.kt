/*
 * The hub's character rows over HubRowItem, as list rows or as cards depending on the display
 * mode. Each row shows the avatar, the name, the preview (or a typing line, or the draft), the
 * time, the unread badge, the chatted chip and the send marker, and opens the row's chat on tap.
 * Rows are diffed by character id.
 */
package com.meldelor.sdk.characters.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.meldelor.sdk.characters.chat.ChatSendMarker
import com.meldelor.sdk.characters.chat.HubIntents
import com.meldelor.sdk.characters.chat.HubRowItem

internal class CharacterHubAdapter(
    private val intents: HubIntents,
    val mode: HubDisplayMode,
) : ListAdapter<HubRowItem, CharacterHubAdapter.RowHolder>(DIFF) {

    override fun getItemViewType(position: Int): Int = mode.viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val layout = when (HubDisplayMode.ofViewType(viewType)) {
            HubDisplayMode.LIST -> R.layout.meldelor_characters_hub_row
            HubDisplayMode.CARD -> R.layout.meldelor_characters_hub_card
        }
        return RowHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false), intents)
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) = holder.bind(getItem(position))

    class RowHolder(view: View, private val intents: HubIntents) : RecyclerView.ViewHolder(view) {
        private val avatarImage: ImageView = view.findViewById(R.id.meldelor_characters_hub_row_avatar_image)
        private val avatarInitial: TextView = view.findViewById(R.id.meldelor_characters_hub_row_avatar_initial)
        private val name: TextView = view.findViewById(R.id.meldelor_characters_hub_row_name)
        private val preview: TextView = view.findViewById(R.id.meldelor_characters_hub_row_preview)
        private val time: TextView = view.findViewById(R.id.meldelor_characters_hub_row_time)
        private val unread: TextView = view.findViewById(R.id.meldelor_characters_hub_row_unread)
        private val chatted: TextView = view.findViewById(R.id.meldelor_characters_hub_row_chatted)

        fun bind(item: HubRowItem) {
            val context = itemView.context
            bindCircleAvatar(avatarImage, avatarInitial, item.avatarUrl, item.avatarInitial, AVATAR_DP, item.systemFallbackIconRes)
            name.text = item.name
            // The marker and the draft label lead the preview, the way the inbox shows them.
            val lead = when {
                item.typing -> context.getString(R.string.meldelor_characters_hub_typing)
                item.sendMarker == ChatSendMarker.FAILED -> "! "
                item.sendMarker == ChatSendMarker.SENDING -> context.getString(R.string.meldelor_characters_chat_status_sending) + " "
                item.hasDraft -> "[" + context.getString(R.string.meldelor_characters_hub_draft) + "] "
                else -> ""
            }
            preview.text = if (item.typing) lead else lead + item.preview
            time.text = item.previewTimeText
            unread.visibility = if (item.hasUnread) View.VISIBLE else View.GONE
            unread.text = if (item.unread > 99) "99+" else item.unread.toString()
            chatted.visibility = if (item.showChattedChip && item.chatted) View.VISIBLE else View.GONE
            itemView.setOnClickListener { intents.open(item) }
        }
    }

    private companion object {
        const val AVATAR_DP = 48

        val DIFF = object : DiffUtil.ItemCallback<HubRowItem>() {
            override fun areItemsTheSame(oldItem: HubRowItem, newItem: HubRowItem) = oldItem.characterId == newItem.characterId
            override fun areContentsTheSame(oldItem: HubRowItem, newItem: HubRowItem) = oldItem == newItem
        }
    }
}
