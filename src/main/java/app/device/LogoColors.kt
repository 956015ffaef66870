package app.device

import io.caldedex.app.R

/** Colour resources of the TV channel logo. */
object LogoColors {
    /** Opaque fill drawn behind the app icon. */
    val BACKGROUND = R.color.logo_background
}
