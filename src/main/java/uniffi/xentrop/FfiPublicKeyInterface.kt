/*
 * Declares the public key encoders that FfiPublicKey implements over its native handle.
 */
package uniffi.xentrop

public interface FfiPublicKeyInterface {

    fun `toBase64`(): String

    fun `toBytes`(): List<UByte>

    companion object
}
