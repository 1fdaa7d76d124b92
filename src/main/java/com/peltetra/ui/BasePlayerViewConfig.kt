package com.peltetra.ui

import com.peltetra.player.IPlayer

/**
 * Player view的配置类。
 * @param player 配置与[player]关联。
 */
abstract class BasePlayerViewConfig<Media, Model : IPlayer.IModel<Media>>(override val player: IPlayer<Media, Model>) :
    IPlayerView.IConfig<Media, Model>
