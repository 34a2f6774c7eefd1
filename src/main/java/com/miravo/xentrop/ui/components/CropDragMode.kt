/*
 * Says whether a crop drag moves the box or one corner.
 */
package com.miravo.xentrop.ui.components

enum class CropDragMode { Move, TopStart, TopEnd, BottomStart, BottomEnd }
