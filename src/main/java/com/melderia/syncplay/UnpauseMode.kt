/*
 * Three unpause policy constants, with no data or behavior of their own.
 */
package com.melderia.syncplay

enum class UnpauseMode { ALWAYS, IF_OTHERS_READY, IF_ALREADY_READY }
