package com.meldelor.sdk.characters.chat

import java.io.IOException

/** The report was rejected because the room is unknown. */
class ImReportUnknownRoomException(
    message: String = "UNKNOWN_ROOM",
) : IOException(message)
