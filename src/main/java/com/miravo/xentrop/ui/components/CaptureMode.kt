/*
 * Selects between photo capture and video capture as two enum values.
 */
package com.miravo.xentrop.ui.components

enum class CaptureMode { PHOTO, VIDEO }
