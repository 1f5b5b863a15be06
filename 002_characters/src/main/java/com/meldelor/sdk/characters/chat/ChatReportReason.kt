/*
 * Report categories, each paired with a lowercase wire string.
 */
package com.meldelor.sdk.characters.chat

enum class ChatReportReason(val wire: String) {
    SEXUAL("sexual"),
    VIOLENCE("violence"),
    HATE("hate"),
    MINOR("minor"),
    SCAM("scam"),
    OTHER("other"),
}
