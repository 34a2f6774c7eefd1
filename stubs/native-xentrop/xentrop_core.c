/*
 * Stand-in for the app's native crypto core, the library that the UniFFI bindings in
 * src/main/java/uniffi/xentrop load through JNA (UniffiLib; the file name comes from
 * findLibraryName: libuniffi_xentrop.so). The real core can't be had here, so this small C library,
 * built by the Maven build with gcc against OpenSSL 3, exports the functions those bindings call and
 * does the real crypto with OpenSSL:
 *
 *   identity key pairs      X25519 (FfiKeyPair, FfiPublicKey)
 *   signing key pairs       Ed25519 (FfiSigningKeyPair, verify_ed25519_signature)
 *   encrypt/decrypt_data    AES-256-GCM with associated data: nonce(12) || ciphertext || tag(16)
 *   derive_key              HKDF-SHA256
 *   direct_encrypt/decrypt  X25519 between two identities, HKDF, then AES-256-GCM
 *   derive_shared_mailbox   X25519 + HKDF over both public keys in sorted order and the epoch
 *   inbox_seal_*            ephemeral X25519 to the recipient, the content signed with Ed25519
 *   derive_call_media_keys  HKDF-SHA256, four 32-byte keys
 *
 * Calling convention (as the bindings expect it): byte sequences cross in a RustBuffer as a
 * big-endian 32-bit count followed by the bytes; strings as their UTF-8 bytes. Buffers passed in
 * are owned and freed here; returned buffers are freed by the caller through rustbuffer_free.
 * Objects are reference-counted handles: clone adds a reference, and every call that receives a
 * handle (methods, free, functions taking objects) releases one. A failure sets the call status:
 * code 1 with the message as UTF-8 in error_buf for calls that declare an error, code 2 otherwise.
 */
#include <stdatomic.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <openssl/core_names.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/kdf.h>
#include <openssl/params.h>
#include <openssl/rand.h>

#define EXPORT __attribute__((visibility("default")))

#define CALL_ERROR 1
#define CALL_PANIC 2

#define KEY_LEN 32
#define SIG_LEN 64
#define NONCE_LEN 12
#define TAG_LEN 16

typedef struct {
    int64_t capacity;
    int64_t len;
    uint8_t *data;
} RustBuffer;

typedef struct {
    int32_t len;
    const uint8_t *data;
} ForeignBytes;

typedef struct {
    int8_t code;
    RustBuffer error_buf;
} RustCallStatus;

/* ---- buffers ---- */

static RustBuffer rb_alloc(int64_t size) {
    RustBuffer b = {0, 0, NULL};
    if (size < 0) return b;
    b.data = malloc(size > 0 ? (size_t)size : 1);
    if (b.data != NULL) b.capacity = size;
    return b;
}

static void rb_free(RustBuffer b) { free(b.data); }

static void fail(RustCallStatus *st, int8_t code, const char *msg) {
    size_t n = strlen(msg);
    st->code = code;
    st->error_buf = rb_alloc((int64_t)n);
    if (st->error_buf.data != NULL) {
        memcpy(st->error_buf.data, msg, n);
        st->error_buf.len = (int64_t)n;
    }
}

static RustBuffer empty_buffer(void) {
    RustBuffer b = {0, 0, NULL};
    return b;
}

/* A byte sequence read from an incoming buffer; p points into that buffer. */
typedef struct {
    const uint8_t *p;
    size_t n;
} Bytes;

static int seq_in(RustBuffer b, Bytes *out) {
    if (b.len < 4 || b.data == NULL) return 0;
    uint32_t count = ((uint32_t)b.data[0] << 24) | ((uint32_t)b.data[1] << 16) |
                     ((uint32_t)b.data[2] << 8) | (uint32_t)b.data[3];
    if ((int64_t)count != b.len - 4) return 0;
    out->p = b.data + 4;
    out->n = count;
    return 1;
}

static RustBuffer seq_out(const uint8_t *p, size_t n, RustCallStatus *st) {
    RustBuffer b = rb_alloc((int64_t)n + 4);
    if (b.data == NULL) {
        fail(st, CALL_PANIC, "out of memory");
        return empty_buffer();
    }
    b.data[0] = (uint8_t)(n >> 24);
    b.data[1] = (uint8_t)(n >> 16);
    b.data[2] = (uint8_t)(n >> 8);
    b.data[3] = (uint8_t)n;
    if (n > 0) memcpy(b.data + 4, p, n);
    b.len = (int64_t)n + 4;
    return b;
}

static RustBuffer str_out(const char *s, size_t n, RustCallStatus *st) {
    RustBuffer b = rb_alloc((int64_t)n);
    if (b.data == NULL) {
        fail(st, CALL_PANIC, "out of memory");
        return empty_buffer();
    }
    memcpy(b.data, s, n);
    b.len = (int64_t)n;
    return b;
}

/* ---- objects ---- */

enum { KIND_KEYPAIR = 1, KIND_PUBLIC_KEY, KIND_SIGNING_KEYPAIR };

typedef struct {
    atomic_long refs;
    int kind;
    uint8_t secret[KEY_LEN]; /* X25519 private key or Ed25519 seed; unused for a public key */
    uint8_t pub[KEY_LEN];    /* X25519 public key or Ed25519 verifying key */
} Obj;

static Obj *obj_new(int kind) {
    Obj *o = calloc(1, sizeof(Obj));
    if (o == NULL) return NULL;
    atomic_init(&o->refs, 1);
    o->kind = kind;
    return o;
}

static void obj_release(Obj *o) {
    if (o != NULL && atomic_fetch_sub(&o->refs, 1) == 1) {
        OPENSSL_cleanse(o, sizeof(Obj));
        free(o);
    }
}

static Obj *obj_clone(Obj *o) {
    atomic_fetch_add(&o->refs, 1);
    return o;
}

static int is_kind(const Obj *o, int kind) { return o != NULL && o->kind == kind; }

/* ---- primitives ---- */

