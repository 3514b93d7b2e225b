/*
 * Wraps LuchActivity.onAppTapped as a two-argument function, passing the String and Int straight
 * to the stored receiver.
 */
package ru.altavio.vpn.core

internal class LuchActivityOnAppTapped(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(2, receiver, LuchActivity::class.java, "onAppTapped", "onAppTapped(Ljava/lang/String;I)V", 0), kotlin.jvm.functions.Function2<String, Int, Any?> {
    override fun invoke(pkg: String, position: Int) { (receiver as LuchActivity).onAppTapped(pkg, position); }
}
