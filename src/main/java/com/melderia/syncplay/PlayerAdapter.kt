package com.melderia.syncplay

/** Player abstraction. */
interface PlayerAdapter {
    fun getPosition(): Double
    fun getDuration(): Double
    fun isFileLoaded(): Boolean
    /**
     * A var in the interface, so implementations must supply a setter as well as a getter.
     */
    var isPaused: Boolean
    /** Plain seek, not counted as a user action. */
    fun seek(position: Double)
    /** Seek as a deliberate *user action*; by default just [seek]. */
    fun seekAsUser(position: Double) = seek(position)
    /** True when the last seek was a user seek; backends that can't tell report true. */
    val userSeeked: Boolean get() = true
    /** 1.0 = normal; <1 slows down, >1 speeds up. */
    fun setSpeed(speed: Double)
}
