/*
 * Builds the React Native host for the app: its package list pairs the stock MainReactPackage with
 * HammerNativePackage, it loads the bundle named index, and it turns off developer support and the
 * new architecture.
 */
package com.garnomex

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader

/**
 * Registers the packages that autolinking's PackageList would give, plus HammerNativePackage, so
 * JavaScript reaches the module "HammerNative".
 */
class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost =
        object : DefaultReactNativeHost(this) {
            override fun getPackages(): List<ReactPackage> =
                listOf(MainReactPackage(), HammerNativePackage())

            override fun getJSMainModuleName(): String = "index"

            override fun getUseDeveloperSupport(): Boolean = false

            override val isNewArchEnabled: Boolean = false
        }

    override fun onCreate() {
        super.onCreate()
        // The false argument is the nativeExopackage flag; in the tests ShadowSoLoader answers
        // this call by switching SoLoader to test mode.
        SoLoader.init(this, false)
    }
}
