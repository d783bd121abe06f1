/*
 * Holds four prebuilt composable lambdas for voice buttons: two icon-only contents, for start and
 * stop, and two icon-plus-text row labels, for replay and start speaking. Each one is wrapped once
 * by composableLambdaInstance and cast to the plain Composer-and-Int function type, so callers
 * hand over the same instance on every recomposition. The object keeps no mutable state, and its
 * members may be used in any order.
 */
package online.cyradex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier

// Composable lambdas of the voice UI, created once and shared by every call site.
@Suppress("UNCHECKED_CAST")
internal object VoiceButtonContent {
    /**
     * Icon-only content, so its contentDescription is the only label accessibility services can
     * read aloud.
     */
    internal val micIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1359721962,
        false,
        @Composable {
            Icon(
                imageVector = Icons.Default.Mic,
                contentDescription = "Start",
            )
        },
    ) as Function2<Composer, Int, Unit>

    internal val stopIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1693199874,
        false,
        @Composable {
            Icon(
                imageVector = Icons.Default.Stop,
                contentDescription = "Stop",
            )
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * The RowScope parameter fits row-shaped button content, and the lambda ignores it. The icon's
     * description is null because the Text beside it already names the action, so it is not
     * announced twice.
     */
    internal val replayLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -211131577,
        false,
        @Composable { _: RowScope ->
            Icon(
                imageVector = Icons.Default.Replay,
                contentDescription = null,
                modifier = Modifier,
            )
            Text(
                text = "Replay",
                modifier = Modifier,
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val startSpeakingLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -2000313420,
        false,
        @Composable { _: RowScope ->
            Icon(
                imageVector = Icons.Default.RecordVoiceOver,
                contentDescription = null,
                modifier = Modifier,
            )
            Text(
                text = "Start speaking",
                modifier = Modifier,
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>
}
