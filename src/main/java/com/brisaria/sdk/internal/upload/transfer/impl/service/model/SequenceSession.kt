/*
 * Mutable holder that ties a sequence UUID to its upload session and organization key.
 */
package com.brisaria.sdk.internal.upload.transfer.impl.service.model

import androidx.annotation.NonNull

internal class SequenceSession(@NonNull var sequenceUUID: String,
                               var session: FBUploadSession,
                               var organizationKey: String)
