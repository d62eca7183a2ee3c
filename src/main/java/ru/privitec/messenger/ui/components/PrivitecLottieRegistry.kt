package ru.privitec.messenger.ui.components

/**
 * Animated emoji → Lottie JSON assets in `assets/lottie/`.
 *
 * Each entry maps a trigger emoji to a local Lottie animation file.
 * Unknown emoji return null.
 */
object PrivitecLottieRegistry {

    /**
     * A linked map keeps insertion order, which animatedEmojis depends on. Keys must match exactly
     * after trimming, so variants of the same emoji are separate keys. Several emoji share one
     * asset. For example, "🥳" and "🎉" both map to party.json, and only "🥳", the first in order,
     * appears in animatedEmojis.
     */
    private val emojiToAsset: Map<String, String> = linkedMapOf(
        "😀" to "lottie/smile.json",
        "😉" to "lottie/wink.json",
        "👋" to "lottie/wave.json",
        "💛" to "lottie/heart.json",
        "😢" to "lottie/cry.json",
        "😴" to "lottie/sleepy.json",
        "🔥" to "lottie/fire.json",
        "⚡" to "lottie/zap.json",
        "✨" to "lottie/sparkles.json",
        "🚀" to "lottie/rocket.json",
        "😎" to "lottie/cool.json",
        "🥳" to "lottie/party.json",
        "🎉" to "lottie/party.json",
        "😻" to "lottie/cat_love.json",
        "🐱" to "lottie/cat_love.json",
        "👍" to "lottie/thumbs_up.json",
        "👏" to "lottie/thumbs_up.json",
        "🙌" to "lottie/thumbs_up.json",
        "😂" to "lottie/laugh.json",
        "🤣" to "lottie/laugh.json",
        "🥰" to "lottie/heart_face.json",
        "❤️" to "lottie/heart_face.json",
        "😍" to "lottie/heart_face.json",
        "🤩" to "lottie/star_eyes.json",
        "🤯" to "lottie/mind_blown.json",
        "👑" to "lottie/crown.json",
        "⭐" to "lottie/star.json",
        "🌟" to "lottie/star.json",
        "💯" to "lottie/hundred.json",
        "❤️‍🔥" to "lottie/fire.json",
    )

    /** One emoji per distinct Lottie animation, in registry order. */
    val animatedEmojis: List<String> = emojiToAsset.keys
        .distinctBy { emojiToAsset[it] }
        .toList()

    /** Returns the Lottie asset path for [emoji] or null. */
    fun getAssetForEmoji(emoji: String): String? = emojiToAsset[emoji.trim()]
}
