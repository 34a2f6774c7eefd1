/*
 * Resolves the restore mode: null means full replace for complete backups but throws for partial
 * ones, which accept only Merge or ReplacePartialWithWarning.
 */
package com.miravo.xentrop.service.backup

fun RestoreMode?.resolveRestoreMode(isPartial: Boolean): RestoreMode {
    val resolved = this ?: if (isPartial) {
        throw IllegalStateException("Partial backup requires an explicit restore choice")
    } else {
        RestoreMode.ReplaceFull
    }
    require(!isPartial || resolved == RestoreMode.Merge || resolved == RestoreMode.ReplacePartialWithWarning) {
        "Partial backup requires merge or replace confirmation"
    }
    return resolved
}
