package uniffi.xentrop

/**
 * Signing key pair operations: the private seed, Ed25519 signatures and the verifying key.
 */
public interface FfiSigningKeyPairInterface {

    fun `privateKeyBytes`(): List<UByte>

    fun `sign`(`message`: List<UByte>): List<UByte>

    fun `verifyingKeyBytes`(): List<UByte>

    companion object
}
