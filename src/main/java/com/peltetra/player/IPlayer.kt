/*
 * Defines a generic player contract and, in its companion, factories that build the
 * ExoPlayer-backed implementation from the application context. The activity and fragment
 * factories also register the player as an observer on that owner's lifecycle. IConfig holds the
 * player's state: its listeners, models and current index. It also provides the coroutine scope,
 * audio-focus, cache and end-of-playback hooks, each receiving the player as an argument. IModel
 * describes one playable item: it turns itself into a Media and supplies notification text and
 * icon. IListener gives empty default callbacks, so implementers override only the events they
 * need.
 */
package com.peltetra.player

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.view.TextureView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.PlayerNotificationManager.BitmapCallback
import com.peltetra.player.impl.exo.ExoPlayerConfig
import com.peltetra.player.impl.exo.ExoPlayerImpl
import com.peltetra.player.impl.exo.ExoPlayerModel
import kotlinx.coroutines.CoroutineScope

/**
 * @description : 播放器接口
 * @param        Media 播放器播放的媒体对象
 * @param        Model 媒体数据对象
 */
interface IPlayer<Media, Model : IPlayer.IModel<Media>> : PlayerLifecycleObserver {


    /**
     * Factory entry points, reached as IPlayer.createByExoPlayer or
     * IPlayer.createObserverExoPlayer, so callers never construct the implementation class
     * directly; the config defaults to a fresh ExoPlayerConfig when none is passed.
     */
    companion object {

        /**
         * @description：是否为调试模式
         */
        var isDebug: Boolean = false


        /**
         * 绑定生命周期，创建当前activity 独立的播放器
         */
        fun <Model : ExoPlayerModel> createObserverExoPlayer(
            activity: AppCompatActivity,
            config: ExoPlayerConfig<Model> = ExoPlayerConfig()
        ): IPlayer<MediaItem, Model> {
            // The player gets the application context, so it never keeps the activity alive.
            return createByExoPlayer(activity.applicationContext, config).also {
                // IPlayer extends PlayerLifecycleObserver, so the player itself is the observer;
                // from here the activity's lifecycle events drive it without the caller forwarding
                // them.
                activity.lifecycle.addObserver(it)
            }
        }

        /**
         * 绑定生命周期，创建当前 fragment 独立的播放器
         */
        fun <Model : ExoPlayerModel> createObserverExoPlayer(
            fragment: Fragment,
            config: ExoPlayerConfig<Model> = ExoPlayerConfig()
        ): IPlayer<MediaItem, Model> {

            // requireContext throws if the fragment is not attached to a context, so this factory
            // can only be called once the fragment is attached.
            return createByExoPlayer(fragment.requireContext().applicationContext, config).also {
                // This is the fragment's own lifecycle, not its view lifecycle, so the player
                // outlives view recreation and follows the fragment instance.
                fragment.lifecycle.addObserver(it)
            }

        }

        /**
         * @param context : 上下文对象
         * @param config : 播放器配置
         *
         * 使用exo 播放器， 不依赖生命周期
         *
         * 建议 调用这个方法后， 放入生命周期中使用
         */
        fun <Model : ExoPlayerModel> createByExoPlayer(
            context: Context,
            config: ExoPlayerConfig<Model> = ExoPlayerConfig()
        ): IPlayer<MediaItem, Model> {

            // applicationContext is taken again here, so even a direct call with an activity
            // context does not tie the player to that activity; no lifecycle observer is added, so
            // the caller decides when to call release.
            return ExoPlayerImpl(context.applicationContext, config)
        }

    }

    /**
     * The context handed to the factory's constructor call, which is always an application context
     * when built through the companion.
     */
    val context: Context

    /**
     * Config passed at creation; the state accessors below pair with its getListeners, getModels
     * and getCurrentIndex hooks.
     */
    val config: IConfig<Media, Model>

    val listeners: List<IListener<Media, Model>>

    /**
     * Null when there is no item to play; requireCurrentModel is the non-null form for callers
     * that know one is loaded.
     */
    val currentModel: Model?

    val coroutineScope: CoroutineScope

    /**
     * Same model as currentModel but typed non-null, matching the shape of IConfig.requireModel.
     */
    val requireCurrentModel: Model

    /**
     * Position of currentModel inside currentModels, the same index that setCurrentIndex, playNext
     * and playPrevious move.
     */
    val currentIndex: Int

    val currentModels: List<Model>

