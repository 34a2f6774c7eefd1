/*
 * DisposableEffect body that registers an autofill node in the tree while the effect is active and
 * removes it again on disposal.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillTree

internal class AutofillNodeEffect(
    private val autofillTree: AutofillTree,
    private val node: AutofillNode
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        autofillTree += node
        // The node is removed by its id, the same key the += above registers it under.
        return scope.onDispose { autofillTree.children.remove(node.id) }
    }
}
