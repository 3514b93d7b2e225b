package ru.altavio.vpn.core

/** Split-tunnel mode. OFF: all apps go through the tunnel; BYPASS: the selected apps bypass it;
 *  ONLY: only the selected apps go through the tunnel. */
enum class SplitMode { OFF, BYPASS, ONLY }
