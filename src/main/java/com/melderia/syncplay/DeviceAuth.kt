package com.melderia.syncplay

/** Device authentication for a Yarmiplay server (none is sent by the core). */
class DeviceAuth
