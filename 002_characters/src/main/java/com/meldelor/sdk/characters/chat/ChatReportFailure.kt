/*
 * Lists reasons a report fails: a general failure or an unrecognized room.
 */
package com.meldelor.sdk.characters.chat

/** Why a report could not be made. */
enum class ChatReportFailure {
    FAILED,
    UNKNOWN_ROOM,
}
