package com.meldelor.sdk.characters

import java.io.IOException

/** Server/transport failure for a roster fetch; carries [httpStatus] and the envelope [code]. */
public class RosterApiException(
    public val httpStatus: Int,
    public val code: Int,
    message: String,
) : IOException(message)
