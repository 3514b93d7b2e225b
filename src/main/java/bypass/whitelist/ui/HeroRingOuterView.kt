package bypass.whitelist.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** Внешнее кольцо кнопки, к которому обращается FrameworkCalls.setRenderEffect. */
class HeroRingOuterView(context: Context, attrs: AttributeSet? = null) : View(context, attrs)