    /**
     * Playback position in milliseconds; seekPositionMs takes the same unit, while seekPercentage
     * takes a fraction of totalMs.
     */
    val currentMs: Long

    /**
     * Milliseconds buffered so far, reported on the same time axis as currentMs and totalMs.
     */
    val bufferedMs: Long

    /**
     * Length of the current media in milliseconds, the total that seekPercentage scales against.
     */
    val totalMs: Long

    val isPlaying: Boolean

    /**
     * Reported separately from isPlaying, so a player can be set to play while it still waits for
     * data.
     */
    val isBuffering: Boolean

    /**
     * Writable property, so reading it returns the current level and assigning sets it on the
     * player.
     */
    var volume: Float

    /**
     * Playback rate; listeners hear of rate changes through IListener.onSpeedChange.
     */
    var playerSpeed: Float


    /**
     * @param autoPlay ：是否自动播放， 默认为true
     * @param startIndex : 开始播放的 index 索引， 默认为 0
     * @param positionMs : 播放的进度 3000ms
     *
     *
     * 播放器准备数据
     *
     */
    fun prepareMedias(
        items: List<Model>?,
        autoPlay: Boolean = true,
        startIndex: Int = 0,
        positionMs: Long = -1
    )

    /**
     * 设置通知栏播放器
     */
    fun setPlayerNotification(
        id: Int,
        channel: String,
        onNotification: (id: Int, notification: Notification, ongoing: Boolean) -> Unit,
    )


    /**
     * 停止通知栏的播放器
     */
    fun stopPlayerNotification()

    /**
     *
     * 绑定播放器的View
     */
    fun attachView(view: TextureView?)


    /**
     *
     * 切换index索引视频
     */
    fun setCurrentIndex(
        index: Int,
        positionMs: Long = -1L,
        play: Boolean = isPlaying,
        check: Boolean = true
    ): Unit


    /**
     *
     * 更新播放数据
     */
    fun updateModels(models: List<Model>, index: Int, play: Boolean = isPlaying)


    /**
     * 开始进度监听
     */
    fun startTick(duration: Long, enableLifecycle: Boolean = true)


    /**
     *
     * 播放
     */
    fun playMedia()

    /**
     *
     * 暂停
     */
    fun pauseMedia()


    /**
     * 切换下一首
     */
    fun playNext(positionMs: Long = -1L, play: Boolean? = null)


    /**
     * 是否为第一个数据对象
     */
    fun isFirstMedia(): Boolean


    /**
     * 是否为最后一个数据对象
     */
    fun isLastMedia(): Boolean

    /**
     *
     *切换上一首
     */
    fun playPrevious(positionMs: Long = -1L, play: Boolean? = null)


    /**
     * 添加播放数据
     */
    fun addPlayModels(models: List<Model>)

    /**
     * 添加播放数据
     */
    fun addPlayModels(index: Int, models: List<Model>)


    /**
     *
     * 添加播放数据
     */
    fun addPlayModel(model: Model)


    /**
     *
     * 移除播放数据
     */

    fun removePlayModel(model: Model)

    /**
     *
     * 移除播放  index 索引数据
     */
    fun removePlayModel(index: Int)


    /**
     *
     * 添加播放数据对象
     */
    fun addPlayModel(index: Int, model: Model)

    /**
     *
     * 停止进度监听
     */
    fun stopTick()

    /**
     * 跳转进度
     */
    fun seekPositionMs(positionMs: Long)

    /**
     * 跳转进度
     *
     * 使用百分比跳转
     */
    fun seekPercentage(percentage: Float)

    /**
     * 停止播放
     */
    fun stopMedia()


    /**
     *
     * 释放
     */
    fun release()

    /**
     * 添加播放器的事件监听
     */
    fun addListener(listener: IPlayer.IListener<Media, Model>)

    /**
     * 移除播放器的事件监听
     */
    fun removeListener(listener: IPlayer.IListener<Media, Model>)


    /**
     *
     * 是否强制使用 AudioFocus 监听控制播放
     */

    fun setAudioForceEnable(enable: Boolean)


    /**
     *
     * 设置自动休眠模式，防止cpu休眠，停止播放
     */
    fun setWakeMode(model: PlayerWeakModel)


    /**
     *
     * 切换前台播放模式, Service 是前台播放模式
     */
    fun setForegroundMode(foregroundMode: Boolean): Unit