/* The public half of a raw private key of the given type (X25519 or Ed25519). */
static int public_from_private(int type, const uint8_t *secret, uint8_t *pub) {
    EVP_PKEY *k = EVP_PKEY_new_raw_private_key(type, NULL, secret, KEY_LEN);
    size_t n = KEY_LEN;
    int ok = k != NULL && EVP_PKEY_get_raw_public_key(k, pub, &n) == 1 && n == KEY_LEN;
    EVP_PKEY_free(k);
    return ok;
}

static int x25519(const uint8_t *secret, const uint8_t *peer_pub, uint8_t *shared) {
    EVP_PKEY *mine = EVP_PKEY_new_raw_private_key(EVP_PKEY_X25519, NULL, secret, KEY_LEN);
    EVP_PKEY *peer = EVP_PKEY_new_raw_public_key(EVP_PKEY_X25519, NULL, peer_pub, KEY_LEN);
    EVP_PKEY_CTX *ctx = mine != NULL ? EVP_PKEY_CTX_new(mine, NULL) : NULL;
    size_t n = KEY_LEN;
    /* OpenSSL refuses an all-zero result (a small-order peer key). */
    int ok = ctx != NULL && peer != NULL && EVP_PKEY_derive_init(ctx) == 1 &&
             EVP_PKEY_derive_set_peer(ctx, peer) == 1 && EVP_PKEY_derive(ctx, shared, &n) == 1 &&
             n == KEY_LEN;
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(peer);
    EVP_PKEY_free(mine);
    return ok;
}

static int hkdf(const uint8_t *ikm, size_t ikm_len, const uint8_t *salt, size_t salt_len,
                const uint8_t *info, size_t info_len, uint8_t *out, size_t out_len) {
    static const uint8_t none[1] = {0};
    if (out_len == 0) return 1;
    EVP_KDF *kdf = EVP_KDF_fetch(NULL, "HKDF", NULL);
    EVP_KDF_CTX *ctx = kdf != NULL ? EVP_KDF_CTX_new(kdf) : NULL;
    OSSL_PARAM params[5];
    int i = 0;
    params[i++] = OSSL_PARAM_construct_utf8_string(OSSL_KDF_PARAM_DIGEST, "SHA256", 0);
    params[i++] = OSSL_PARAM_construct_octet_string(OSSL_KDF_PARAM_KEY, (void *)(ikm_len ? ikm : none), ikm_len);
    /* An empty salt is left unset: HKDF then uses HashLen zero bytes, the same HMAC key. */
    if (salt_len > 0) params[i++] = OSSL_PARAM_construct_octet_string(OSSL_KDF_PARAM_SALT, (void *)salt, salt_len);
    if (info_len > 0) params[i++] = OSSL_PARAM_construct_octet_string(OSSL_KDF_PARAM_INFO, (void *)info, info_len);
    params[i] = OSSL_PARAM_construct_end();
    int ok = ctx != NULL && EVP_KDF_derive(ctx, out, out_len, params) == 1;
    EVP_KDF_CTX_free(ctx);
    EVP_KDF_free(kdf);
    return ok;
}

/* AES-256-GCM: out = nonce || ciphertext || tag, out must hold n + NONCE_LEN + TAG_LEN bytes. */
static int aead_seal(const uint8_t *key, const uint8_t *pt, size_t n, const uint8_t *aad, size_t aad_len,
                     uint8_t *out) {
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int len = 0, ok = ctx != NULL && RAND_bytes(out, NONCE_LEN) == 1 &&
                      EVP_EncryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, out) == 1 &&
                      (aad_len == 0 || EVP_EncryptUpdate(ctx, NULL, &len, aad, (int)aad_len) == 1) &&
                      (n == 0 || EVP_EncryptUpdate(ctx, out + NONCE_LEN, &len, pt, (int)n) == 1) &&
                      EVP_EncryptFinal_ex(ctx, out + NONCE_LEN + n, &len) == 1 &&
                      EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG_LEN, out + NONCE_LEN + n) == 1;
    EVP_CIPHER_CTX_free(ctx);
    return ok;
}

/* Opens aead_seal's output into out (n - NONCE_LEN - TAG_LEN bytes); 0 if anything was altered. */
static int aead_open(const uint8_t *key, const uint8_t *in, size_t n, const uint8_t *aad, size_t aad_len,
                     uint8_t *out) {
    if (n < NONCE_LEN + TAG_LEN) return 0;
    size_t ct_len = n - NONCE_LEN - TAG_LEN;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int len = 0, ok = ctx != NULL && EVP_DecryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, in) == 1 &&
                      (aad_len == 0 || EVP_DecryptUpdate(ctx, NULL, &len, aad, (int)aad_len) == 1) &&
                      (ct_len == 0 || EVP_DecryptUpdate(ctx, out, &len, in + NONCE_LEN, (int)ct_len) == 1) &&
                      EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG_LEN, (void *)(in + NONCE_LEN + ct_len)) == 1 &&
                      EVP_DecryptFinal_ex(ctx, out + ct_len, &len) == 1;
    EVP_CIPHER_CTX_free(ctx);
    return ok;
}

static int ed25519_sign(const uint8_t *seed, const uint8_t *msg, size_t n, uint8_t *sig) {
    EVP_PKEY *k = EVP_PKEY_new_raw_private_key(EVP_PKEY_ED25519, NULL, seed, KEY_LEN);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    size_t sig_len = SIG_LEN;
    int ok = k != NULL && ctx != NULL && EVP_DigestSignInit(ctx, NULL, NULL, NULL, k) == 1 &&
             EVP_DigestSign(ctx, sig, &sig_len, msg, n) == 1 && sig_len == SIG_LEN;
    EVP_MD_CTX_free(ctx);
    EVP_PKEY_free(k);
    return ok;
}

static int ed25519_verify(const uint8_t *pub, const uint8_t *msg, size_t n, const uint8_t *sig, size_t sig_len) {
    if (sig_len != SIG_LEN) return 0;
    EVP_PKEY *k = EVP_PKEY_new_raw_public_key(EVP_PKEY_ED25519, NULL, pub, KEY_LEN);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    int ok = k != NULL && ctx != NULL && EVP_DigestVerifyInit(ctx, NULL, NULL, NULL, k) == 1 &&
             EVP_DigestVerify(ctx, sig, sig_len, msg, n) == 1;
    EVP_MD_CTX_free(ctx);
    EVP_PKEY_free(k);
    return ok;
}

