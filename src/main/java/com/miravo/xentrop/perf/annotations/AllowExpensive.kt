package com.miravo.xentrop.perf.annotations

/** Marks a function as intentionally expensive. The `reason` argument explains why. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class AllowExpensive(val reason: String)
