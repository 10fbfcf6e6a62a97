package app.torrent.engine

import Ja.q_2
import Ja.s_2
import expo.modules.kotlin.exception.CodedException
import expo.modules.torrentengine.dto.AddTorrentArgsDto
import expo.modules.torrentengine.dto.EngineSettingsDto
import expo.modules.torrentengine.dto.PartialEngineSettingsDto
import expo.modules.torrentengine.dto.TorrentLimitsDto
import k9.u_2
import kotlin.jvm.internal.P_2

open class TorrentEngineModule {

    class StartEngineAction(
        private val settings: EngineSettingsDto,
        private val promise: u_2,
    ) : (ServiceBinder) -> Unit {
        /**
         * Success resolves with null; failure becomes a CodedException with code START_ENGINE.
         */
        override fun invoke(binder: ServiceBinder) {
            binder.getService().startEngine(
                settings,
                StartSuccessCallback(promise),
                StartErrorCallback(promise),
            )
        }
    }

    class TorrentLimitsAction(
        private val torrentId: String,
        private val limits: TorrentLimitsDto,
        private val promise: u_2,
    ) : (TorrentSession) -> Unit {
        /**
         * If setTorrentLimits throws, resolve is never reached and the promise stays unanswered
         * here.
         */
        override fun invoke(session: TorrentSession) {
            session.setTorrentLimits(torrentId, limits)
            promise.resolve(null)
        }
    }

    class TagListAction(
        private val torrentId: String,
        private val tags: List<String>,
        private val promise: u_2,
    ) : (TorrentSession) -> Unit {
        /**
         * The tags list is passed as file priorities for the torrent, then the promise resolves
         * with null.
         */
        override fun invoke(session: TorrentSession) {
            session.setFilePriorities(torrentId, tags)
            promise.resolve(null)
        }
    }

    object StringTypeToken : () -> q_2 {
        override fun invoke(): q_2 = P_2.m(String::class.java)
    }

    class IndexedStringAction(
        private val torrentId: String,
        private val position: Int,
        private val promise: u_2,
    ) : (TorrentSession) -> Unit {
        /**
         * The position is the queue position for the torrent.
         */
        override fun invoke(session: TorrentSession) {
            session.setQueuePosition(torrentId, position)
            promise.resolve(null)
        }
    }

    object IntTypeToken : () -> q_2 {
        /**
         * For Int the primitive type always exists, so the non-null assertion cannot throw.
         */
        override fun invoke(): q_2 = P_2.m(Int::class.javaPrimitiveType!!)
    }

    class FileListResolver(
        private val torrentId: String,
        private val promise: u_2,
    ) : (TorrentSession) -> Unit {
        /**
         * Each tracker of the torrent is turned into a map, and the list goes to promise.g.
         */
        override fun invoke(session: TorrentSession) {
            val trackers = session.getTrackers(torrentId)
            promise.g(trackers.map { TorrentMapper.toTrackerMap(it) })
        }
    }

    object BooleanTypeToken : () -> q_2 {
        /**
         * For Boolean the primitive type always exists, so the non-null assertion cannot throw.
         */
        override fun invoke(): q_2 = P_2.m(Boolean::class.javaPrimitiveType!!)
    }

    object AddTorrentTypeToken : () -> q_2 {
        override fun invoke(): q_2 = P_2.m(AddTorrentArgsDto::class.java)
    }

    class AddTorrentResolver(
        private val dto: AddTorrentArgsDto,
        private val promise: u_2,
    ) : (TorrentSession) -> Unit {
        override fun invoke(session: TorrentSession) {
            // Any kind other than "magnet" or "metainfo" leaves result null, so the promise
            // resolves with null rather than an error.
            val result = when (dto.kind) {
                "magnet" -> {
                    val uri = dto.uri
                    // A null or blank uri goes to promise.h and returns before promise.resolve, so
                    // the promise is answered only once.
                    if (uri.isNullOrBlank()) { promise.h(CodedException("ARG", "magnet uri required", null)); return }
                    // paused is nullable, and comparing with true treats null as not paused.
                    session.addMagnet(uri, dto.downloadDir, dto.paused == true)
                }
                "metainfo" -> {
                    val bytes = dto.bencoded
                    // Same rule as for magnet: a null or blank bencoded value ends here without
                    // adding anything.
                    if (bytes.isNullOrBlank()) { promise.h(CodedException("ARG", "metainfo required", null)); return }
                    session.addTorrentFile(bytes, dto.downloadDir, dto.paused == true)
                }
                else -> null
            }
            // Only infoHash and name reach the caller; any other fields of the added torrent are
            // dropped.
            promise.resolve(
                result?.let {
                    mapOf(
                        "infoHash" to it.infoHash,
                        "name" to it.name,
                    )
                },
            )
        }
    }

    object StringListTypeToken : () -> q_2 {
        override fun invoke(): q_2 =
            P_2.n(List::class.java, s_2.c.d(P_2.m(String::class.java)))
    }

