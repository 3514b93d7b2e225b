/*
 * Wraps LuchActivity.onAppTapped as a two-argument function, passing the String and Int straight
 * to the stored receiver.
 */
package ru.altavio.vpn.core

internal class LuchActivityBindApps6(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(2, receiver, ru.altavio.vpn.core.LuchActivity::class.java, "onAppTapped", "onAppTapped(Ljava/lang/String;I)V", 0), kotlin.jvm.functions.Function2<String, Int, Any?> {
    override fun invoke(p1: String, p2: Int) { (this.receiver as ru.altavio.vpn.core.LuchActivity).onAppTapped(p1, p2); }
}
