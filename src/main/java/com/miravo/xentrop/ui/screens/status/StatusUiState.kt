package com.miravo.xentrop.ui.screens.status

/**
 * Every field has a default, so StatusUiState() is an empty, not-loading screen.
 */
data class StatusUiState(
    val myName         : String                = "",
    val myAvatarUrl    : String?               = null,
    val myStories      : List<MyStoryInfo>     = emptyList(),
    val contactStories : List<ContactStoryInfo> = emptyList(),
    val isLoading      : Boolean               = false
) {
    /** True while the user has at least one story of their own. */
    val hasMyStories: Boolean get() = myStories.isNotEmpty()
}
