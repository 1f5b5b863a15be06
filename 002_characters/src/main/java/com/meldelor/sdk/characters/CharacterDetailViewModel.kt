/*
 * Backs a character detail screen. A single load flow holding Loading, Failed or Ready is folded
 * into a display state that hosts observe. Intents act on that flow: they refresh the detail, pass
 * a featured series to the host opener, or toggle like and favorite. Loading starts in init unless
 * a prefetched detail is given. Reactions flip optimistically, then write through the source. The
 * reply settles the counts, while a failure reverts the flip and emits on a buffered failure
 * stream.
 */
package com.meldelor.sdk.characters

import android.util.Log
import com.meldelor.sdk.characters.chat.avatarInitialOf
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class CharacterDetailViewModel @JvmOverloads constructor(
    internal val characterId: String,
    private val seed: CharacterSummary? = null,
    internal val source: CharacterDetailSource = CharacterDetails,
    mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    parentScope: CoroutineScope? = null,
    private val dramaOpener: DramaEpisodeOpener? = MeldelorCharacters.currentDramaEpisodeOpener(),
    prefetched: CharacterDetail? = null,
) : CharacterDetailIntents {

    // Only a scope created here is cancelled by close().
    private val ownsScope = parentScope == null
    /**
     * The SupervisorJob keeps one failed launch from cancelling its siblings. When a parent scope
     * is given, every coroutine here lives and dies with that parent.
     */
    private val scope = parentScope ?: CoroutineScope(SupervisorJob() + mainDispatcher)

    /**
     * All screen state derives from this one flow, so every intent reads and writes it rather than
     * keeping copies.
     */
    internal val load = MutableStateFlow<DetailLoad>(
        if (prefetched != null) DetailLoad.Ready(prefetched) else DetailLoad.Loading,
    )

    // Guards against a second like/favorite write while one is still pending.
    private val likeInFlight = AtomicBoolean()
    private val favoriteInFlight = AtomicBoolean()

    /**
     * The extra buffer lets tryEmit succeed without suspending while collectors lag. With no
     * collector and no replay, an emitted failure is simply dropped.
     */
    internal val failures = MutableSharedFlow<CharacterReactionFailure>(extraBufferCapacity = 4)

    /**
     * The initial value is folded synchronously, so state.value is already valid before the
     * dispatcher runs. Eagerly keeps the mapping active for the scope's whole life, even with no
     * observers.
     */
    val state: StateFlow<CharacterDetailState> = load.map(::fold)
        .stateIn(scope, SharingStarted.Eagerly, fold(load.value))

    val reactionFailures: SharedFlow<CharacterReactionFailure> = failures.asSharedFlow()

    init {
        // This init block is placed after state's declaration, so the Loading written by refresh
        // reaches an already built state flow.
        if (prefetched == null) refresh()
    }

    fun observe(onState: (CharacterDetailState) -> Unit): AutoCloseable {
        // Callbacks run on the scope's dispatcher. StateFlow conflates, so a slow callback may
        // skip intermediate states, but it always ends on the latest one.
        val job = scope.launch { state.collect { onState(it) } }
        return AutoCloseable { job.cancel() }
    }

    fun observeReactionFailures(onFailure: (CharacterReactionFailure) -> Unit): AutoCloseable {
        // No replay is configured, so only failures emitted after this collector starts are
        // delivered.
        val job = scope.launch { reactionFailures.collect { onFailure(it) } }
        return AutoCloseable { job.cancel() }
    }

    override fun retry() {
        // A retry from Ready also falls back to Loading, so the screen shows only seed
        // placeholders until the fetch ends.
        refresh()
    }

    override fun openSeries(key: String) {
        val opener = dramaOpener
        if (opener == null) {
            Log.w(DETAIL_LOG_TAG, missingOpenerMessage(characterId, key))
            return
        }

        // A key can only be checked against a loaded detail, so taps made while Loading or Failed
        // are dropped.
        val detail = (load.value as? DetailLoad.Ready)?.detail
        if (detail == null) {
            Log.w(
                DETAIL_LOG_TAG,
                "参演剧集点击被丢弃：详情还没到手，无从知道 `$key` 是哪一部" +
                    "（characterId=`$characterId`，phase=${state.value.phase}）。" +
                    "SDK 不拿着一个未经校验的 dramaId 去叫宿主 —— 那可能打开一部用户没点过的剧。" +
                    "重试或等详情加载完成后再点。",
            )
            return
        }

        // Only a key that belongs to the loaded detail may be handed to the host.
        val series = detail.featuredSeries.firstOrNull { it.dramaId == key }
        // For example, if the loaded detail lists dramaIds a and b, a key c is refused and both
        // valid ids are logged.
        if (series == null) {
            Log.w(
                DETAIL_LOG_TAG,
                "参演剧集点击被丢弃：dramaId=`$key` 不在当前详情的 featuredSeries 里" +
                    "（characterId=`$characterId`，本页有 ${detail.featuredSeries.joinToString {
                        "`${it.dramaId}`"
                    }}）。宁可不响应，也不能让宿主打开一部用户没点过的剧。自绘详情页的" +
                    "宿主请原样回传 CharacterDetailSeriesRow.key，不要自己拼 id。",
            )
            return
        }

        // A throwing host opener is logged, not propagated.
        runCatching {
            // The envelope is built from the matched series, so the episode id, title and cover
            // all come from loaded data rather than from the caller.
            opener.onOpen(
                MeldelorCharacters.dramaEpisodeEnvelope(
                    dramaId = series.dramaId,
                    episodeId = series.episodeId,
                    title = series.title,
                    coverUrl = series.coverUrl,
                ),
            )
        }.onFailure {
            Log.w(
                DETAIL_LOG_TAG,
                "参演剧集已交给宿主，但宿主注册的 DramaEpisodeOpener 抛了异常" +
                    "（characterId=`$characterId`，dramaId=`${series.dramaId}`," +
                    "episodeId=`${series.episodeId}`）。SDK 接住了它 —— 详情页不会被" +
                    "带走，用户可以再点一次或返回；但**这一次跳转没有发生**，原因在下面的" +
                    "堆栈里，请在宿主侧修。已知形态：0221 那次是 startActivity 拿到的 context " +
                    "链被剪断。",
                it,
            )
        }
    }

    private fun refresh() {
        // This is set before launching so the phase switches to LOADING immediately.
        load.value = DetailLoad.Loading
        scope.launch {
            // Any thrown failure collapses to Failed, and the cause is not kept. A success
            // replaces whatever detail was there.
            load.value = runCatchingCancellable { source.detail(characterId) }
                .fold(
                    onSuccess = { DetailLoad.Ready(it) },
                    onFailure = { DetailLoad.Failed },
                )
        }
    }

    override fun toggleLike() {
        // Counts move by one and are floored at zero: an inconsistent liked detail with 0 likes
        // stays at 0 when unliked. The settled detail is then mirrored into CharacterRoster.
        toggle(
            inFlight = likeInFlight,
            kind = CharacterReactionFailure.LIKE,
            currentOn = { it.isLiked },
            optimistic = { d, on ->
                d.copy(isLiked = on, likeCount = (d.likeCount + if (on) 1 else -1).coerceAtLeast(0))
            },
            write = { on -> source.setLiked(characterId, on) },
            settle = { d, r -> d.copy(isLiked = r.on, likeCount = settleCount(d.likeCount, r.count)) },
            mirror = { CharacterRoster.applyLike(characterId, it.isLiked, it.likeCount) },
        )
    }

    override fun toggleFavorite() {
        // Works like toggleLike on the favorite fields, but the mirror step does nothing, so no
        // roster is updated.
        toggle(
            inFlight = favoriteInFlight,
            kind = CharacterReactionFailure.FAVORITE,
            currentOn = { it.isFavorited },
            optimistic = { d, on ->
                d.copy(
                    isFavorited = on,
                    favoriteCount = (d.favoriteCount + if (on) 1 else -1).coerceAtLeast(0),
                )
            },
            write = { on -> source.setFavorited(characterId, on) },
            settle = { d, r ->
                d.copy(isFavorited = r.on, favoriteCount = settleCount(d.favoriteCount, r.count))
            },
            mirror = { },
        )
    }

    // Applies the flip optimistically, then writes it; on failure the previous on-state is restored.
    private fun toggle(
        inFlight: AtomicBoolean,
        kind: CharacterReactionFailure,
        currentOn: (CharacterDetail) -> Boolean,
        optimistic: (CharacterDetail, Boolean) -> CharacterDetail,
        write: suspend (Boolean) -> CharacterReaction,
        settle: (CharacterDetail, CharacterReaction) -> CharacterDetail,
        mirror: (CharacterDetail) -> Unit,
    ) {
        // Toggles do nothing unless a detail is loaded.
        val ready = load.value as? DetailLoad.Ready ?: return

        // Only the caller that flips the flag proceeds, so repeated taps during a pending write
        // are ignored. Like and favorite have separate flags and can be pending together.
        if (!inFlight.compareAndSet(false, true)) return

        val before = ready.detail
        // The target is taken from the pre-flip detail, and the same snapshot later decides what a
        // revert restores.
        val target = !currentOn(before)

        load.value = DetailLoad.Ready(optimistic(before, target))

        scope.launch {
            val outcome = runCatchingCancellable { write(target) }
            // load is re-read after the write rather than reusing the optimistic copy, so changes
            // made meanwhile, such as the other reaction settling, are kept.
            val current = load.value
            load.value = outcome.fold(
                onSuccess = { r ->
                    (current as? DetailLoad.Ready)?.let {
                        // Settling applies the server's on-state. For the count, a server value of
                        // -1 keeps the optimistic 11, while a server value of 15 replaces it.
                        val settled = settle(it.detail, r)

                        mirror(settled)
                        DetailLoad.Ready(settled)
                    } ?: current
                },
                onFailure = {
                    failures.tryEmit(kind)

                    (current as? DetailLoad.Ready)?.let {
                        // The revert reapplies optimistic with the original on-state, which steps
                        // the count back. Unliked with 10 likes goes to liked with 11, and a
                        // failure then gives unliked with 10. If load is no longer Ready, it is
                        // left as found.
                        DetailLoad.Ready(optimistic(it.detail, currentOn(before)))
                    } ?: current
                },
            )
            // The flag is released only after load holds the final value, so the next tap starts
            // from settled data.
            inFlight.set(false)
        }
    }

    fun close() {
        // Cancelling stops observers and pending writes. When a parent scope was given, this call
        // does nothing.
        if (ownsScope) scope.cancel()
    }

    /**
     * This runs for every load emission and for the initial value.
     */
    private fun fold(load: DetailLoad): CharacterDetailState = when (load) {
        is DetailLoad.Ready -> ready(load.detail)
        DetailLoad.Loading -> placeholder(CharacterDetailPhase.LOADING)
        DetailLoad.Failed -> placeholder(CharacterDetailPhase.ERROR)
    }

    // Shows only what the seed summary already knows while loading or after a failure.
    private fun placeholder(phase: CharacterDetailPhase) = CharacterDetailState(
        phase = phase,
        name = seed?.name.orEmpty(),
        avatarInitial = seed?.name?.let(::avatarInitialOf).orEmpty(),
        portraitUrl = seed?.avatarUrl.orEmpty(),
        roleBadge = "",
        roleBadgeVisible = false,
        fansLabel = "",
        fansVisible = false,
        headline = "",
        headlineVisible = false,
        subheadline = "",
        subheadlineVisible = false,
        about = "",
        aboutVisible = false,
        tags = emptyList(),
        tagsVisible = false,
        series = emptyList(),
        seriesVisible = false,
        liked = false,
        likeLabel = "",
        favorited = false,
        favoriteLabel = "",
        reactionsVisible = false,
    )

    private fun ready(detail: CharacterDetail): CharacterDetailState {
        // This runs on every fold of a Ready load, which is why the warning is guarded to fire
        // only once.
        if (detail.featuredSeries.isNotEmpty() && dramaOpener == null) warnMissingOpenerOnce(detail)

        return CharacterDetailState(
            phase = CharacterDetailPhase.READY,
            name = detail.name,
            avatarInitial = avatarInitialOf(detail.name),
            // Falls back to the avatar when there is no portrait.
            portraitUrl = detail.portraitUrl.ifBlank { detail.avatarUrl.orEmpty() },
            roleBadge = detail.roleBadge,
            roleBadgeVisible = detail.roleBadge.isNotBlank(),
            fansLabel = detail.fansLabel,
            fansVisible = detail.fansLabel.isNotBlank(),
            headline = detail.headline,
            headlineVisible = detail.headline.isNotBlank(),
            subheadline = detail.subheadline,
            subheadlineVisible = detail.subheadline.isNotBlank(),
            about = detail.about,
            aboutVisible = detail.about.isNotBlank(),
            tags = detail.tags,
            tagsVisible = detail.tags.isNotEmpty(),
            series = detail.featuredSeries.map(::toRow),
            seriesVisible = detail.featuredSeries.isNotEmpty(),
            liked = detail.isLiked,
            likeLabel = compactCountOf(detail.likeCount),
            favorited = detail.isFavorited,
            favoriteLabel = compactCountOf(detail.favoriteCount),
            reactionsVisible = true,
        )
    }

    // Logged at most once per process.
    private fun warnMissingOpenerOnce(detail: CharacterDetail) {
        // Only the caller that flips the flag from false writes the log.
        if (!missingOpenerWarned.compareAndSet(false, true)) return

        Log.w(
            DETAIL_LOG_TAG,
            "参演剧集全部不可点：宿主从未调用 " +
                "MeldelorCharacters.registerDramaEpisodeOpener（characterId=`$characterId`，" +
                "本页 ${detail.featuredSeries.size} 部）。${missingOpenerHowTo()}\n" +
                "  这不是崩溃，也不会再提示第二次；确实不需要跳播放页的宿主忽略即可。",
        )
    }

    /**
     * The row key is the raw dramaId, which openSeries matches back against the loaded detail.
     * tappable is true only when an opener exists.
     */
    private fun toRow(series: CharacterFeaturedSeries) = CharacterDetailSeriesRow(
        key = series.dramaId,
        title = series.title,
        coverUrl = series.coverUrl,
        tagline = series.tagline,
        taglineVisible = series.tagline.isNotBlank(),
        likesLabel = series.likesLabel,
        likesVisible = series.likesLabel.isNotBlank(),
        tappable = dramaOpener != null,
    )

    /**
     * Loading and Failed carry no data. Only Ready holds a detail, which fold, toggle and
     * openSeries unwrap.
     */
    internal sealed interface DetailLoad {

        object Loading : DetailLoad

        object Failed : DetailLoad

        data class Ready(val detail: CharacterDetail) : DetailLoad
    }

    private companion object {

        /**
         * This is the same floored ±1 step as the inline count updates: bump(0, false) is 0 and
         * bump(4, true) is 5.
         */
        fun bump(count: Int, on: Boolean): Int = (count + if (on) 1 else -1).coerceAtLeast(0)

        // A negative server count means "unknown"; keep the optimistic value then.
        fun settleCount(optimistic: Int, fromServer: Int): Int =
            if (fromServer < 0) optimistic else fromServer
    }
}
