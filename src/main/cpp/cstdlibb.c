/* cstdlibb: MainActivity's signing library. getEnv derives the signing key from a text,
 * cout signs a page address with that key. OpenSSL's libcrypto does the hashing. */
#include <jni.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/sha.h>

static jstring to_hex(JNIEnv *env, const unsigned char *digest, unsigned int length) {
    char hex[2 * EVP_MAX_MD_SIZE + 1];
    for (unsigned int i = 0; i < length; i++) {
        hex[2 * i] = "0123456789abcdef"[digest[i] >> 4];
        hex[2 * i + 1] = "0123456789abcdef"[digest[i] & 15];
    }
    hex[2 * length] = 0;
    return (*env)->NewStringUTF(env, hex);
}

/* The signing key: lowercase hex SHA-256 of the text. */
JNIEXPORT jstring JNICALL Java_renvera_com_myapplication_MainActivity_getEnv(JNIEnv *env, jobject self, jstring text) {
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    unsigned char digest[SHA256_DIGEST_LENGTH];
    SHA256((const unsigned char *) chars, strlen(chars), digest);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return to_hex(env, digest, SHA256_DIGEST_LENGTH);
}

/* The address's signature: lowercase hex HMAC-SHA256 of the address under the key. */
JNIEXPORT jstring JNICALL Java_renvera_com_myapplication_MainActivity_cout(JNIEnv *env, jobject self, jstring address, jstring key) {
    const char *data = (*env)->GetStringUTFChars(env, address, NULL);
    const char *secret = (*env)->GetStringUTFChars(env, key, NULL);
    unsigned char digest[EVP_MAX_MD_SIZE];
    unsigned int length = 0;
    HMAC(EVP_sha256(), secret, (int) strlen(secret), (const unsigned char *) data, strlen(data), digest, &length);
    (*env)->ReleaseStringUTFChars(env, address, data);
    (*env)->ReleaseStringUTFChars(env, key, secret);
    return to_hex(env, digest, length);
}
