/*
 * Four fixed modes, with NONE alongside INCOMING, ACTIVE and OUTGOING.
 */
package com.miravo.xentrop.ui.screens.call

internal enum class CtrlMode { INCOMING, ACTIVE, OUTGOING, NONE }