static RustBuffer base64_out(const uint8_t *p, size_t n, RustCallStatus *st) {
    char text[4 * ((KEY_LEN + 2) / 3) + 1];
    int len = EVP_EncodeBlock((unsigned char *)text, p, (int)n);
    return str_out(text, (size_t)len, st);
}

/* ---- FfiKeyPair (X25519 identity) ---- */

EXPORT void *uniffi_xentrop_core_fn_clone_ffikeypair(void *ptr, RustCallStatus *st) {
    (void)st;
    return obj_clone(ptr);
}

EXPORT void uniffi_xentrop_core_fn_free_ffikeypair(void *ptr, RustCallStatus *st) {
    (void)st;
    obj_release(ptr);
}

static Obj *keypair_from(const Bytes *secret, RustCallStatus *st) {
    if (secret->n != KEY_LEN) {
        fail(st, CALL_ERROR, "X25519 private key must be 32 bytes");
        return NULL;
    }
    Obj *o = obj_new(KIND_KEYPAIR);
    if (o == NULL) {
        fail(st, CALL_PANIC, "out of memory");
        return NULL;
    }
    memcpy(o->secret, secret->p, KEY_LEN);
    if (!public_from_private(EVP_PKEY_X25519, o->secret, o->pub)) {
        obj_release(o);
        fail(st, CALL_ERROR, "invalid X25519 private key");
        return NULL;
    }
    return o;
}

EXPORT void *uniffi_xentrop_core_fn_constructor_ffikeypair_from_private_and_public_key(
    RustBuffer private_key, RustBuffer public_key, RustCallStatus *st) {
    Bytes secret, pub;
    Obj *o = NULL;
    if (!seq_in(private_key, &secret) || !seq_in(public_key, &pub)) {
        fail(st, CALL_ERROR, "malformed key bytes");
    } else if (pub.n != KEY_LEN) {
        fail(st, CALL_ERROR, "X25519 public key must be 32 bytes");
    } else if ((o = keypair_from(&secret, st)) != NULL && CRYPTO_memcmp(o->pub, pub.p, KEY_LEN) != 0) {
        obj_release(o);
        o = NULL;
        fail(st, CALL_ERROR, "public key does not match private key");
    }
    rb_free(private_key);
    rb_free(public_key);
    return o;
}

EXPORT void *uniffi_xentrop_core_fn_constructor_ffikeypair_from_private_key(RustBuffer bytes, RustCallStatus *st) {
    Bytes secret;
    Obj *o = NULL;
    if (!seq_in(bytes, &secret)) fail(st, CALL_ERROR, "malformed key bytes");
    else o = keypair_from(&secret, st);
    rb_free(bytes);
    return o;
}

EXPORT void *uniffi_xentrop_core_fn_constructor_ffikeypair_generate(RustCallStatus *st) {
    uint8_t secret[KEY_LEN];
    Bytes b = {secret, KEY_LEN};
    Obj *o = NULL;
    if (RAND_bytes(secret, KEY_LEN) != 1) fail(st, CALL_PANIC, "random generator failed");
    else if ((o = keypair_from(&b, st)) == NULL) st->code = CALL_PANIC;
    OPENSSL_cleanse(secret, KEY_LEN);
    return o;
}

EXPORT RustBuffer uniffi_xentrop_core_fn_method_ffikeypair_private_key_bytes(void *ptr, RustCallStatus *st) {
    Obj *o = ptr;
    RustBuffer out = seq_out(o->secret, KEY_LEN, st);
    obj_release(o);
    return out;
}

EXPORT RustBuffer uniffi_xentrop_core_fn_method_ffikeypair_public_key_base64(void *ptr, RustCallStatus *st) {
    Obj *o = ptr;
    RustBuffer out = base64_out(o->pub, KEY_LEN, st);
    obj_release(o);
    return out;
}

EXPORT RustBuffer uniffi_xentrop_core_fn_method_ffikeypair_public_key_bytes(void *ptr, RustCallStatus *st) {
    Obj *o = ptr;
    RustBuffer out = seq_out(o->pub, KEY_LEN, st);
    obj_release(o);
    return out;
}

/* ---- FfiPublicKey (X25519) ---- */

EXPORT void *uniffi_xentrop_core_fn_clone_ffipublickey(void *ptr, RustCallStatus *st) {
    (void)st;
    return obj_clone(ptr);
}

EXPORT void uniffi_xentrop_core_fn_free_ffipublickey(void *ptr, RustCallStatus *st) {
    (void)st;
    obj_release(ptr);
}

static Obj *public_key_from(const uint8_t *p, size_t n, RustCallStatus *st) {
    if (n != KEY_LEN) {
        fail(st, CALL_ERROR, "X25519 public key must be 32 bytes");
        return NULL;
    }
    Obj *o = obj_new(KIND_PUBLIC_KEY);
    if (o == NULL) fail(st, CALL_PANIC, "out of memory");
    else memcpy(o->pub, p, KEY_LEN);
    return o;
}

EXPORT void *uniffi_xentrop_core_fn_constructor_ffipublickey_from_base64(RustBuffer encoded, RustCallStatus *st) {
    /* Standard Base64 with padding: 44 characters for 32 bytes. */
    uint8_t decoded[48];
    Obj *o = NULL;
    size_t n = (size_t)encoded.len;
    if (n != 44 || encoded.data[43] != '=' || encoded.data[42] == '=' ||
        EVP_DecodeBlock(decoded, encoded.data, (int)n) != 33) {
        fail(st, CALL_ERROR, "malformed Base64 public key");
    } else {
        o = public_key_from(decoded, KEY_LEN, st);
    }
    rb_free(encoded);
    return o;
}

