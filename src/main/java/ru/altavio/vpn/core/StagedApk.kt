package ru.altavio.vpn.core

import java.io.File

/** An update waiting to be installed: the APK file and what it carries. */
data class StagedApk(val file: File, val info: UpdateInfo)
