/*
 * Binder returned by onBind that carries the service instance to clients.
 */
package com.peltetra.player.service

import android.os.Binder

import com.peltetra.player.IPlayer

class PlayerServiceBinder<Media, Model : IPlayer.IModel<Media>>(
    val service: BasePlayerService<Media, Model>
) : Binder()
