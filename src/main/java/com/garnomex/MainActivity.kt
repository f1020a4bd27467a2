package com.garnomex

import com.facebook.react.ReactActivity

/**
 * The React Native screen. The acknowledgment notification opens it.
 */
class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String = "GarnoMex"
}