EXPORT void *uniffi_xentrop_core_fn_constructor_ffipublickey_from_bytes(RustBuffer bytes, RustCallStatus *st) {
    Bytes b;
    Obj *o = NULL;
    if (!seq_in(bytes, &b)) fail(st, CALL_ERROR, "malformed key bytes");
    else o = public_key_from(b.p, b.n, st);
    rb_free(bytes);
    return o;
}

EXPORT RustBuffer uniffi_xentrop_core_fn_method_ffipublickey_to_base64(void *ptr, RustCallStatus *st) {
    Obj *o = ptr;
    RustBuffer out = base64_out(o->pub, KEY_LEN, st);
    obj_release(o);
    return out;
}

EXPORT RustBuffer uniffi_xentrop_core_fn_method_ffipublickey_to_bytes(void *ptr, RustCallStatus *st) {
    Obj *o = ptr;
    RustBuffer out = seq_out(o->pub, KEY_LEN, st);
    obj_release(o);
    return out;
}

/* ---- FfiSigningKeyPair (Ed25519) ---- */

EXPORT void *uniffi_xentrop_core_fn_clone_ffisigningkeypair(void *ptr, RustCallStatus *st) {
    (void)st;
    return obj_clone(ptr);
}

EXPORT void uniffi_xentrop_core_fn_free_ffisigningkeypair(void *ptr, RustCallStatus *st) {
    (void)st;
    obj_release(ptr);
}

static Obj *signing_keypair_from(const uint8_t *seed, size_t n, RustCallStatus *st) {
    if (n != KEY_LEN) {
        fail(st, CALL_ERROR, "Ed25519 private key must be 32 bytes");
        return NULL;
    }
    Obj *o = obj_new(KIND_SIGNING_KEYPAIR);
    if (o == NULL) {
        fail(st, CALL_PANIC, "out of memory");
        return NULL;
    }
    memcpy(o->secret, seed, KEY_LEN);
    if (!public_from_private(EVP_PKEY_ED25519, o->secret, o->pub)) {
        obj_release(o);
        fail(st, CALL_ERROR, "invalid Ed25519 private key");
        return NULL;
    }
    return o;
}

EXPORT void *uniffi_xentrop_core_fn_constructor_ffisigningkeypair_from_private_key(RustBuffer bytes,
                                                                                    RustCallStatus *st) {
    Bytes b;
    Obj *o = NULL;
    if (!seq_in(bytes, &b)) fail(st, CALL_ERROR, "malformed key bytes");
    else o = signing_keypair_from(b.p, b.n, st);
    rb_free(bytes);
    return o;
}

EXPORT void *uniffi_xentrop_core_fn_constructor_ffisigningkeypair_generate(RustCallStatus *st) {
    uint8_t seed[KEY_LEN];
    Obj *o = NULL;
    if (RAND_bytes(seed, KEY_LEN) != 1) fail(st, CALL_PANIC, "random generator failed");
    else if ((o = signing_keypair_from(seed, KEY_LEN, st)) == NULL) st->code = CALL_PANIC;
    OPENSSL_cleanse(seed, KEY_LEN);
    return o;
}

EXPORT RustBuffer uniffi_xentrop_core_fn_method_ffisigningkeypair_private_key_bytes(void *ptr, RustCallStatus *st) {
    Obj *o = ptr;
    RustBuffer out = seq_out(o->secret, KEY_LEN, st);
    obj_release(o);
    return out;
}

EXPORT RustBuffer uniffi_xentrop_core_fn_method_ffisigningkeypair_sign(void *ptr, RustBuffer message,
                                                                      RustCallStatus *st) {
    Obj *o = ptr;
    Bytes m;
    uint8_t sig[SIG_LEN];
    RustBuffer out = empty_buffer();
    if (!seq_in(message, &m)) fail(st, CALL_ERROR, "malformed message bytes");
    else if (!ed25519_sign(o->secret, m.p, m.n, sig)) fail(st, CALL_ERROR, "Ed25519 signing failed");
    else out = seq_out(sig, SIG_LEN, st);
    rb_free(message);
    obj_release(o);
    return out;
}

EXPORT int8_t uniffi_xentrop_core_fn_method_ffisigningkeypair_verify(void *ptr, RustBuffer message,
                                                                    RustBuffer signature, RustCallStatus *st) {
    Obj *o = ptr;
    Bytes m, s;
    int8_t ok = 0;
    if (!seq_in(message, &m) || !seq_in(signature, &s)) fail(st, CALL_PANIC, "malformed bytes");
    else ok = (int8_t)ed25519_verify(o->pub, m.p, m.n, s.p, s.n);
    rb_free(message);
    rb_free(signature);
    obj_release(o);
    return ok;
}

EXPORT RustBuffer uniffi_xentrop_core_fn_method_ffisigningkeypair_verifying_key_bytes(void *ptr, RustCallStatus *st) {
    Obj *o = ptr;
    RustBuffer out = seq_out(o->pub, KEY_LEN, st);
    obj_release(o);
    return out;
}

/* ---- symmetric data encryption and key derivation ---- */

EXPORT RustBuffer uniffi_xentrop_core_fn_func_encrypt_data(RustBuffer key, RustBuffer plaintext,
                                                          RustBuffer associated_data, RustCallStatus *st) {
    Bytes k, pt, aad;
    RustBuffer out = empty_buffer();
    if (!seq_in(key, &k) || !seq_in(plaintext, &pt) || !seq_in(associated_data, &aad)) {
        fail(st, CALL_ERROR, "malformed input bytes");
    } else if (k.n != KEY_LEN) {
        fail(st, CALL_ERROR, "key must be 32 bytes");
    } else {
        size_t n = pt.n + NONCE_LEN + TAG_LEN;
        uint8_t *sealed = malloc(n);
        if (sealed == NULL) fail(st, CALL_PANIC, "out of memory");
        else if (!aead_seal(k.p, pt.p, pt.n, aad.p, aad.n, sealed)) fail(st, CALL_ERROR, "encryption failed");
        else out = seq_out(sealed, n, st);
        free(sealed);
    }
    rb_free(key);
    rb_free(plaintext);
    rb_free(associated_data);
    return out;
}

