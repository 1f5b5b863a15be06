@file:JvmName("SectionParserKt")

package com.meldelor.sdk.core.feed

import kotlin.jvm.JvmField

/**
 * Shared process-wide [SectionParser].
 */
@JvmField
val globalSectionParser: SectionParser = SectionParser()
