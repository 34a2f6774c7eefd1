package com.miravo.xentrop.messaging

import com.miravo.xentrop.service.media.MediaDescriptor
import com.miravo.xentrop.service.media.MediaUrlCodec
import org.junit.Assert.assertEquals
import org.junit.Test

/** The media references a sent message carries ("s3:…", "relay:…") parse back into their parts. */
class MediaDescriptorTest {
    @Test
    fun s3AndRelayReferencesParseIntoTheirParts() {
        assertEquals(
            MediaDescriptor.S3("blob1", "a2V5+/=", "tok", "https://cdn.example/b:1"),
            MediaUrlCodec.parse("s3:blob1:a2V5+/=:tok:https://cdn.example/b:1")
        )
        // Without a token the URL after the key is kept whole.
        assertEquals(
            MediaDescriptor.S3("blob1", "a2V5", "", "https://cdn.example/b"),
            MediaUrlCodec.parse("failed:s3:blob1:a2V5:https://cdn.example/b")
        )
        assertEquals(MediaDescriptor.Relay("mbx_media_m1", "a2V5"), MediaUrlCodec.parse("relay:mbx_media_m1:a2V5"))
        assertEquals(MediaDescriptor.Invalid("relay:"), MediaUrlCodec.parse("relay:"))
    }
}
