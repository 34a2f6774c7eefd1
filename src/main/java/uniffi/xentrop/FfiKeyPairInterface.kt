/*
 * Declares the key pair accessors that FfiKeyPair implements over its native handle.
 */
package uniffi.xentrop

public interface FfiKeyPairInterface {

    fun `privateKeyBytes`(): List<UByte>

    fun `publicKeyBase64`(): String

    fun `publicKeyBytes`(): List<UByte>

    companion object
}
