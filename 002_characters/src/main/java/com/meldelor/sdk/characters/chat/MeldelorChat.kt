/*
 * Keeps one process-wide IM runtime that wires a Room-backed local store, a layered sync store, a
 * long-poll sync engine and a chat client together, then starts their background work. start
 * builds the runtime at most once, and stop tears it down and clears it so a later start rebuilds
 * everything from scratch. Room metadata produced by sync is forwarded to the client, while cache
 * clears and push wakeups are routed to the engine through global hooks that shutdown removes
 * again.
 */
package com.meldelor.sdk.characters.chat

import android.app.Application
import android.content.Context
import android.util.Log
import com.meldelor.sdk.characters.CharacterRoster
import com.meldelor.sdk.core.Meldelor
import com.meldelor.sdk.core.push.MeldelorPush
import com.meldelor.sdk.core.storage.ImCacheWipe
import com.meldelor.sdk.core.storage.RoomImLocalStore
import com.meldelor.sdk.core.storage.RoomSyncStore
import com.meldelor.sdk.core.storage.MeldelorCacheHooks
import com.meldelor.sdk.core.storage.MeldelorDatabases
import com.meldelor.sdk.core.sync.ActivityLifecycleForegroundSource
import com.meldelor.sdk.core.sync.AndroidNetworkMonitor
import com.meldelor.sdk.core.sync.HttpSyncApi
import com.meldelor.sdk.core.sync.ServerClock
import com.meldelor.sdk.core.sync.SyncEngine
import com.meldelor.sdk.core.sync.SyncEngineListener
import com.meldelor.sdk.core.sync.SyncLifecycleController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/**
 * IM 子 SDK 入口。持有 IM 运行期的全部句柄。
 */
object MeldelorChat {
    /**
     * Null means not started or already stopped; only start and stop assign it, and both do so
     * inside synchronized(this). Volatile, because start and clientOrNull read it without the lock.
     */
    @Volatile
    private var runtime: ChatRuntime? = null

    /** 启动 IM：装配本地存储与同步引擎，并拉起后台任务。幂等。 */
    @JvmStatic
    fun start(context: Context): ChatClient = runtime?.client ?: synchronized(this) {
        // The second read inside the lock makes two racing callers share one runtime instead of
        // each building one; applicationContext keeps the runtime from holding a caller's
        // Activity.
        runtime?.client ?: ChatRuntime.create(context.applicationContext).also { runtime = it }.client
    }

    /** 已启动则返回客户端，否则 null。 */
    @JvmStatic
    fun clientOrNull(): ChatClient? = runtime?.client

    /**
     * Calling stop when nothing is running only takes the lock and does nothing else.
     */
    @JvmStatic
    fun stop() = synchronized(this) { runtime?.shutdown(); runtime = null }

    private class ChatRuntime private constructor(
        val client: DefaultChatClient,
        private val engine: SyncEngine,
        private val lifecycle: SyncLifecycleController,
        private val scope: CoroutineScope,
        private val watchdog: ScheduledExecutorService,
    ) {
        /**
         * Both global hooks are cleared before the engine stops, so cache clears or push kicks
         * that arrive later no longer reach this engine.
         */
        fun shutdown() {
            MeldelorCacheHooks.installImClearer(null)
            MeldelorPush.installSyncKick(null)
            lifecycle.detach()
            engine.shutdown()
            scope.cancel()
            watchdog.shutdownNow()
        }

        companion object {
            fun create(appContext: Context): ChatRuntime {
                val rt = Meldelor.runtime
                val userKey = rt.config.userKey
                val baseUrl = rt.config.normalizedBaseUrl

                val db = MeldelorDatabases.openCore(appContext)
                val localStore = RoomImLocalStore(db)
                val quota = QuotaStore()
                // metaSink 是回调中转：client 要在 syncStore 之上构造，构造完成后再赋值。
                var metaSink: DefaultChatClient? = null
                val presentations = SharedPreferencesRoomPresentationStore.create(appContext)
                // Writes pass from the guard through the metadata, quota-tracking and Room layers;
                // room metadata goes to metaSink, and any that arrives before the client is
                // assigned is dropped by the safe call.
                val syncStore = CacheClearGuardSyncStore(
                    RoomMetaSyncStore(QuotaTrackingSyncStore(RoomSyncStore(db), quota), presentations) { roomId, meta ->
                        metaSink?.onSyncRoomMeta(roomId, meta)
                    },
                )
                // A daemon thread means this executor alone does not keep the process alive;
                // shutdown stops it with shutdownNow.
                val watchdog = Executors.newSingleThreadScheduledExecutor { r ->
                    Thread(r, "meldelor-sync-watchdog").apply { isDaemon = true }
                }
                val syncApi = HttpSyncApi(rt.httpClients.longPoll, baseUrl, watchdog)
                val network = AndroidNetworkMonitor(appContext)
                val serverClock = ServerClock()
                val engine = SyncEngine(
                    userKey = userKey,
                    store = syncStore,
                    api = syncApi,
                    network = network,
                    listener = object : SyncEngineListener {
                        override fun onUnexpectedError(error: Throwable) {
                            Log.e("MeldelorSync", "sync 非受检异常（已退避续命）", error)
                        }
                    },
                    serverClock = serverClock,
                )
                // SupervisorJob lets one failed launch below fail without cancelling the other
                // startup tasks.
                val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
                val imApi = HttpImApi(rt.httpClients.standard, baseUrl)
                val client = DefaultChatClient(
                    userKey = userKey,
                    store = localStore,
                    imApi = imApi,
                    quotaStore = quota,
                    // 懒读当前会话的用户 id：换号无需重建 client。
                    ownerUserId = { Meldelor.currentSession()?.user?.id ?: "" },
                    onSyncKick = { engine.ensureSyncAlive() },
                    serverTimeNoSeqMs = serverClock::nowMs,
                    network = network,
                    scope = scope,
                    pendingGrantStore = SharedPreferencesPendingGrantStore.create(appContext),
                    selfIdentityStore = SharedPreferencesSelfIdentityStore.create(appContext),
                )
                // Only from this point does sync room metadata reach the client.
                metaSink = client
                client.hydrateRoomPresentations(presentations)

                // 缓存清理钩子：先让旧写入失效，再清库、清房间描述与角色名册，并唤醒同步。
                MeldelorCacheHooks.installImClearer {
                    syncStore.bumpEpoch()
                    val stats = ImCacheWipe.wipe(db, null)
                    presentations.clear(userKey)
                    CharacterRoster.clear()
                    engine.ensureSyncAlive()
                    // The hook returns the wipe statistics paired with true.
                    stats to true
                }

                // The engine starts before the client tasks launch, and each task runs
                // independently on the IO scope.
                engine.start()
                // Sync polls in the foreground only: backgrounding stops it after a grace period.
                val lifecycle = SyncLifecycleController(engine, ActivityLifecycleForegroundSource(appContext as Application))
                lifecycle.attach()
                scope.launch { client.resumePendingSends() }
                scope.launch { client.deliverPendingGrants() }
                scope.launch { client.hydrateRoomKinds() }
                scope.launch { client.warmRoomIndex() }
                // 推送唤醒同步：hintId 交给 engine.ensureSyncAlive。
                MeldelorPush.installSyncKick { hintId -> engine.ensureSyncAlive(hintId) }
                // Session readiness is signalled only once the sync kick is in place.
                MeldelorPush.notifySessionReady()

                return ChatRuntime(client, engine, lifecycle, scope, watchdog)
            }
        }
    }
}
