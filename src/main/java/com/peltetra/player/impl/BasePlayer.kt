/*
 * Implements the shared playback control of a player whose model list, current index, listeners
 * and coroutine scope live in config and are read anew on each access. Changing the list or index
 * goes through prePrepareMedia, which moves the index, detaches the old model and attaches the new
 * one, notifies listeners, and launches the subclass's suspend onStartPrepareMedia as the single
 * live prepare job. A repeating tick job and an optional audio focus helper follow play and pause
 * through changePlayStatus, and lifecycle callbacks pause media and pause or resume ticks.
 * Listener callbacks run over a copied list, so a listener may add or remove listeners while it is
 * being called.
 */
package com.peltetra.player.impl

import android.content.Context
import android.media.AudioManager
import com.peltetra.player.AudioFocusHelperCompat
import com.peltetra.player.IPlayer
import com.peltetra.player.IPlayer.IListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

abstract class BasePlayer<Media, Model : IPlayer.IModel<Media>>(
    private val _context: Context,
    override val config: IPlayer.IConfig<Media, Model>
) : IPlayer<Media, Model> {
    /**
     * Null means ticking was stopped by stopTick; a cancelled but non-null job means ticking is
     * only paused, and autoStartTick may restart it.
     */
    private var tickJob: Job? = null
    private var tickEnableLifecycle = false
    /**
     * Stays -1 until startTick has been called.
     */
    private var tickDuration: Long = -1

    override val context: Context
        get() = _context

    override val listeners: MutableList<IListener<Media, Model>>
        get() = config.getListeners(this)


    /**
     * 准备媒体的任务
     */
    private var prepareMediaJob: Job? = null

    /**
     * True only while a prepare coroutine is still running.
     */
    fun isPrepareMediaJob() = prepareMediaJob?.isActive ?: false

    override val currentModel: Model?
        get() {
            // An index outside the list, such as -1 or any index on an empty list, gives null
            // instead of throwing.
            return if (currentIndex in 0 until currentModels.size) {
                currentModels[currentIndex]
            } else {
                null
            }
        }

    override val requireCurrentModel: Model
        get() = currentModel ?: config.requireModel(this)

    override val currentIndex: Int
        get() = config.getCurrentIndex(this)

    override val currentModels: MutableList<Model>
        get() = config.getModels(this)

    override val coroutineScope: CoroutineScope
        get() = config.getCoroutineScope(this)

    override fun startTick(duration: Long, enableLifecycle: Boolean) {
        // Calling this again while the job is running only updates the stored settings. The loop
        // reads tickDuration on each pass, so a new duration of 500 replacing 1000 applies after
        // the current delay ends.
        require(duration > 0) { "duration must > 0" }
        tickEnableLifecycle = enableLifecycle
        tickDuration = duration
        if (tickJob?.isActive == true) return
        tickJob = coroutineScope.launch {
            try {
                while (isActive) {
                    // The coroutine itself is passed as the scope, so a listener can launch work
                    // that is tied to this tick.
                    listeners.toList().forEach { it.onTick(this@launch, this@BasePlayer) }
                    delay(tickDuration)
                }
            } catch (e: Throwable) {
                if (IPlayer.isDebug) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun stopTick() {
        onlyCancelTickJob()
        // Clearing the job stops autoStartTick from reviving the tick on the next onStart or play.
        tickJob = null
    }

    fun onlyCancelTickJob() {
        if (tickJob?.isActive == true) tickJob?.cancel()
    }

    override fun onStart() {
        super<IPlayer>.onStart()
        // Resumes ticks that were paused, but only when they are bound to the lifecycle and not
        // stopped. Playback itself is not resumed here.
        autoStartTick()
    }

    fun autoStartTick() {
        if (tickEnableLifecycle && tickJob != null) {
            startTick(tickDuration, tickEnableLifecycle)
        }
    }

    override fun onStop() {
        super<IPlayer>.onStop()
        pauseMedia()
        if (tickEnableLifecycle) {
            // Cancels lifecycle-bound ticks directly as well as through pauseMedia, because
            // changePlayStatus is open and an override may not cancel them.
            onlyCancelTickJob()
        }
    }

    override fun prepareMedias(
        items: List<Model>?,
        autoPlay: Boolean,
        startIndex: Int,
        positionMs: Long
    ) {
        stopMedia()
        listeners.toList().forEach { it.onStopMedia(this) }
        // The last model and the list snapshot are read before the list is cleared, because
        // currentModel reads from that same list.
        val lastModel = currentModel
        val lastModels = currentModels.toList()
        config.getModels(this).clear()
        items?.let { config.getModels(this).addAll(it) }
        listeners.toList().forEach {
            it.onModelsChange(this, lastModels)
        }
        prePrepareMedia(lastModel, autoPlay, startIndex, positionMs)
    }


    private fun prePrepareMedia(
        lastModel: Model?,
        autoPlay: Boolean,
        startIndex: Int,
        positionMs: Long
    ) {
        // Runs in this order: set the index, detach the old model, attach the new one, notify
        // listeners, and only then start preparing.
        config.setCurrentIndex(this, startIndex)
        lastModel?.onModelDetachedFromPlayer(this)
        currentModel?.onModelAttachedToPlayer(this)
        listeners.toList().forEach {
            it.onModelChange(this, lastModel)
            if (autoPlay) {
                it.onStartPrepareMedia(this)
            }
        }
        // Only one prepare runs at a time, so a quick second call cancels the first.
        if (isPrepareMediaJob()) {
            prepareMediaJob?.cancel()
        }
        prepareMediaJob = coroutineScope.launch {
            try {
                // requireCurrentModel is read inside the coroutine. When startIndex is out of
                // range, config.requireModel supplies the model.
                onStartPrepareMedia(this, requireCurrentModel, autoPlay, positionMs)
            } catch (throwable: Throwable) {
                // A prepare cancelled by a newer one or by release reports no error.
                if (isActive) listeners.toList().forEach { it.onError(this@BasePlayer, throwable) }
            }
            // A newer prepare may already have stored its own job, which stays.
            if (prepareMediaJob == coroutineContext[Job]) prepareMediaJob = null
        }
    }

    override fun isFirstMedia() = currentIndex == 0

    /**
     * With three models, only index 2 gives 3 == 3. An empty list with index -1 also counts as
     * last.
     */
    override fun isLastMedia() = currentIndex + 1 == currentModels.size


    override fun playNext(positionMs: Long, play: Boolean?) {
        // A null play keeps the current playing state. With check false, media is always stopped
        // and prepared again. At the last of three models, index 3 fails the range check, so
        // playback stops and the index stays the same.
        setCurrentIndex(currentIndex + 1, positionMs, play ?: isPlaying, false)
    }

    override fun playPrevious(positionMs: Long, play: Boolean?) {
        setCurrentIndex(currentIndex - 1, positionMs, play ?: isPlaying, false)
    }

    override fun addPlayModels(models: List<Model>) {
        val lastModels = currentModels.toList()
        if (config.getModels(this).addAll(models)) {
            listeners.toList().forEach { it.onModelsChange(this, lastModels) }
        }
    }

    override fun addPlayModels(index: Int, models: List<Model>) {
        val lastModels = currentModels.toList()
        if (config.getModels(this).addAll(index, models)) {
            // Models added before the current one move its index, so it stays the current model.
            if (index <= currentIndex) config.setCurrentIndex(this, currentIndex + models.size)
            listeners.toList().forEach { it.onModelsChange(this, lastModels) }
        }
    }

    override fun addPlayModel(model: Model) {
        val lastModels = currentModels.toList()
        if (config.getModels(this).add(model)) {
            listeners.toList().forEach { it.onModelsChange(this, lastModels) }
        }
    }

    override fun addPlayModel(index: Int, model: Model) {
        // The index is clamped: -5 becomes 0, and 10 on a list of three becomes 3, which appends.
        val i = when {
            index < 0 -> 0
            index >= currentModels.size -> currentModels.size
            else -> index
        }
        val lastModels = currentModels.toList()
        config.getModels(this).add(i, model)
        // Inserting at 1 while index 2 is current moves the current index to 3. This overload
        // notifies listeners on every call, because add(index, model) reports no result.
        if (i <= currentIndex) config.setCurrentIndex(this, currentIndex + 1)
        listeners.toList().forEach { it.onModelsChange(this, lastModels) }
    }

    override fun removePlayModel(model: Model) {
        val lastModels = currentModels.toList()
        // The position is taken before removal so it can be compared with the current index
        // afterwards.
        val index = lastModels.indexOf(model)
        if (config.getModels(this).remove(model)) {
            // A model removed before the current one moves its index, so it stays the current model.
            if (index < currentIndex) config.setCurrentIndex(this, currentIndex - 1)
            listeners.toList().forEach { it.onModelsChange(this, lastModels) }
        }
    }

    override fun removePlayModel(index: Int) {
        if (index < 0 || index >= currentModels.size) return
        val lastModels = currentModels.toList()
        if (config.getModels(this).removeAt(index) != null) {
            if (index < currentIndex) config.setCurrentIndex(this, currentIndex - 1)
            listeners.toList().forEach { it.onModelsChange(this, lastModels) }
        }
    }

    private inline fun modelsChange(action: () -> Boolean) {
        val lastModels = currentModels.toList()
        if (action()) {
            listeners.toList().forEach { it.onModelsChange(this, lastModels) }
        }
    }

    override fun updateModels(models: List<Model>, index: Int, play: Boolean) {
        if (index < 0 || index >= models.size) return
        val lastModel = currentModel
        val newModel = models[index]
        val lastModels = currentModels.toList()
        config.getModels(this).clear()
        config.getModels(this).addAll(models)
        // If the model at the new index equals the one already playing, only the index changes and
        // playback continues. Otherwise media stops and the new model is prepared from position 0.
        if (lastModel != newModel) {
            stopMedia()
            prePrepareMedia(lastModel, play, index, 0)
        } else {
            config.setCurrentIndex(this, index)
        }
        // Listeners get onModelsChange after any onModelChange fired by prePrepareMedia.
        listeners.toList().forEach { it.onModelsChange(this, lastModels) }
    }

    override fun setCurrentIndex(index: Int, positionMs: Long, play: Boolean, check: Boolean) {
        // With check set and the same index, nothing is prepared again: only the play state and
        // the position change.
        if (check && index == currentIndex) {
            if (play) {
                playMedia()
            } else {
                pauseMedia()
            }
            seekPositionMs(positionMs)
            return
        }
        stopMedia()
        if (index < currentModels.size && index >= 0) {
            prePrepareMedia(currentModel, play, index, positionMs)
        }
    }

    override fun addListener(listener: IListener<Media, Model>) {
        // A listener that is already present is ignored, so each listener is called once per
        // event.
        if (config.getListeners(this).contains(listener)) {
            return
        }
        config.getListeners(this).add(listener)
    }

    override fun removeListener(listener: IListener<Media, Model>) {
        config.getListeners(this).remove(listener)
    }

    private var audioFocusHelper: AudioFocusHelperCompat? = null
    final override fun setAudioForceEnable(enable: Boolean) {
        if (enable) {
            // The helper is created once and kept until focus is disabled.
            if (audioFocusHelper == null) {
                audioFocusHelper =
                    config.onCreateAudioFocusHelper(this) { focusChange ->
                        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                            changePlayStatus(true)
                        } else {
                            changePlayStatus(false)
                        }


                        listeners.toList().forEach {
                            it.onAudioFocusChange(this, focusChange)
                        }
                    }
            }
        } else {
            audioFocusHelper?.abandonAudioFocus()
            audioFocusHelper = null
        }
    }


    protected open fun changePlayStatus(isPlaying: Boolean) {
        if (isPlaying) {
            autoStartTick()
        } else {
            onlyCancelTickJob()
        }
    }

    final override fun pauseMedia() {
        changePlayStatus(false)
        // Pausing also gives up audio focus, so each playMedia asks for focus again.
        audioFocusHelper?.abandonAudioFocus()
    }

    override fun stopMedia() {
        pauseMedia()
    }

    final override fun playMedia() {
        // config decides whether to play from the focus request result, which is null when no
        // helper exists.
        if (config.onRequestAudioFocus(this, audioFocusHelper?.requestAudioFocus())) {
            changePlayStatus(true)
        }
    }

    override fun onDestroy() {
        super<IPlayer>.onDestroy()
        // The model is detached before release() clears the models.
        currentModel?.onModelDetachedFromPlayer(this)
        release()
        config.onDestroy(this)
    }

    override fun release() {
        // Cancelling the scope from config first ends its jobs, so a cancelled prepare reports no
        // error before listeners and models are cleared.
        coroutineScope.cancel("player released")
        stopMedia()
        config.getListeners(this).clear()
        config.getModels(this).clear()
    }

    abstract suspend fun onStartPrepareMedia(
        scope: CoroutineScope,
        model: Model,
        autoPlay: Boolean,
        positionMs: Long
    )

    /**
     * Runs action with each listener as its receiver, over a snapshot of the list.
     */
    inline fun doOnListener(action: IListener<Media, Model>.() -> Unit) {
        listeners.toList().forEach {
            action(it)
        }
    }
}