EXPORT RustBuffer uniffi_xentrop_core_fn_func_decrypt_data(RustBuffer key, RustBuffer ciphertext,
                                                          RustBuffer associated_data, RustCallStatus *st) {
    Bytes k, ct, aad;
    RustBuffer out = empty_buffer();
    if (!seq_in(key, &k) || !seq_in(ciphertext, &ct) || !seq_in(associated_data, &aad)) {
        fail(st, CALL_ERROR, "malformed input bytes");
    } else if (k.n != KEY_LEN) {
        fail(st, CALL_ERROR, "key must be 32 bytes");
    } else if (ct.n < NONCE_LEN + TAG_LEN) {
        fail(st, CALL_ERROR, "ciphertext too short");
    } else {
        size_t n = ct.n - NONCE_LEN - TAG_LEN;
        uint8_t *opened = malloc(n + 1);
        if (opened == NULL) fail(st, CALL_PANIC, "out of memory");
        else if (!aead_open(k.p, ct.p, ct.n, aad.p, aad.n, opened)) fail(st, CALL_ERROR, "decryption failed");
        else out = seq_out(opened, n, st);
        free(opened);
    }
    rb_free(key);
    rb_free(ciphertext);
    rb_free(associated_data);
    return out;
}

EXPORT RustBuffer uniffi_xentrop_core_fn_func_derive_key(RustBuffer input_key_material, RustBuffer salt,
                                                        RustBuffer info, int32_t length, RustCallStatus *st) {
    Bytes ikm, s, i;
    uint32_t n = (uint32_t)length;
    RustBuffer out = empty_buffer();
    if (!seq_in(input_key_material, &ikm) || !seq_in(salt, &s) || !seq_in(info, &i)) {
        fail(st, CALL_ERROR, "malformed input bytes");
    } else if (n > 255 * 32) {
        fail(st, CALL_ERROR, "HKDF-SHA256 output is limited to 8160 bytes");
    } else {
        uint8_t *okm = malloc(n + 1);
        if (okm == NULL) fail(st, CALL_PANIC, "out of memory");
        else if (!hkdf(ikm.p, ikm.n, s.p, s.n, i.p, i.n, okm, n)) fail(st, CALL_ERROR, "key derivation failed");
        else out = seq_out(okm, n, st);
        if (okm != NULL) OPENSSL_cleanse(okm, n);
        free(okm);
    }
    rb_free(input_key_material);
    rb_free(salt);
    rb_free(info);
    return out;
}

EXPORT RustBuffer uniffi_xentrop_core_fn_func_derive_call_media_keys_v1(RustBuffer root_secret, RustBuffer call_id,
                                                                       RustBuffer caller_public_key,
                                                                       RustBuffer callee_public_key,
                                                                       RustCallStatus *st) {
    static const char salt[] = "xentrop-call-media-v1";
    Bytes root, caller, callee;
    RustBuffer out = empty_buffer();
    size_t id_len = (size_t)call_id.len;
    if (!seq_in(root_secret, &root) || !seq_in(caller_public_key, &caller) || !seq_in(callee_public_key, &callee)) {
        fail(st, CALL_ERROR, "malformed input bytes");
    } else if (root.n == 0) {
        fail(st, CALL_ERROR, "root secret is empty");
    } else {
        /* info = len(callId) as 4 bytes big-endian || callId || caller key || callee key */
        size_t info_len = 4 + id_len + caller.n + callee.n;
        uint8_t *info = malloc(info_len);
        uint8_t keys[4 * KEY_LEN];
        if (info == NULL) {
            fail(st, CALL_PANIC, "out of memory");
        } else {
            info[0] = (uint8_t)(id_len >> 24);
            info[1] = (uint8_t)(id_len >> 16);
            info[2] = (uint8_t)(id_len >> 8);
            info[3] = (uint8_t)id_len;
            if (id_len > 0) memcpy(info + 4, call_id.data, id_len);
            if (caller.n > 0) memcpy(info + 4 + id_len, caller.p, caller.n);
            if (callee.n > 0) memcpy(info + 4 + id_len + caller.n, callee.p, callee.n);
            /* caller->callee audio, callee->caller audio, caller->callee video, callee->caller video */
            if (!hkdf(root.p, root.n, (const uint8_t *)salt, sizeof(salt) - 1, info, info_len, keys, sizeof(keys)))
                fail(st, CALL_ERROR, "key derivation failed");
            else out = seq_out(keys, sizeof(keys), st);
            OPENSSL_cleanse(keys, sizeof(keys));
            free(info);
        }
    }
    rb_free(root_secret);
    rb_free(call_id);
    rb_free(caller_public_key);
    rb_free(callee_public_key);
    return out;
}

/* ---- between two identities ---- */

/* key for messages from sender_pub to recipient_pub, computed by either side's own secret */
static int direct_key(const uint8_t *my_secret, const uint8_t *their_pub, const uint8_t *sender_pub,
                      const uint8_t *recipient_pub, uint8_t *key) {
    static const char salt[] = "xentrop-direct-v1";
    uint8_t shared[KEY_LEN], info[2 * KEY_LEN];
    memcpy(info, sender_pub, KEY_LEN);
    memcpy(info + KEY_LEN, recipient_pub, KEY_LEN);
    int ok = x25519(my_secret, their_pub, shared) &&
             hkdf(shared, KEY_LEN, (const uint8_t *)salt, sizeof(salt) - 1, info, sizeof(info), key, KEY_LEN);
    OPENSSL_cleanse(shared, KEY_LEN);
    return ok;
}

