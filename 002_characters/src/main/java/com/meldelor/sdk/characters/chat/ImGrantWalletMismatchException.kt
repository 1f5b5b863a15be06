package com.meldelor.sdk.characters.chat

import java.io.IOException

/** The grant token's wallet does not match the session user's wallet. */
class ImGrantWalletMismatchException(
    message: String = "GRANT_WALLET_MISMATCH",
) : IOException(message)
