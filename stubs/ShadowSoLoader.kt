// Stand-in for SoLoader's start-up: the real init looks for native library folders that a JVM
// does not have. It does what SoLoader.setInTestMode() does, loading through System.loadLibrary.
package com.garnomex.stubs

import android.content.Context
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @JvmStatic
        @Implementation
        fun init(context: Context, nativeExopackage: Boolean) {
            SoLoader.setInTestMode()
        }
    }
}
