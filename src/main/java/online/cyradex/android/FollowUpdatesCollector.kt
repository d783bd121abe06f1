/*
 * Processes each realtime hint. Community and feed hints only bump counters. A chat or identity
 * change, or messaging that is not yet configured, runs a full chat sync on the view model. Syncs
 * poll the shared busy flag, so they run one at a time. Once a sync starts, the finally block
 * clears both flags and retries the message outbox, even after an early return or an exception.
 */
package online.cyradex.android

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class FollowUpdatesCollector(private val viewModel: CyradexViewModel, private val retry: Ref.LongRef) : FlowCollector<RealtimeUpdates.Hint> {
    override suspend fun emit(value: RealtimeUpdates.Hint) {
        if (value.communityChanged) viewModel.communityTick++
        if (value.feedChanged) viewModel.feedTick++
        if (!value.chatChanged && !value.identityChanged && viewModel.sessionConfigured) {
            viewModel.connected = true
            return
        }
        // Wait until a sync already in progress has finished
        while (viewModel.busy) delay(100)
        viewModel.busy = true
        viewModel.syncingChats = true
        try {
            if (!viewModel.sessionConfigured) {
                viewModel.configureMessaging()
            } else if (value.identityChanged && viewModel.mlsEnabled) {
                val hadAccess = viewModel.mlsApproved
                // Without a token the sync stops here, and the finally block still runs.
                val token = viewModel.token ?: return
                viewModel.crypto.refreshMls(viewModel.userId, token)
                viewModel.updateMlsState()
                viewModel.refreshMembership()
                // Messaging is reconfigured only when this refresh newly granted MLS access.
                if (!hadAccess && viewModel.mlsApproved) viewModel.configureMessaging()
            }
            // Chats can only be loaded once this device has MLS access, if MLS is in use
            val ready = !viewModel.mlsEnabled || viewModel.mlsApproved
            if (ready) viewModel.loadChats()
            else {
                // The device is reported connected even though chats stay unloaded until MLS
                // access is approved.
                viewModel.connected = true
                return
            }
            viewModel.activeChat?.let {
                viewModel.pendingChatSync += it
                if (viewModel.voiceEnabled) viewModel.flushVoices(it)
            }
            viewModel.preloadChats()
            viewModel.pollCalls()
            viewModel.connected = true
            // Only a full sync resets the shared retry value.
            retry.element = 1_000
        } finally {
            viewModel.busy = false
            viewModel.syncingChats = false
            viewModel.retryMessageOutbox()
        }
    }
}
