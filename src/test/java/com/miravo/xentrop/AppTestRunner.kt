package com.miravo.xentrop

import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric's runner, starting the app as a device does: the manifest's content providers are
 * installed before XentropApp.onCreate, so androidx.startup runs the WorkManager and
 * process-lifecycle initializers first (Robolectric leaves providers out unless told). The process-wide
 * instances of WorkManager and androidx.startup are dropped before each test, which starts a new application.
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
    }
}