EXPORT RustBuffer uniffi_xentrop_core_fn_func_direct_encrypt(void *my_identity, void *their_public_key,
                                                            RustBuffer plaintext, RustCallStatus *st) {
    Obj *me = my_identity, *them = their_public_key;
    Bytes pt;
    uint8_t key[KEY_LEN];
    RustBuffer out = empty_buffer();
    if (!is_kind(me, KIND_KEYPAIR) || !is_kind(them, KIND_PUBLIC_KEY)) {
        fail(st, CALL_ERROR, "wrong key object");
    } else if (!seq_in(plaintext, &pt)) {
        fail(st, CALL_ERROR, "malformed plaintext bytes");
    } else if (!direct_key(me->secret, them->pub, me->pub, them->pub, key)) {
        fail(st, CALL_ERROR, "key agreement failed");
    } else {
        /* the two public keys, sender first, are the associated data */
        uint8_t aad[2 * KEY_LEN];
        size_t n = pt.n + NONCE_LEN + TAG_LEN;
        uint8_t *sealed = malloc(n);
        memcpy(aad, me->pub, KEY_LEN);
        memcpy(aad + KEY_LEN, them->pub, KEY_LEN);
        if (sealed == NULL) fail(st, CALL_PANIC, "out of memory");
        else if (!aead_seal(key, pt.p, pt.n, aad, sizeof(aad), sealed)) fail(st, CALL_ERROR, "encryption failed");
        else out = seq_out(sealed, n, st);
        free(sealed);
    }
    OPENSSL_cleanse(key, KEY_LEN);
    rb_free(plaintext);
    obj_release(me);
    obj_release(them);
    return out;
}

EXPORT RustBuffer uniffi_xentrop_core_fn_func_direct_decrypt(void *my_identity, void *their_public_key,
                                                            RustBuffer encrypted, RustCallStatus *st) {
    Obj *me = my_identity, *them = their_public_key;
    Bytes ct;
    uint8_t key[KEY_LEN];
    RustBuffer out = empty_buffer();
    if (!is_kind(me, KIND_KEYPAIR) || !is_kind(them, KIND_PUBLIC_KEY)) {
        fail(st, CALL_ERROR, "wrong key object");
    } else if (!seq_in(encrypted, &ct) || ct.n < NONCE_LEN + TAG_LEN) {
        fail(st, CALL_ERROR, "malformed ciphertext");
    } else if (!direct_key(me->secret, them->pub, them->pub, me->pub, key)) {
        fail(st, CALL_ERROR, "key agreement failed");
    } else {
        uint8_t aad[2 * KEY_LEN];
        size_t n = ct.n - NONCE_LEN - TAG_LEN;
        uint8_t *opened = malloc(n + 1);
        memcpy(aad, them->pub, KEY_LEN);
        memcpy(aad + KEY_LEN, me->pub, KEY_LEN);
        if (opened == NULL) fail(st, CALL_PANIC, "out of memory");
        else if (!aead_open(key, ct.p, ct.n, aad, sizeof(aad), opened)) fail(st, CALL_ERROR, "decryption failed");
        else out = seq_out(opened, n, st);
        free(opened);
    }
    OPENSSL_cleanse(key, KEY_LEN);
    rb_free(encrypted);
    obj_release(me);
    obj_release(them);
    return out;
}

EXPORT RustBuffer uniffi_xentrop_core_fn_func_derive_shared_mailbox(void *my_identity, void *their_public_key,
                                                                   int64_t epoch, RustCallStatus *st) {
    static const char salt[] = "xentrop-mailbox-v1";
    Obj *me = my_identity, *them = their_public_key;
    uint8_t shared[KEY_LEN], id[16], info[2 * KEY_LEN + 8];
    char hex[2 * sizeof(id) + 1];
    RustBuffer out = empty_buffer();
    if (!is_kind(me, KIND_KEYPAIR) || !is_kind(them, KIND_PUBLIC_KEY)) {
        fail(st, CALL_ERROR, "wrong key object");
    } else {
        /* both public keys, the smaller first, so both sides build the same info; then the epoch */
        int mine_first = memcmp(me->pub, them->pub, KEY_LEN) < 0;
        uint64_t e = (uint64_t)epoch;
        memcpy(info, mine_first ? me->pub : them->pub, KEY_LEN);
        memcpy(info + KEY_LEN, mine_first ? them->pub : me->pub, KEY_LEN);
        for (int i = 0; i < 8; i++) info[2 * KEY_LEN + i] = (uint8_t)(e >> (56 - 8 * i));
        if (!x25519(me->secret, them->pub, shared) ||
            !hkdf(shared, KEY_LEN, (const uint8_t *)salt, sizeof(salt) - 1, info, sizeof(info), id, sizeof(id))) {
            fail(st, CALL_ERROR, "mailbox derivation failed");
        } else {
            for (size_t i = 0; i < sizeof(id); i++) snprintf(hex + 2 * i, 3, "%02x", id[i]);
            out = str_out(hex, 2 * sizeof(id), st);
        }
        OPENSSL_cleanse(shared, KEY_LEN);
    }
    obj_release(me);
    obj_release(them);
    return out;
}

/* ---- sealed inbox delivery ----
 * blob   = 0x01 || ephemeral X25519 public key (32) || AES-256-GCM(key, inner || signature)
 * inner  = sender identity key (32) || sender signing key (32) || u16 id length || message id
 *          || u32 envelope length || envelope            (what inbox_seal_decrypt returns)
 * signed = "xentrop-inbox-seal-v1" || recipient public key || inner, by the sender's Ed25519 key
 * key    = HKDF(X25519(ephemeral, recipient), salt "xentrop-inbox-seal-v1", ephemeral || recipient)
 */
static const char SEAL_LABEL[] = "xentrop-inbox-seal-v1";
#define SEAL_VERSION 1
#define SEAL_HEADER (1 + KEY_LEN)

static int seal_key(const uint8_t *secret, const uint8_t *peer, const uint8_t *eph_pub, const uint8_t *recipient_pub,
                    uint8_t *key) {
    uint8_t shared[KEY_LEN], info[2 * KEY_LEN];
    memcpy(info, eph_pub, KEY_LEN);
    memcpy(info + KEY_LEN, recipient_pub, KEY_LEN);
    int ok = x25519(secret, peer, shared) &&
             hkdf(shared, KEY_LEN, (const uint8_t *)SEAL_LABEL, sizeof(SEAL_LABEL) - 1, info, sizeof(info), key, KEY_LEN);
    OPENSSL_cleanse(shared, KEY_LEN);
    return ok;
}

