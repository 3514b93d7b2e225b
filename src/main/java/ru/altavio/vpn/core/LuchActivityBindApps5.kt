/*
 * A callable object that forwards a String and an ImageView to LuchActivity.loadIcon on the
 * receiver given at construction.
 */
package ru.altavio.vpn.core

internal class LuchActivityBindApps5(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(2, receiver, ru.altavio.vpn.core.LuchActivity::class.java, "loadIcon", "loadIcon(Ljava/lang/String;Landroid/widget/ImageView;)V", 0), kotlin.jvm.functions.Function2<String, android.widget.ImageView, Any?> {
    override fun invoke(p1: String, p2: android.widget.ImageView) { (this.receiver as ru.altavio.vpn.core.LuchActivity).loadIcon(p1, p2); }
}
