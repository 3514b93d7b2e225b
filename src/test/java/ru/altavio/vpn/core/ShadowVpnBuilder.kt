/*
 * The host's part of VpnService.Builder under Robolectric (registered in robolectric.properties):
 * the framework's string overloads of addAddress/addRoute/addDnsServer call an Android-only parser, the app
 * checks reach a package service Robolectric lacks, and establish() has no device to ask. Here the
 * addresses are parsed as the framework does, apps are checked against the package manager, and
 * establish() returns one end of a real pipe, whose raw descriptor detachFd() hands over. Main code never uses this class.
 */
package ru.altavio.vpn.core

import android.content.Context
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        real.addAddress(numeric(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        real.addRoute(numeric(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real.addDnsServer(numeric(address))

    @Implementation
    fun addAllowedApplication(pkg: String): VpnService.Builder {
        check(disallowed.isEmpty()) { "allowed and disallowed apps can't be mixed" }
        allowed += verified(pkg)
        return real
    }

    @Implementation
    fun addDisallowedApplication(pkg: String): VpnService.Builder {
        check(allowed.isEmpty()) { "allowed and disallowed apps can't be mixed" }
        disallowed += verified(pkg)
        return real
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val (device, app) = ParcelFileDescriptor.createPipe()
        deviceEnd = device
        // Robolectric's descriptor can't detach (it needs Android's libcore): hand over the raw fd.
        return object : ParcelFileDescriptor(app) {
            override fun detachFd(): Int = app.fd
        }
    }

    private fun numeric(address: String): InetAddress {
        require(address.isNotEmpty() && (address[0].isDigit() || ':' in address)) { "Bad address $address" }
        return InetAddress.getByName(address)
    }

    private fun verified(pkg: String): String {
        val context: Context = RuntimeEnvironment.getApplication()
        context.packageManager.getApplicationInfo(pkg, 0)
        return pkg
    }

    companion object {
        /** What the last established tunnel was given. */
        val allowed = mutableListOf<String>()
        val disallowed = mutableListOf<String>()
        @Volatile var deviceEnd: ParcelFileDescriptor? = null
    }
}
