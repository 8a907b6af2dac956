/*
 * Runs one of thirty small actions, chosen by the integer kind given at construction, and casts
 * target to the type that branch expects. A kind paired with the wrong target type fails with a
 * ClassCastException only when run() executes. The branches cover fragment state, process
 * lifecycle events, emoji font loading, activity recreation, camera controller state changes,
 * worker and tracker updates, side-sheet settling, and flushing a pending queue under its lock.
 * Any kind outside 0 through 28 takes the Refresher branch.
 */
package app.dispatch

import activities.Recreation
import activities.RecreationWatcher
import android.app.Activity
import android.graphics.Typeface
import android.hardware.camera2.CameraDevice
import android.os.Build
import android.os.Trace
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.FragmentManager
import androidx.core.provider.FontsContractCompat
import androidx.core.util.Preconditions
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import camera.CameraCloseTask
import camera.CameraController
import camera.CameraResumeTask
import camera.CameraStates
import camera.CaptureSessionState
import camera.PendingQueue
import camera.ReopenTask
import camera.SessionHolder
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.sidesheet.SideSheetBehavior
import common.Support
import concurrent.PendingResult
import data.ClearableStore
import data.MappedFiles
import java.nio.MappedByteBuffer
import jobs.Job
import loaders.Refresher
import ops.Operation
import sheets.SettleTask
import tasks.IndexedRunnable
import tracing.TraceState
import tracking.Tracker
import typefaces.TypefaceSupport
import workers.Worker
import workers.WorkerHandle
import workers.WorkerLoop
import workers.WorkerMap