/* SEAL_LABEL || recipient || inner, into a new buffer */
static uint8_t *seal_signed_bytes(const uint8_t *recipient_pub, const uint8_t *inner, size_t n, size_t *len) {
    *len = sizeof(SEAL_LABEL) - 1 + KEY_LEN + n;
    uint8_t *m = malloc(*len);
    if (m != NULL) {
        memcpy(m, SEAL_LABEL, sizeof(SEAL_LABEL) - 1);
        memcpy(m + sizeof(SEAL_LABEL) - 1, recipient_pub, KEY_LEN);
        memcpy(m + sizeof(SEAL_LABEL) - 1 + KEY_LEN, inner, n);
    }
    return m;
}

EXPORT RustBuffer uniffi_xentrop_core_fn_func_inbox_seal_encrypt(void *sender_identity, void *sender_signing_key,
                                                                void *recipient_public_key, RustBuffer message_id,
                                                                RustBuffer envelope, RustCallStatus *st) {
    Obj *sender = sender_identity, *signer = sender_signing_key, *recipient = recipient_public_key;
    Bytes env;
    size_t id_len = (size_t)message_id.len;
    RustBuffer out = empty_buffer();
    if (!is_kind(sender, KIND_KEYPAIR) || !is_kind(signer, KIND_SIGNING_KEYPAIR) ||
        !is_kind(recipient, KIND_PUBLIC_KEY)) {
        fail(st, CALL_ERROR, "wrong key object");
    } else if (!seq_in(envelope, &env)) {
        fail(st, CALL_ERROR, "malformed envelope bytes");
    } else if (id_len > 0xFFFF || env.n > 0x7FFFFFFF - 1024) {
        fail(st, CALL_ERROR, "message id or envelope too long");
    } else {
        size_t inner_len = 2 * KEY_LEN + 2 + id_len + 4 + env.n, signed_len = 0;
        size_t pt_len = inner_len + SIG_LEN, blob_len = SEAL_HEADER + pt_len + NONCE_LEN + TAG_LEN;
        uint8_t *pt = malloc(pt_len), *blob = malloc(blob_len), *signed_bytes = NULL;
        uint8_t eph_secret[KEY_LEN], key[KEY_LEN];
        if (pt == NULL || blob == NULL) {
            fail(st, CALL_PANIC, "out of memory");
        } else {
            uint8_t *w = pt;
            memcpy(w, sender->pub, KEY_LEN);
            memcpy(w + KEY_LEN, signer->pub, KEY_LEN);
            w += 2 * KEY_LEN;
            *w++ = (uint8_t)(id_len >> 8);
            *w++ = (uint8_t)id_len;
            if (id_len > 0) memcpy(w, message_id.data, id_len);
            w += id_len;
            *w++ = (uint8_t)(env.n >> 24);
            *w++ = (uint8_t)(env.n >> 16);
            *w++ = (uint8_t)(env.n >> 8);
            *w++ = (uint8_t)env.n;
            if (env.n > 0) memcpy(w, env.p, env.n);
            blob[0] = SEAL_VERSION;
            signed_bytes = seal_signed_bytes(recipient->pub, pt, inner_len, &signed_len);
            if (signed_bytes == NULL) {
                fail(st, CALL_PANIC, "out of memory");
            } else if (!ed25519_sign(signer->secret, signed_bytes, signed_len, pt + inner_len)) {
                fail(st, CALL_ERROR, "signing failed");
            } else if (RAND_bytes(eph_secret, KEY_LEN) != 1 ||
                       !public_from_private(EVP_PKEY_X25519, eph_secret, blob + 1) ||
                       !seal_key(eph_secret, recipient->pub, blob + 1, recipient->pub, key)) {
                fail(st, CALL_ERROR, "key agreement failed");
            } else if (!aead_seal(key, pt, pt_len, blob, SEAL_HEADER, blob + SEAL_HEADER)) {
                fail(st, CALL_ERROR, "encryption failed");
            } else {
                out = seq_out(blob, blob_len, st);
            }
            OPENSSL_cleanse(pt, pt_len);
        }
        OPENSSL_cleanse(eph_secret, KEY_LEN);
        OPENSSL_cleanse(key, KEY_LEN);
        free(signed_bytes);
        free(pt);
        free(blob);
    }
    rb_free(message_id);
    rb_free(envelope);
    obj_release(sender);
    obj_release(signer);
    obj_release(recipient);
    return out;
}

EXPORT RustBuffer uniffi_xentrop_core_fn_func_inbox_seal_decrypt(void *recipient_identity, RustBuffer sealed_blob,
                                                                RustCallStatus *st) {
    Obj *me = recipient_identity;
    Bytes blob;
    uint8_t key[KEY_LEN];
    RustBuffer out = empty_buffer();
    if (!is_kind(me, KIND_KEYPAIR)) {
        fail(st, CALL_ERROR, "wrong key object");
    } else if (!seq_in(sealed_blob, &blob) || blob.n < SEAL_HEADER + NONCE_LEN + TAG_LEN + 2 * KEY_LEN + 6 + SIG_LEN ||
               blob.p[0] != SEAL_VERSION) {
        fail(st, CALL_ERROR, "malformed sealed blob");
    } else if (!seal_key(me->secret, blob.p + 1, blob.p + 1, me->pub, key)) {
        fail(st, CALL_ERROR, "key agreement failed");
    } else {
        size_t pt_len = blob.n - SEAL_HEADER - NONCE_LEN - TAG_LEN, inner_len = pt_len - SIG_LEN, signed_len = 0;
        uint8_t *pt = malloc(pt_len), *signed_bytes = NULL;
        if (pt == NULL) {
            fail(st, CALL_PANIC, "out of memory");
        } else if (!aead_open(key, blob.p + SEAL_HEADER, blob.n - SEAL_HEADER, blob.p, SEAL_HEADER, pt)) {
            fail(st, CALL_ERROR, "sealed blob does not open with this identity");
        } else if ((signed_bytes = seal_signed_bytes(me->pub, pt, inner_len, &signed_len)) == NULL) {
            fail(st, CALL_PANIC, "out of memory");
        } else if (!ed25519_verify(pt + KEY_LEN, signed_bytes, signed_len, pt + inner_len, SIG_LEN)) {
            fail(st, CALL_ERROR, "sender signature is invalid");
        } else {
            out = seq_out(pt, inner_len, st);
        }
        if (pt != NULL) OPENSSL_cleanse(pt, pt_len);
        free(signed_bytes);
        free(pt);
    }
    OPENSSL_cleanse(key, KEY_LEN);
    rb_free(sealed_blob);
    obj_release(me);
    return out;
}

