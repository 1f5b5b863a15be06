/*
 * Grants chat quota through the API, then stores the server's remaining count locally, releases
 * the token's pending grant and kicks a sync. The returned grant carries both the requested source
 * and the source the server reports.
 */
package com.meldelor.sdk.characters.chat

internal suspend fun DefaultChatClient.grantChatQuotaDetailed(
    source: QuotaGrantSource,
    characterId: String,
    amount: Int,
    hostToken: String,
): ChatQuotaGrant {
    val isAd = source == QuotaGrantSource.AD
    val resp = try {
        api.grantChatQuota(characterId, amount, hostToken, source)
    } catch (err: ImGrantDailyCapException) {
        // Hitting the daily cap means no ad grants are left today, so the local ad counter is
        // zeroed before the error is rethrown.
        if (isAd) quota.updateAdGrantsRemainingToday(0)
        throw err
    }

    // Release anything waiting on this token and push a sync right away.
    dropPendingGrant(hostToken)
    quota.update(characterId, remaining = resp.remaining, unlimited = false)
    // The ad counter drops only when the request was an ad and the server also reports the grant
    // as an ad.
    if (isAd && resp.source == QuotaGrantSource.AD) {
        quota.decrementAdGrantsRemainingToday()
    }
    syncKick?.invoke()
    return ChatQuotaGrant(
        quota = ChatQuota(characterId = characterId, remaining = resp.remaining, unlimited = false),
        requestedSource = source,
        recordedSource = resp.source,
    )
}
