package com.miravo.xentrop

import android.os.SystemClock
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import java.lang.reflect.Method
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.shadows.ShadowLog

/**
 * Robolectric's runner, starting the app as a device does: the manifest's content providers are
 * installed before XentropApp.onCreate, so androidx.startup runs the WorkManager and
 * process-lifecycle initializers first (Robolectric leaves providers out unless told). The process-wide
 * instances of WorkManager and androidx.startup are dropped before each test, which starts a new application,
 * and Compose's main dispatcher is woken from what an earlier test left (see [ComposeMainDispatcher]).
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    private val processWideInstances = listOf(
        WorkManagerImpl::class.java to "sDefaultInstance",
        WorkManagerImpl::class.java to "sDelegatedInstance",
        AppInitializer::class.java to "sInstance",
    )

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        for ((type, name) in processWideInstances) {
            sandbox.bootstrappedClass<Any>(type).getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        super.beforeTest(sandbox, method, bootstrappedMethod)
        sandbox.bootstrappedClass<Any>(ComposeMainDispatcher::class.java).getMethod("wake").invoke(null)
    }
}

/**
 * Robolectric drops the main looper's queued messages between tests. When an earlier test in this
 * JVM ended while Compose's main dispatcher had its wake-up message queued, the dispatcher stays
 * asleep with its work queued: snapshot changes are never applied and Compose never gets idle.
 * Its frame callback runs the queued work and lets it schedule itself again.
 */
object ComposeMainDispatcher {
    @JvmStatic
    fun wake() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        val wake = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }
        (wake.get(dispatcher) as Choreographer.FrameCallback).doFrame(TimeUnit.MILLISECONDS.toNanos(SystemClock.uptimeMillis()))
    }
}

/**
 * Waits until XentropApp's start has loaded the stored environment and switched its relay client to
 * it (its log says so), so that a test's own switch afterwards is the one that stays.
 */
fun awaitEnvironmentLoaded() {
    val end = System.currentTimeMillis() + 10_000
    while (ShadowLog.getLogsForTag("XentropApp").none {
            it.msg.startsWith("Environment loaded") || it.msg.startsWith("Failed to load environment config")
        }) {
        check(System.currentTimeMillis() < end) { "the app's start did not load its environment" }
        Thread.sleep(10)
    }
}
