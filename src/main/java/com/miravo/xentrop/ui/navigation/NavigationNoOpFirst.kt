/*
 * A no-argument callback that does nothing when invoked.
 */
package com.miravo.xentrop.ui.navigation

private object NavigationNoOpFirst: () -> Unit {
    override fun invoke() { }
}
