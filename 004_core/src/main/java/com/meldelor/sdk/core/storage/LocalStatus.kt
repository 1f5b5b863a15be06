/*
 * String constants naming a message's local state: synced, echo, sending or failed.
 */
package com.meldelor.sdk.core.storage

/** 消息本地状态。 */
object LocalStatus {
    const val SYNCED = "synced"
    const val ECHO = "echo"
    /** 发送中。 */
    const val SENDING = "sending"
    /** 发送失败。 */
    const val FAILED = "failed"
}
