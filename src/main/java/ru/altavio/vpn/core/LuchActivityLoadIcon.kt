/*
 * A callable object that forwards a String and an ImageView to LuchActivity.loadIcon on the
 * receiver given at construction.
 */
package ru.altavio.vpn.core

internal class LuchActivityLoadIcon(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(2, receiver, LuchActivity::class.java, "loadIcon", "loadIcon(Ljava/lang/String;Landroid/widget/ImageView;)V", 0), kotlin.jvm.functions.Function2<String, android.widget.ImageView, Any?> {
    override fun invoke(pkg: String, view: android.widget.ImageView) { (receiver as LuchActivity).loadIcon(pkg, view); }
}