/** Runs one of several small posted tasks on [target], chosen by [kind]. */
class TaskRunnable(@JvmField val kind: Int, @JvmField val target: Any?) : Runnable {
    /**
     * Each branch ends with its own return, so one call performs exactly one action. Its only
     * effects are on target or on objects reached through it.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Every cast in this chain must succeed. Only the final controller may be null,
                // and a null controller makes this kind do nothing.
                val controller = ((target as Holder).content as Container).controller as Controller?
                if (controller != null) {
                    val state = controller.state
                    Support.checkThread()
                    // scheduled is set at most once, and never on a state that is already done. A
                    // repeat run with scheduled already true changes nothing.
                    if (!state.done && !state.scheduled) {
                        state.scheduled = true
                    }
                }
                return
            }
            1 -> {
                val executor = target as androidx.activity.k_2
                // With no pending task nothing runs, so running this again after the task has been
                // cleared is a no-op.
                val runnable = executor.pendingTask
                if (runnable != null) {
                    runnable.run()
                    // pendingTask is cleared only after run() returns. If run() throws, it stays set.
                    executor.pendingTask = null
                }
                return
            }
            2 -> {
                androidx.activity.q_2.b(target as androidx.activity.q_2)
                return
            }
            3 -> {
                val loader = target as androidx.emoji2.text.FontRequestMetadataLoader
                // The callback is checked under loader.lock before any font work. If it is already
                // null, the whole fetch is skipped.
                synchronized(loader.lock) {
                    if (loader.callback == null) {
                        return
                    }
                }
                try {
                    // The font lookup runs outside loader.lock, so the lock is not held while
                    // fonts are retrieved.
                    val info = loader.retrieveFontInfo()
                    val code = info.resultCode
                    if (code == FontsContractCompat.Columns.RESULT_CODE_FONT_UNAVAILABLE) {
                        synchronized(loader.lock) {}
                    }
                    // Any result code other than RESULT_CODE_OK throws here, so it ends up in the failure path
                    // below.
                    if (code != FontsContractCompat.Columns.RESULT_CODE_OK) {
                        throw RuntimeException("fetchFonts result is not OK. ($code)")
                    }
                    // Trace sections nest here. The outer buildTypeface section wraps the
                    // createFromFontInfo and MetadataRepo.create sections, and each catch ends its
                    // own section before rethrowing. For example, a throw inside
                    // MetadataRepo.create ends the inner section, and the outer catch then ends
                    // buildTypeface, so begin and end calls stay paired.
                    val repo = try {
                        TraceState.level
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val context = loader.context
                        val infos = arrayOf(info)
                        val factory = TypefaceSupport.factory
                        Trace.beginSection(Support.sectionName("TypefaceCompat.createFromFontInfo"))
                        val typeface: Typeface? = try {
                            factory.createFromFontInfo(context, infos, Typeface.NORMAL)
                        } catch (e: Throwable) {
                            Trace.endSection()
                            throw e
                        }
                        Trace.endSection()
                        // The font file is mapped after the typeface is built. A null buffer and a
                        // null typeface lead to the same "Unable to open file." failure.
                        val buffer: MappedByteBuffer? = MappedFiles.mapFont(loader.context, info.source)
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        val created = try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            // The repo pairs the built typeface with metadata read from the mapped
                            // buffer.
                            androidx.emoji2.text.MetadataRepo(typeface, MappedFiles.readMetadata(buffer))
                        } catch (e: Throwable) {
                            TraceState.level
                            Trace.endSection()
                            throw e
                        }
                        Trace.endSection()
                        created
                    } catch (e: Throwable) {
                        TraceState.level
                        Trace.endSection()
                        throw e
                    }
                    Trace.endSection()
                    // The callback is read again under the lock instead of reusing the first
                    // check. If it is null by now, the finished repo is simply dropped.
                    synchronized(loader.lock) {
                        val callback = loader.callback
                        if (callback != null) {
                            callback.complete(repo)
                        }
                    }
                    // cleanUp() runs after both success and failure, so cleanup does not depend on the
                    // outcome.
                    loader.cleanUp()
                    return
                } catch (e: Throwable) {
                    // A throwable from the result-code check, typeface creation, mapping or
                    // metadata reading lands here. It is passed to fail() only if a callback is
                    // still set.
                    synchronized(loader.lock) {
                        val callback = loader.callback
                        if (callback != null) {
                            callback.fail(e)
                        }
                    }
                    loader.cleanUp()
                    return
                }
            }
            4 -> {
                val fragment = target as Fragment
                val manager = fragment.childFragmentManager
                manager.fragmentStore.restoreSaveState(fragment.savedFragmentState)
                // savedFragmentState is cleared after being handed to the manager, so the same bundle
                // is not passed twice.
                fragment.savedFragmentState = null
                return
            }
            5 -> {
                val iterator = (target as FragmentManager).listeners.iterator()
                if (iterator.hasNext()) {
                    iterator.next()
                    throw ClassCastException()
                }
                return
            }
            6 -> {
                val owner = target as ProcessLifecycleOwner
                val registry = owner.registry
                // ON_PAUSE is sent only when resumedCounter is 0. ON_STOP also requires pauseSent, so
                // a stop is never sent before the matching pause.
                if (owner.resumedCounter == 0) {
                    // pauseSent is set before ON_PAUSE is dispatched, so observers reacting to the
                    // pause already see it as true.
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    // stopSent is set only after ON_STOP has been handled by the registry.
                    owner.stopSent = true
                }
                return
            }
            7 -> {
                val task = target as CameraCloseTask
                // tryOpen(false) is called only while the controller is still in state 4. Any
                // other state leaves the controller untouched.
                if (task.controller.state == 4) {
                    task.controller.tryOpen(false)
                }
                return
            }
            8 -> {
                val task = target as CameraResumeTask
                // resume() is called only while the controller is still in state 9. Otherwise the
                // task does nothing.
                if (task.controller.state == 9) {
                    task.controller.resume()
                }
                return
            }
            9 -> {
                (target as PendingResult).cancel(true)
                return
            }
            10 -> {
                (target as CarouselLayoutManager).l0()
                return
            }
            11 -> {
                (target as com.google.android.material.timepicker.e_2).e()
                return
            }
            12 -> {
                val activity = target as Activity
                // A finishing activity is never recreated.
                if (!activity.isFinishing) {
                    val handler = Recreation.mainHandler
                    val relaunchMethod = Recreation.relaunchMethod
                    val sdk = Build.VERSION.SDK_INT
                    // From API 28 on, the platform recreate() is used directly.
                    if (sdk >= Build.VERSION_CODES.P) {
                        activity.recreate()
                    } else {
                        // Below API 28 recreation goes through the reflective hooks when they are available
                        if ((sdk != Build.VERSION_CODES.O && sdk != Build.VERSION_CODES.O_MR1 || relaunchMethod != null) &&
                            (Recreation.stopMethod != null || Recreation.legacyStopMethod != null)
                        ) {
                            // On API 26 and 27 the reflective relaunch method must exist, and on
                            // other older levels only a stop method must exist. A null token, a
                            // null activity thread or any throwable falls through to the plain
                            // recreate() at the end.
                            try {
                                val token = Recreation.tokenField.get(activity)
                                if (token != null) {
                                    val activityThread = Recreation.mainThreadField.get(activity)
                                    if (activityThread != null) {
                                        val application = activity.application
                                        // The watcher is registered on the application's lifecycle
                                        // callbacks before recreation starts. An IndexedRunnable
                                        // carrying it and the token is then posted to the main
                                        // handler.
                                        val watcher = RecreationWatcher(activity)
                                        application.registerActivityLifecycleCallbacks(watcher)
                                        handler.post(IndexedRunnable(watcher, 2, token))
                                        val useRelaunch = sdk == Build.VERSION_CODES.O || sdk == Build.VERSION_CODES.O_MR1
                                        try {
                                            if (useRelaunch) {
                                                // On API 26 and 27 the relaunch is invoked
                                                // reflectively on the activity thread, using the
                                                // activity's token.
                                                relaunchMethod.invoke(
                                                    activityThread,
                                                    token, null, null, 0, false, null, null, false, false
                                                )
                                            } else {
                                                activity.recreate()
                                            }
                                        } finally {
                                            // The finally posts a second IndexedRunnable with the
                                            // application and the watcher, whether the relaunch
                                            // returns or throws. A throw still reaches the catch
                                            // below, which leads to the plain recreate().
                                            handler.post(IndexedRunnable(application, 3, watcher))
                                        }
                                        // Returning here skips the fallback recreate(), so a
                                        // successful reflective path recreates only once.
                                        return
                                    }
                                }
                            } catch (ignored: Throwable) {
                            }
                        }
                        activity.recreate()
                    }
                }
                return
            }
            13 -> {
                (target as WorkerHandle).close()
                return
            }
            14 -> {
                val loop = target as WorkerLoop
                // released is set before update(), so update() already sees the loop as released.
                loop.released = true
                loop.update()
                return
            }
            15 -> {
                val map = (target as androidx.emoji2.text.u_2).Q as WorkerMap?
                if (map != null) {
                    // A null map notifies nothing. Otherwise every worker in the map gets
                    // notifyChanged().
                    for (worker in map.values) {
                        (worker as Worker).notifyChanged()
                    }
                }
                return
            }
            16 -> {
                val view = target as View
                // The !! throws if the service is unavailable.
                view.context.getSystemService(InputMethodManager::class.java)!!.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                return
            }
            17 -> {
                val tracker = target as Tracker
                // released is set before update(), so update() already sees the tracker as
                // released.
                tracker.released = true
                tracker.update()
                return
            }
            18 -> {
                // Same notify loop as kind 15, but the map is read from a Container's registry.
                val map = (target as Container).registry as WorkerMap?
                if (map != null) {
                    for (worker in map.values) {
                        (worker as Worker).notifyChanged()
                    }
                }
                return
            }
            19 -> {
                (target as Job).execute()
                return
            }
            20 -> {
                (target as Operation).perform()
                return
            }
            21 -> {
                val task = target as SettleTask
                // posted is cleared first, so the settle() call below can post the task again.
                task.posted = false
                val behavior = task.behavior as SideSheetBehavior<*>
                val helper = behavior.viewDragHelper
                // While the helper keeps settling, the task is posted again. Otherwise
                // setStateInternal() applies the target state, but only when state is 2.
                if (helper != null && helper.keepSettling()) {
                    task.settle(task.targetState)
                } else if (behavior.state == 2) {
                    behavior.setStateInternal(task.targetState)
                }
                return
            }
            22 -> {
                val controller = target as CameraController
                // Both configure-and-close flags are cleared before the state is inspected, so
                // every path below treats that sequence as finished.
                controller.configAndCloseRequested = false
                controller.configAndCloseActive = false
                controller.log(null, "OpenCameraConfigAndClose is done, state: " + CameraStates.describe(controller.state))
                // The state's index picks the next step. Indexes 1 and 4 finish the close. Index 6
                // hands a nonzero errorCode to errorHandler, or with errorCode 0 retries
                // tryOpen(false). Every other index is only logged. For example, index 6 with
                // errorCode 0 leads to tryOpen(false).
                val index = CameraStates.index(controller.state)
                if (index != 1 && index != 4) {
                    if (index != 6) {
                        controller.log(null, "OpenCameraConfigAndClose finished while in state: " + CameraStates.describe(controller.state))
                    } else {
                        val error = controller.errorCode
                        if (error != 0) {
                            controller.log(null, "OpenCameraConfigAndClose in error: " + CameraController.errorName(error))
                            controller.errorHandler.handle()
                        } else {
                            controller.tryOpen(false)
                        }
                    }
                } else {
                    // checkState throws IllegalStateException while sessions are still pending, so
                    // finishClose() runs only when pendingSessions is empty.
                    Preconditions.checkState(controller.pendingSessions.isEmpty(), null)
                    controller.finishClose()
                }
                return
            }
            23 -> {
                (target as CameraDevice).close()
                return
            }
            24 -> {
                val task = target as ReopenTask
                // A cancelled task does nothing. Otherwise the controller must be in state 6 or 7,
                // or checkState throws, and canForceOpen() decides between tryForceOpen(true) and
                // tryOpen(true).
                if (!task.cancelled) {
                    Preconditions.checkState(
                        task.reopener.controller.state == 7 || task.reopener.controller.state == 6,
                        null
                    )
                    if (task.reopener.canForceOpen()) {
                        task.reopener.controller.tryForceOpen(true)
                    } else {
                        task.reopener.controller.tryOpen(true)
                    }
                }
                return
            }
            25 -> {
                (target as SessionHolder).worker.drain()
                return
            }
            26 -> {
                (target as ClearableStore).clear()
                return
            }
            27 -> {
                flushPending()
                return
            }
            28 -> {
                // target must be a LinkedHashSet, so sessions are notified in insertion order.
                // Each session is passed to its own notifyClosed().
                for (item in target as LinkedHashSet<*>) {
                    val session = item as CaptureSessionState
                    session.notifyClosed(session)
                }
                return
            }
            else -> {
                (target as Refresher).refresh(true)
                return
            }
        }
    }

    /**
     * Hands the whole pending collection to dispatch in one call while holding queue.lock. The
     * collection is then emptied in a finally, so items are cleared even if dispatch throws. With
     * nothing pending, nothing is dispatched.
     */
    private fun flushPending() {
        val queue = this.target as PendingQueue
        synchronized(queue.lock) {
            if (!queue.pending.isEmpty()) {
                try {
                    // dispatch receives the same collection object that is cleared right after it
                    // returns, so any reference it keeps ends up empty.
                    queue.dispatch(queue.pending)
                } finally {
                    queue.pending.clear()
                }
                return
            }
        }
    }
}
