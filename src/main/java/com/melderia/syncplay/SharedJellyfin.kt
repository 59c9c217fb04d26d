package com.melderia.syncplay

/** A Jellyfin library shared by the server (none is read by the core). */
class SharedJellyfin
