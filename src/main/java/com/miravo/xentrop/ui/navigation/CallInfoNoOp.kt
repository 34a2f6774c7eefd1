/*
 * A callback that takes a call's info and does nothing.
 */
package com.miravo.xentrop.ui.navigation

import com.miravo.xentrop.service.call.CallManager

private object CallInfoNoOp : (CallManager.CallInfo) -> Unit {
    override fun invoke(it: CallManager.CallInfo) {}
}
