/*
 * IllegalStateException subtype carrying a message, catchable apart from other state errors.
 */
package com.meldelor.sdk.core.storage

class MeldelorNonMainProcessException(message: String) : IllegalStateException(message)