    /**
     * Per-player hooks: each takes the player as an argument, so one config type can serve several
     * players. The list and index getters return mutable or current state that the player reads
     * from the config rather than holding itself.
     */
    interface IConfig<Media, Model : IModel<Media>> {

        /**
         *
         * 获取播放器事件监听
         */
        fun getListeners(player: IPlayer<Media, Model>): MutableList<IPlayer.IListener<Media, Model>>


        /**
         *
         * 获取model 数据
         */
        fun getModels(player: IPlayer<Media, Model>): MutableList<Model>

        /**
         *
         * 获取model 索引， model 数据播放的位置
         */
        fun getCurrentIndex(player: IPlayer<Media, Model>): Int

        /**
         * 通知 播放器 更新index 索引
         */
        fun setCurrentIndex(player: IPlayer<Media, Model>, index: Int)

        /**
         * 获取播放器的 model 数据
         */
        fun requireModel(player: IPlayer<Media, Model>): Model

        /**
         * 获取主协程的作用域
         */
        fun getCoroutineScope(player: IPlayer<Media, Model>): CoroutineScope

        /**
         * 获取model 数据对象 对应的播放数据对象 Media
         */
        suspend fun getPlayMedia(
            scope: CoroutineScope,
            player: IPlayer<Media, Model>,
            model: Model
        ): Media? {
            // Default resolution asks the model itself; overriding this lets a config resolve
            // media for every model in one place instead.
            return model.getPlayMedia(scope, player)
        }

        /**
         * 获取model 数据对象 对应的下载数据对象 Media，
         * 但是这里需要手动处理好Media 数据上的下载状态
         *
         * 下载的逻辑，请自行处理好
         */

        suspend fun getDownloadMedia(
            scope: CoroutineScope,
            player: IPlayer<Media, Model>,
            model: Model
        ): Media? {
            // Delegates to IModel.getDownloadMedia, whose default returns null, so downloaded
            // media is absent unless either side overrides it.
            return model.getDownloadMedia(scope, player)
        }

        /**
         * 可选方法，获取已经缓存好了的媒体数据
         */
        suspend fun getCacheMedia(
            scope: CoroutineScope,
            player: IPlayer<Media, Model>,
            model: Model
        ): Media? {
            // Delegates to the model, whose default is null, meaning no cached media unless a
            // model or config provides one.
            return model.getCacheMedia(scope, player)
        }


        /**
         * 可选方法， 配置文件类型
         */
        fun getOverrideExtension(player: IPlayer<Media, Model>, model: Model): String? {
            // Passes through to the model; with the IModel default this yields null, meaning no
            // extension override.
            return model.getOverrideExtension(player)
        }


        /**
         * 配置AudioFocus
         */
        fun onCreateAudioFocusHelper(
            player: IPlayer<Media, Model>,
            onFocusChange: (Int) -> Unit
        ): AudioFocusHelperCompat?


        /**
         * options, 处理AudioFocus 焦点监听
         */
        fun onRequestAudioFocus(player: IPlayer<Media, Model>, result: Int?): Boolean


        /**
         * 播放完成
         */
        fun onPlayEnded(player: IPlayer<Media, Model>)


        /**
         * 配置缓存路径
         */
        fun getCacheDir(player: IPlayer<Media, Model>): String


        /**
         * 配置缓存大小
         */
        fun getCacheMaxSize(player: IPlayer<Media, Model>): Long


        /**
         * 销毁
         */
        fun onDestroy(player: IPlayer<Media, Model>)

    }

    /**
     * Every callback has an empty body, so a listener overrides only the events it cares about;
     * listeners are added and removed through addListener and removeListener.
     */
    interface IListener<Media, Model : IModel<Media>> {

        /**
         * The only suspend callback here; it also receives a CoroutineScope, so a tick handler can
         * suspend or launch work in that scope.
         */
        suspend fun onTick(scope: CoroutineScope, player: IPlayer<Media, Model>) {

        }


        /**
         * 准备要播放的Media 文件
         *
         */
        fun onStartPrepareMedia(player: IPlayer<Media, Model>) {

        }


        /**
         * 成功准备好的Media 数据， 开始播放
         *
         */
        fun onSuccessPrepareMedia(player: IPlayer<Media, Model>) {

        }


        /**
         * 渲染第一帧
         */
        fun onRenderedFirstFrame(player: IPlayer<Media, Model>) {

        }


