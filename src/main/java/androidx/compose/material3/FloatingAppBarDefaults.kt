package androidx.compose.material3

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.expandVertically
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.tokens.ColorSchemeKeyTokens
import androidx.compose.material3.tokens.ElevationTokens
import androidx.compose.material3.tokens.MotionSchemeKeyTokens
import androidx.compose.material3.tokens.ShapeKeyTokens
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Default values used across multiple floating app bars. */
@ExperimentalMaterial3ExpressiveApi
object FloatingAppBarDefaults {
    /** Default container size for floating app bars. */
    val ContainerSize: Dp = 64.0.dp

    /** Default container color for floating app bars. */
    val ContainerColor: Color @Composable get() = ColorSchemeKeyTokens.PrimaryContainer.value

    /** Default container shape for floating app bars. */
    val ContainerShape: Shape @Composable get() = ShapeKeyTokens.CornerFull.value

    /** Default container elevation for floating app bars. */
    val ContainerElevation: Dp = ElevationTokens.Level0

    /** Default content padding for floating app bars. */
    val ContentPadding: PaddingValues = PaddingValues(12.0.dp)

    /** Default screen edge offsets for floating app bars. */
    val ScreenOffset: Dp = 16.0.dp

    /**
     * Creates a [FloatingAppBarScrollBehavior] that will exit this floating app bar always starting
     * from fully shown.
     *
     * @param exitDirection the exit direction of the [FloatingAppBar].
     * @param state the state that stores the scroll behavior state of [FloatingAppBars]
     * @param animationSpec the animation spec for the float value animator
     * @param decayAnimationSpec the spring specification to use for the exit/collapse animation when
     *   a fling happens
     */
    @Composable
    fun exitAlwaysScrollBehavior(
        exitDirection: FloatingAppBarExitDirection,
        state: FloatingAppBarState = rememberFloatingAppBarState(),
        animationSpec: AnimationSpec<Float> =
            MotionSchemeKeyTokens.DefaultEffects.value(),
        decayAnimationSpec: DecayAnimationSpec<Float> = rememberSplineBasedDecay<Float>(),
    ): FloatingAppBarScrollBehavior =
        remember(exitDirection, state, animationSpec, decayAnimationSpec) {
            // The behavior is remembered with all four arguments as keys. Changing any one of them
            // builds a new ExitAlwaysFloatingAppBarScrollBehavior, and otherwise the same instance
            // is kept across recompositions. A caller-supplied state therefore survives a change
            // of exitDirection or specs, because only the behavior wrapping it is rebuilt.
            ExitAlwaysFloatingAppBarScrollBehavior(
                exitDirection = exitDirection,
                state = state,
                animationSpec = animationSpec,
                decayAnimationSpec = decayAnimationSpec,
            )
        }

    /** Creates a horizontal [EnterTransition] used for floating app bars. */
    @ExperimentalMaterial3ExpressiveApi
    @Composable
    fun horizontalEnterTransition(horizontal: Alignment.Horizontal) =
        expandHorizontally(MotionSchemeKeyTokens.FastSpatial.value(), horizontal)

    /** Creates a vertical [EnterTransition] used for floating app bars. */
    @ExperimentalMaterial3ExpressiveApi
    @Composable
    fun verticalEnterTransition(vertical: Alignment.Vertical) =
        expandVertically(MotionSchemeKeyTokens.FastSpatial.value(), vertical)

    /** Creates a horizontal [ExitTransition] used for floating app bars. */
    @ExperimentalMaterial3ExpressiveApi
    @Composable
    fun horizontalExitTransition(horizontal: Alignment.Horizontal) =
        shrinkHorizontally(MotionSchemeKeyTokens.FastSpatial.value(), horizontal)

    /** Creates a vertical [ExitTransition] used for floating app bars. */
    @ExperimentalMaterial3ExpressiveApi
    @Composable
    fun verticalExitTransition(vertical: Alignment.Vertical) =
        shrinkVertically(MotionSchemeKeyTokens.FastSpatial.value(), vertical)
}