/* ---- plain functions ---- */

EXPORT int8_t uniffi_xentrop_core_fn_func_verify_ed25519_signature(RustBuffer public_key, RustBuffer message,
                                                                  RustBuffer signature, RustCallStatus *st) {
    Bytes k, m, s;
    int8_t ok = 0;
    if (!seq_in(public_key, &k) || !seq_in(message, &m) || !seq_in(signature, &s)) fail(st, CALL_PANIC, "malformed bytes");
    else ok = (int8_t)(k.n == KEY_LEN && ed25519_verify(k.p, m.p, m.n, s.p, s.n));
    rb_free(public_key);
    rb_free(message);
    rb_free(signature);
    return ok;
}

EXPORT RustBuffer uniffi_xentrop_core_fn_func_random_bytes(int32_t length, RustCallStatus *st) {
    uint32_t n = (uint32_t)length;
    uint8_t *bytes = malloc((size_t)n + 1);
    RustBuffer out = empty_buffer();
    if (n > 0x7FFFFFFF) fail(st, CALL_PANIC, "too many random bytes requested");
    else if (bytes == NULL) fail(st, CALL_PANIC, "out of memory");
    else if (n > 0 && RAND_bytes(bytes, (int)n) != 1) fail(st, CALL_PANIC, "random generator failed");
    else out = seq_out(bytes, n, st);
    free(bytes);
    return out;
}

EXPORT RustBuffer uniffi_xentrop_core_fn_func_version(RustCallStatus *st) {
    static const char v[] = "1.0.0-stub";
    return str_out(v, sizeof(v) - 1, st);
}

EXPORT int32_t uniffi_xentrop_core_fn_func_protocol_version(RustCallStatus *st) {
    (void)st;
    return 1;
}

/* ---- RustBuffer management ---- */

EXPORT RustBuffer ffi_xentrop_core_rustbuffer_alloc(int64_t size, RustCallStatus *st) {
    RustBuffer b = rb_alloc(size);
    if (b.data == NULL) fail(st, CALL_PANIC, "RustBuffer allocation failed");
    return b;
}

EXPORT RustBuffer ffi_xentrop_core_rustbuffer_from_bytes(ForeignBytes bytes, RustCallStatus *st) {
    RustBuffer b = rb_alloc(bytes.len);
    if (b.data == NULL) {
        fail(st, CALL_PANIC, "RustBuffer allocation failed");
    } else {
        if (bytes.len > 0) memcpy(b.data, bytes.data, (size_t)bytes.len);
        b.len = bytes.len;
    }
    return b;
}

EXPORT void ffi_xentrop_core_rustbuffer_free(RustBuffer buf, RustCallStatus *st) {
    (void)st;
    rb_free(buf);
}

EXPORT RustBuffer ffi_xentrop_core_rustbuffer_reserve(RustBuffer buf, int64_t additional, RustCallStatus *st) {
    if (additional < 0 || buf.len > INT64_MAX - additional) {
        fail(st, CALL_PANIC, "RustBuffer reserve size overflow");
        return buf;
    }
    int64_t need = buf.len + additional;
    if (need > buf.capacity) {
        uint8_t *data = realloc(buf.data, need > 0 ? (size_t)need : 1);
        if (data == NULL) {
            fail(st, CALL_PANIC, "RustBuffer reserve failed");
            return buf;
        }
        buf.data = data;
        buf.capacity = need;
    }
    return buf;
}

/* ---- contract version and checksums: the values uniffiCheckApiChecksums expects ---- */

EXPORT uint32_t ffi_xentrop_core_uniffi_contract_version(void) { return 26; }

#define CHECKSUM(name, value) \
    EXPORT uint16_t uniffi_xentrop_core_checksum_##name(void) { return (uint16_t)(value); }

CHECKSUM(func_decrypt_data, 23671)
CHECKSUM(func_derive_call_media_keys_v1, 11577)
CHECKSUM(func_derive_key, 23659)
CHECKSUM(func_derive_shared_mailbox, 19822)
CHECKSUM(func_direct_decrypt, -6098)
CHECKSUM(func_direct_encrypt, -1880)
CHECKSUM(func_encrypt_data, -23309)
CHECKSUM(func_inbox_seal_decrypt, -19061)
CHECKSUM(func_inbox_seal_encrypt, -9984)
CHECKSUM(func_protocol_version, 5964)
CHECKSUM(func_random_bytes, -2786)
CHECKSUM(func_verify_ed25519_signature, -22647)
CHECKSUM(func_version, -16069)
CHECKSUM(method_ffikeypair_private_key_bytes, 19448)
CHECKSUM(method_ffikeypair_public_key_base64, 12654)
CHECKSUM(method_ffikeypair_public_key_bytes, 5055)
CHECKSUM(method_ffipublickey_to_base64, 10055)
CHECKSUM(method_ffipublickey_to_bytes, 18273)
CHECKSUM(method_ffisigningkeypair_private_key_bytes, 3719)
CHECKSUM(method_ffisigningkeypair_sign, -26818)
CHECKSUM(method_ffisigningkeypair_verify, -13186)
CHECKSUM(method_ffisigningkeypair_verifying_key_bytes, -8320)
CHECKSUM(constructor_ffikeypair_from_private_and_public_key, -13525)
CHECKSUM(constructor_ffikeypair_from_private_key, -12661)
CHECKSUM(constructor_ffikeypair_generate, -32086)
CHECKSUM(constructor_ffipublickey_from_base64, 18379)
CHECKSUM(constructor_ffipublickey_from_bytes, 27045)
CHECKSUM(constructor_ffisigningkeypair_from_private_key, -28087)
CHECKSUM(constructor_ffisigningkeypair_generate, -4650)
