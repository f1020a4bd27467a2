package com.garnomex

import android.os.Looper
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The HammerNative module as React Native gets it: from the packages of the manifest's application. */
fun hammerModule(
    app: MainApplication = RuntimeEnvironment.getApplication() as MainApplication,
    reactContext: ReactApplicationContext = ReactApplicationContext(app)
): HammerNativeModule {
    val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    val packages = getPackages.invoke(app.reactNativeHost) as List<*>
    val hammerPackage = packages.filterIsInstance<HammerNativePackage>().single()
    return hammerPackage.createNativeModules(reactContext).single() as HammerNativeModule
}

/** What [call] resolves through the PromiseImpl that React Native's bridge passes. */
fun resolvedBy(call: (Promise) -> Unit): Any? {
    var value: Any? = null
    call(PromiseImpl({ args -> value = args[0] }, { fail("rejected") }))
    shadowOf(Looper.getMainLooper()).idle()
    return value
}

/** The code [call] rejects with. PromiseImpl's reject builds a native map, so a recording Promise stands in. */
fun rejectionOf(call: (Promise) -> Unit): String? {
    var code: String? = null
    call(Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
        if (method.name == "reject") code = args[0] as String
        null
    } as Promise)
    shadowOf(Looper.getMainLooper()).idle()
    return code
}

/** The cloud API on 127.0.0.1: records each request as "METHOD path Authorization". */
class ApiReceiver : AutoCloseable {
    private val requests = LinkedBlockingQueue<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests.add("${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestHeaders.getFirst("Authorization")}")
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }
    val url get() = "http://127.0.0.1:${server.address.port}"

    fun next(seconds: Long = 5): String? = requests.poll(seconds, TimeUnit.SECONDS)

    override fun close() = server.stop(0)
}
