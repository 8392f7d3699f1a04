package app.effects

import android.graphics.RenderEffect
import android.graphics.Shader
import androidx.annotation.RequiresApi

/** Blur for the banner backdrop (API 31+). */
object BlurEffects {
    @RequiresApi(31)
    fun create(): RenderEffect = RenderEffect.createBlurEffect(60f, 60f, Shader.TileMode.CLAMP)
}
