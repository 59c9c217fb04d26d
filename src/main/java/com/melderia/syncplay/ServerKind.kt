/*
 * Kinds of server; yarmiplayInfo sets VANILLA or YARMIPLAY from Hello.
 */
package com.melderia.syncplay

enum class ServerKind { UNKNOWN, VANILLA, YARMIPLAY }
