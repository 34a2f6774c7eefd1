/*
 * A no-argument callback that does nothing when it is invoked.
 */
package com.miravo.xentrop.ui.navigation

private object NavigationNoOpSecond: () -> Unit {
    override fun invoke() { }
}
