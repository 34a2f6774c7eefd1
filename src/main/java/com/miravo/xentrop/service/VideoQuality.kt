/*
 * Lists the video quality choices, AUTO and HD.
 */
package com.miravo.xentrop.service

enum class VideoQuality { AUTO, HD }