    class UpdateSettingsAction(
        private val settings: PartialEngineSettingsDto,
        private val promise: u_2,
    ) : (TorrentSession) -> Unit {
        override fun invoke(session: TorrentSession) {
            session.updateSettings(settings)
            promise.resolve(null)
        }
    }

    class TripleStringAction(
        private val torrentId: String,
        private val oldPath: String,
        private val newPath: String,
        private val promise: u_2,
    ) : (TorrentSession) -> Unit {
        override fun invoke(session: TorrentSession) {
            session.renameTorrentFile(torrentId, oldPath, newPath)
            promise.resolve(null)
        }
    }

    class SessionInfoResolver(
        private val promise: u_2,
    ) : (TorrentSession) -> Unit {
        override fun invoke(session: TorrentSession) {
            promise.f(TorrentMapper.toSettingsMap(session.getSettings()))
        }
    }

    object EngineSettingsTypeToken : () -> q_2 {
        override fun invoke(): q_2 = P_2.m(EngineSettingsDto::class.java)
    }

    class SessionStatusResolver(
        private val promise: u_2,
        private val module: TorrentEngineModule,
    ) : (TorrentSession?) -> Unit {
        override fun invoke(session: TorrentSession?) {
            // A session that exists but is not running gets the same answer as a null session.
            if (session != null && session.isRunning) {
                promise.f(TorrentMapper.toSessionStatsMap(session.stats))
                return
            }
            // No running session: answer with the module's default stats
            promise.f(getDefaultStats(module))
        }
    }

    object StringArgTypeToken : () -> q_2 {
        override fun invoke(): q_2 = P_2.m(String::class.java)
    }

    object StringValueTypeToken : () -> q_2 {
        override fun invoke(): q_2 = P_2.m(String::class.java)
    }

    object StringParamTypeToken : () -> q_2 {
        override fun invoke(): q_2 = P_2.m(String::class.java)
    }

    object StringListArgTypeToken : () -> q_2 {
        override fun invoke(): q_2 =
            P_2.n(List::class.java, s_2.c.d(P_2.m(String::class.java)))
    }

    class SessionErrorCallback(
        private val promise: u_2,
    ) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            // A null message falls back to "session error"; the throwable is kept as the cause.
            promise.h(CodedException("SESSION", e.message ?: "session error", e))
        }
    }

    class StartSuccessCallback(
        private val promise: u_2,
    ) : () -> Unit {
        override fun invoke() {
            promise.resolve(null)
        }
    }

    class ListPauseAction(
        private val torrentIds: List<String>,
        private val promise: u_2,
    ) : (TorrentSession) -> Unit {
        /**
         * Reannounces every listed torrent, then resolves with null.
         */
        override fun invoke(session: TorrentSession) {
            session.reannounceTorrents(torrentIds)
            promise.resolve(null)
        }
    }

    class QueueListAction(
        private val torrentIds: List<String>,
        private val promise: u_2,
    ) : (TorrentSession) -> Unit {
        override fun invoke(session: TorrentSession) {
            session.forceResumeTorrents(torrentIds)
            promise.resolve(null)
        }
    }

    class ListDeleteAction(
        private val torrentIds: List<String>,
        private val promise: u_2,
    ) : (TorrentSession) -> Unit {
        /**
         * Rechecks every listed torrent, then resolves with null.
         */
        override fun invoke(session: TorrentSession) {
            session.recheckTorrents(torrentIds)
            promise.resolve(null)
        }
    }

    class StartErrorCallback(
        private val promise: u_2,
    ) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            // A null exception message falls back to "Failed to start", and the original throwable
            // is kept as the cause.
            promise.h(CodedException("START_ENGINE", e.message ?: "Failed to start", e))
        }
    }

    class RemoveListAction(
        private val torrentIds: List<String>,
        private val promise: u_2,
    ) : (TorrentSession) -> Unit {
        /**
         * Pauses every listed torrent, then resolves with null.
         */
        override fun invoke(session: TorrentSession) {
            session.pauseTorrents(torrentIds)
            promise.resolve(null)
        }
    }

    class ListRemoveAction(
        private val torrentIds: List<String>,
        private val promise: u_2,
    ) : (TorrentSession) -> Unit {
        /**
         * Resumes every listed torrent, then resolves with null.
         */
        override fun invoke(session: TorrentSession) {
            session.resumeTorrents(torrentIds)
            promise.resolve(null)
        }
    }

    class SetFlagAction(
        private val torrentIds: List<String>,
        private val flag: Boolean,
        private val promise: u_2,
    ) : (TorrentSession) -> Unit {
        /**
         * The flag is passed unchanged as the second argument of removeTorrents.
         */
        override fun invoke(session: TorrentSession) {
            session.removeTorrents(torrentIds, flag)
            promise.resolve(null)
        }
    }
}
