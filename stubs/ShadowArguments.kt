// Stand-in for React Native's native maps: Arguments.createMap() makes a WritableNativeMap, which
// needs libreactnativejni, and that cannot load on the JVM. This answers a pure-Java JavaOnlyMap.
package com.garnomex.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}