        /**
         * model 发生变化时
         *
         */
        fun onModelChange(player: IPlayer<Media, Model>, lastModel: Model?) {

        }


        /**
         * models 发生变化时
         *
         */
        fun onModelsChange(player: IPlayer<Media, Model>, lastModels: List<Model>) {

        }


        /**
         * Media 停止播放
         *
         */
        fun onStopMedia(player: IPlayer<Media, Model>) {

        }


        /**
         * playWhenReady, CHANGE_REASON_USER_REQUEST, CHANGE_REASON_AUDIO_FOCUS_LOSS ...
         */
        fun onPlayWhenReadyChanged(
            player: IPlayer<Media, Model>,
            playWhenReady: Boolean,
            reason: PlayerPlayWhenReady
        ) {

        }


        /**
         * playbackState, STATE_IDLE, STATE_BUFFERING, STATE_READY, STATE_ENDED
         */
        fun onPlaybackStateChanged(player: IPlayer<Media, Model>, state: PlayerPlaybackState) {

        }


        /**
         * onError, 播放异常回调
         */
        fun onError(player: IPlayer<Media, Model>, exception: Throwable) {

        }


        /**
         * onVideoSizeChange  视频size发生变化
         */
        fun onVideoSizeChange(
            player: IPlayer<Media, Model>,
            width: Int,
            height: Int,
            unAppliedRotationDegrees: Int,
            pixelWidthHeightRatio: Float
        ) {

        }


        /**
         *
         * 速度发生变化
         */
        fun onSpeedChange(player: IPlayer<Media, Model>, speed: Float) {

        }


        /**
         * audio Focus 发生变化
         */
        fun onAudioFocusChange(player: IPlayer<Media, Model>, focusChange: Int) {

        }


    }

    /**
     * 媒体数据的配置类, 也就是播放器的 播放数据
     */
    interface IModel<Media> {

        /**
         *
         * 获取通知栏标题
         */
        fun getCurrentContentTitle(player: IPlayer<Media, *>): CharSequence? {
            // Null by default; a model overrides this to give the notification a title.
            return null
        }


        /**
         *
         * 创建通知栏的点击事件
         */
        fun createCurrentContentIntent(player: IPlayer<Media, *>): PendingIntent? {
            // Null by default, so the notification has no tap action unless the model supplies
            // one.
            return null
        }


        /**
         * 获取通知栏内容
         */
        fun getCurrentContentText(player: IPlayer<Media, *>): CharSequence? {
            // Null by default; override to show body text in the notification.
            return null
        }


        /**
         * 获取子标题
         */
        fun getCurrentSubText(player: IPlayer<Media, *>): CharSequence? {
            // Null by default; the sub-text line stays empty unless overridden.
            return null
        }


        /**
         * 获取通知栏的 LargeIcon 对象数据
         */
        fun getCurrentLargeIcon(player: IPlayer<Media, *>, callback: BitmapCallback?): Bitmap? {
            // Per ExoPlayer's PlayerNotificationManager contract, an icon can be returned
            // directly, or null returned now and the bitmap delivered later through
            // callback.onBitmap; this default does neither.
            return null
        }


        /**
         * 可选方法，播放器切换model 时，通知model，并解除 对player的引用
         */
        fun onModelDetachedFromPlayer(player: IPlayer<Media, *>) {

        }

        /**
         * 可选方法，播放器切换model 时，通知model，并引用 对player的引用
         */

        fun onModelAttachedToPlayer(player: IPlayer<Media, *>) {

        }


        /**
         * 对应播放媒体数据对象
         */
        suspend fun getPlayMedia(scope: CoroutineScope, player: IPlayer<Media, *>): Media?


        /**
         * 可选方法，获取已经缓存好了的媒体数据
         */
        suspend fun getCacheMedia(scope: CoroutineScope, player: IPlayer<Media, *>): Media? {
            // No cached media by default; IConfig.getCacheMedia reaches this unless the config
            // overrides it.
            return null
        }

        /**
         * 可选方法， 配置文件类型
         */
        fun getOverrideExtension(player: IPlayer<Media, *>): String? {
            // Null means the model asks for no file-type override.
            return null
        }


        /**
         * 获取下载的媒体数据对象
         */
        suspend fun getDownloadMedia(scope: CoroutineScope, player: IPlayer<Media, *>): Media? {
            // Null by default, so a model has no download media unless it overrides this and
            // tracks the download state on the Media itself.
            return null
        }

    }


}
