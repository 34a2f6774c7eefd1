/*
 * Builds a reproducible list of fake chat messages sized by a load profile; every random choice
 * comes from one Random seeded with seed, so equal seeds give equal lists. Timestamps climb from a
 * fixed start.
 */
package com.miravo.xentrop.ui.chatv2.data

import kotlin.random.Random

object FakeDataSource {

    fun generate(profile: FakeLoadProfile, seed: Long = 42L): List<DomainMessage> {
        val random = Random(seed)
        val size = profile.messageCount
        val result = ArrayList<DomainMessage>(size)
        var baseTs = 1_700_000_000_000L

        repeat(size) { index ->
            val isMine = random.nextBoolean()
            // Roughly 8% of messages get hasMedia set.
            val useMedia = random.nextFloat() < 0.08f
            // Kinds 0 and 1 use a long or a short snippet; kinds 2–4 (three in five) prefix a
            // short snippet with the index.
            val textKind = random.nextInt(5)
            val text = when (textKind) {
                0 -> longSnippets[random.nextInt(longSnippets.size)]
                1 -> shortSnippets[random.nextInt(shortSnippets.size)]
                else -> "Msg $index · ${shortSnippets[random.nextInt(shortSnippets.size)]}"
            }
            // Each gap is 5,000 ms plus 0 to 119,999 ms, so timestamps strictly increase.
            baseTs += 5_000L + random.nextLong(120_000L)
            result.add(
                DomainMessage(
                    id = "fake-$index",
                    text = text,
                    timestampMillis = baseTs,
                    isMine = isMine,
                    hasMedia = useMedia
                )
            )
        }
        return result
    }
}
