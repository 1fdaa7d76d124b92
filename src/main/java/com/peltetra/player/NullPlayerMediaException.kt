/*
 * An exception that carries only a message and adds no fields.
 */
package com.peltetra.player

class NullPlayerMediaException(msg: String): Exception(msg)
