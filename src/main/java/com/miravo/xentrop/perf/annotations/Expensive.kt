package com.miravo.xentrop.perf.annotations

/** Marks a function as an expensive operation. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class Expensive(val reason: String = "")
