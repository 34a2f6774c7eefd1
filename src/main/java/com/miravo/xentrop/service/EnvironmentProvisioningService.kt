package com.miravo.xentrop.service

/**
 * Private to this file, so other files can declare their own TAG.
 */
private const val TAG = "EnvProvisioning"
