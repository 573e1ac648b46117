// Stand-in: FloatingAppBarDefaults.kt was written against a material3 pre-release that no registry
// serves. Its FloatingAppBar* names are handed on to material3 1.4.0-alpha10's FloatingToolbar*
// classes, which do the work.
@file:OptIn(ExperimentalMaterial3ExpressiveApi::class)

package androidx.compose.material3

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.runtime.Composable

typealias FloatingAppBarExitDirection = FloatingToolbarExitDirection
typealias FloatingAppBarState = FloatingToolbarState
typealias FloatingAppBarScrollBehavior = FloatingToolbarScrollBehavior

@Composable
internal fun rememberFloatingAppBarState(): FloatingAppBarState = rememberFloatingToolbarState()

internal fun ExitAlwaysFloatingAppBarScrollBehavior(
    exitDirection: FloatingAppBarExitDirection,
    state: FloatingAppBarState,
    animationSpec: AnimationSpec<Float>,
    decayAnimationSpec: DecayAnimationSpec<Float>,
): FloatingAppBarScrollBehavior = ExitAlwaysFloatingToolbarScrollBehavior(
    exitDirection = exitDirection,
    state = state,
    snapAnimationSpec = animationSpec,
    flingAnimationSpec = decayAnimationSpec,
)
