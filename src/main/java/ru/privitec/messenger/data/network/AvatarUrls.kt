/*
 * Maps stored avatar values to usable locations; isLocal recognises the same device-local prefixes
 * that resolve returns unchanged.
 */
package ru.privitec.messenger.data.network

object AvatarUrls {
    // Local paths are kept as is, old upload URLs are rewritten and bare keys are resolved against the file host.
    fun resolve(value: String?): String? {
        // Trimmed first, so blank input or the text "null" yields null.
        val raw = value?.trim()?.takeIf { it.isNotBlank() && it != "null" } ?: return null
        // In the fallback, "/uploads/a.png" loses its leading slash and folder, giving
        // BASE_URL/files/a.png.
        return when {
            raw.startsWith("content:") ||
                raw.startsWith("file:") ||
                raw.startsWith("/data/") ||
                raw.startsWith("/storage/") -> raw
            // BASE_URL/uploads/a.png becomes BASE_URL/files/a.png; URLs on other hosts change only
            // where /files/files/ appears.
            raw.startsWith("http://") || raw.startsWith("https://") ->
                raw.replace("${PrivitecApiClient.BASE_URL}/uploads/", "${PrivitecApiClient.BASE_URL}/files/")
                    .replace("/files/files/", "/files/")
            else -> "${PrivitecApiClient.BASE_URL}/files/" + raw.removePrefix("/").removePrefix("uploads/").removePrefix("files/")
        }
    }

    fun isLocal(value: String?): Boolean {
        return value != null && (
            value.startsWith("content:") ||
                value.startsWith("file:") ||
                value.startsWith("/data/") ||
                value.startsWith("/storage/")
            )
    }
}
