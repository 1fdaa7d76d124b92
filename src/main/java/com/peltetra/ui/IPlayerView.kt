/*
 * Declares a player view that also receives player events, with empty default hooks for config
 * creation and destruction and a flag that is off by default; each config only exposes the player
 * it is bound to.
 */
package com.peltetra.ui

import com.peltetra.player.IPlayer

interface IPlayerView<Media, Model : IPlayer.IModel<Media>, Config : IPlayerView.IConfig<Media, Model>> :
    IPlayer.IListener<Media, Model> {

    /**
     * 当[Config]创建或更改时调用。
     */
    fun onPlayerViewConfigCreated(player: IPlayer<Media, Model>, config: Config) {

    }

    /**
     * 当[Config]销毁或更改时调用。
     */
    fun onPlayerViewConfigDestroyed(player: IPlayer<Media, Model>, config: Config) {

    }

    /**
     * 是否需要监听PlayerView为其PlayerViewConfig设置的监听者。默认为false。
     */
    fun needPlayerListener(): Boolean {
        // Views must override this to opt in.
        return false
    }

    /**
     * Player view的配置接口。
     */
    interface IConfig<Media, Model : IPlayer.IModel<Media>> {
        /**
         * BasePlayerViewConfig fills this from its constructor argument.
         */
        val player: IPlayer<Media, Model>
    }
}
