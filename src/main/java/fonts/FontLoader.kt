package fonts

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat

/** Loads a font resource; null when it cannot be loaded (the view keeps its default). */
object FontLoader {
    fun load(context: Context, fontRes: Int): Typeface? = ResourcesCompat.getFont(context, fontRes)
}
