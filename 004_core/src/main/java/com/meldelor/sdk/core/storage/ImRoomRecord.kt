package com.meldelor.sdk.core.storage

/** 房间元数据：房间状态 + 輕量展示快照。 */
data class ImRoomRecord(
    val roomId: String,
    val updatedAt: Long,
    val kind: String? = null,
    val displayName: String? = null,
    val hiddenFromRoomList: Boolean? = null,
    /** 房间头像；为 null 表示未知。 */
    val avatarUrl: String? = null,
)
