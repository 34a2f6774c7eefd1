package com.miravo.xentrop.service.messaging

import android.util.Log
import com.miravo.xentrop.XentropApp

// Delete-after-consume for relay blobs:
//
//   claim relay deletion → deleteBlob
//
// If the deletion was already claimed, the relay delete is simply retried (it is
// idempotent). A failed relay delete is only logged.

private const val TAG = "RelayBlobDeletion"

internal suspend fun XentropApp.deleteConsumedRelayBlob(mailboxAddress: String, blobId: String) {
    val consumed = database.consumedRelayBlobDao()
    // The claim result only picks the log line. The relay delete runs either way.
    if (!consumed.claimRelayBlobDeletion(blobId)) {
        Log.d(TAG, "Retrying idempotent relay delete for ${blobId.take(12)}...")
    }
    // A failure is logged, not rethrown, so the caller carries on. Logs show only the first 12
    // characters of the blob id.
    relayClient.deleteBlobDirect(mailboxAddress, blobId).onFailure { e ->
        Log.w(TAG, "deleteBlob failed for ${blobId.take(12)}...: ${e.message}")
    }
}
