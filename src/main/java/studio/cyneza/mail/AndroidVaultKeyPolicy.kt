package studio.cyneza.mail

/**
 * A new Keystore key is created only before any encrypted store exists.
 * Once stores exist, replacing their key would make old data unreadable.
 */
object AndroidVaultKeyPolicy {
    const val MISSING_KEY_MESSAGE =
        "The Android Keystore key for saved app data is missing. Existing encrypted data was not reset or replaced."

    /**
     * True only when no encrypted data exists, so existing stores never get a fresh key.
     */
    fun shouldCreateKey(hasEncryptedData: Boolean): Boolean {
        return !hasEncryptedData
    }
}
