/*
 * Stores a set of named entries for one key alias, writes them encrypted to a file in the app's
 * no-backup directory, and derives a 32-byte digest tied to a keystore key. Both public methods
 * get their keystore alias from getFileAlias, so keyAlias must be set first; computeDigest also
 * needs packageName, and saveToFile needs entries and dataEncryptionKey. When the current key is
 * hardware-backed, computeDigest may create an HMAC-SHA256 key. If processing then fails, it
 * deletes that key and recomputes. saveToFile serializes both entry maps, encrypts and hashes the
 * result, and overwrites the target file.
 */
package securestorage

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import format.HashFormatter
import com.google.android.gms.internal.mlkit_vision_common.F1_2
import com.google.android.gms.internal.mlkit_vision_common.n2
import com.google.android.gms.internal.mlkit_vision_common.o2_2
import com.vasco.digipass.sdk.utils.securestorage.SecureStorageSDKException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.spec.InvalidKeySpecException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import entry.EncryptedEntry
import storage.EntryMap
import storage.FileNameEncoder
import storage.KeyAliasChecker
import storage.StorageConstants
import cipher.CipherResult

class SecureDataStore : StorageBackend {
    /**
     * Nullable: getFileAlias rejects null with -4300, and saveToFile passes it as is to
     * FileNameEncoder for the file name.
     */
    @JvmField
    var keyAlias: String? = null

    /**
     * Passed to KeyAliasChecker and processEntry; reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var packageName: String

    /**
     * Given to F1_2.e for every entry that saveToFile writes; the whole payload is encrypted and
     * hashed with the separate bytes argument instead.
     */
    lateinit var dataEncryptionKey: ByteArray

    /**
     * Volatile so another thread sees the most recently assigned map reference; the maps
     * themselves are iterated here without any locking.
     */
    @Volatile
    lateinit var entries: EntryMap

    /**
     * Returns the same 32-byte buffer it hands to processEntry, so the digest is whatever that
     * call leaves in it; the algorithm and data are passed through unchanged.
     */
    fun computeDigest(algorithm: Int, data: String): ByteArray {
        // A key whose info cannot be read is treated as not hardware-backed.
        val available: Boolean = try {
            val alias = keyAlias
            val key: SecretKey? = if (alias != null) CryptoUtils.getSecretKey(F1_2.a(alias)) else null
            val factory =
                SecretKeyFactory.getInstance(
                    key?.algorithm,
                    StorageConstants.keystoreProvider
                )
            val keyInfo =
                factory.getKeySpec(key, KeyInfo::class.java) as KeyInfo
            keyInfo.isInsideSecureHardware
        } catch (exception: Exception) {
            when (exception) {
                is KeyStoreException, is CertificateException, is IOException,
                is NoSuchAlgorithmException, is InvalidKeySpecException,
                is NoSuchProviderException, is UnrecoverableKeyException,
                is SecureStorageSDKException -> exception.message
            }
            // Any exception from the lookup reaches here, so a missing alias or keystore failure
            // also yields false.
            false
        }
        if (available) {
            // A key is generated only when the existing key is hardware-backed and the checker
            // reports the file alias as absent.
            if (!KeyAliasChecker.check(getFileAlias(), packageName, false)) {
                val key = getFileAlias()
                try {
                    val spec = KeyGenParameterSpec.Builder(key, KeyProperties.PURPOSE_SIGN)
                        .apply {
                            setKeySize(512)
                            setUserAuthenticationRequired(false)
                        }.build()
                    KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, CryptoUtils.keystoreProvider).apply {
                        init(spec)
                        generateKey()
                    }
                } catch (exception: Exception) {
                    // Any generation failure becomes -4300 and drops the cause, unlike the
                    // deletion failure further down.
                    throw SecureStorageSDKException(-4300)
                }
            }
        }
        // One data key is shared by the first attempt and the fallback, so both work on the same
        // key material.
        val entryKey = CryptoUtils.generateDataKey()
        val digestBytes = ByteArray(32)
        try {
            val aliasExists = KeyAliasChecker.check(getFileAlias(), packageName, false)
            val result = CryptoUtils.processEntry(
                algorithm,
                data,
                getFileAlias(),
                packageName,
                aliasExists,
                entryKey,
                digestBytes
            )
            // A true result throws inside the try, and the catch below takes it, so it follows the
            // same delete-and-retry path as a real failure.
            if (result) throw SecureStorageSDKException(-4316)
        } catch (exception: Exception) {
            // On failure the keystore key is dropped and the digest is computed without it.
            val alias = getFileAlias()
            try {
                KeyStore.getInstance(CryptoUtils.keystoreProvider).apply {
                    load(null)
                    // The existence check keeps deleteEntry from running on an alias that was
                    // never created.
                    if (containsAlias(alias)) {
                        deleteEntry(alias)
                    }
                }
            } catch (innerException: Exception) {
                throw SecureStorageSDKException(-4300, innerException)
            }
            // The retry passes false for alias existence, and any exception it throws escapes the
            // method uncaught.
            CryptoUtils.processEntry(
                algorithm,
                data,
                getFileAlias(),
                packageName,
                false,
                entryKey,
                digestBytes
            )
        }
        return digestBytes
    }

    fun saveToFile(bytes: ByteArray, context: Context) {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Shared by both loops, so the separator goes before every record except the first across
        // the two maps combined.
        var start = 1
        val dataBytes = try {
            // Produces records such as key, delimiter, value, delimiter, flag. For example, two
            // primary entries and one secondary give k1 D v1 D 0 S k2 D v2 D 0 S k3 D v3 D 1.
            for ((key, value) in entries.primary) {
                if (start != 1) {
                    byteArrayOutputStream.write(
                        StorageConstants.separator.toByteArray(
                            Charsets.UTF_8
                        )
                    )
                } else {
                    start = 0
                }
                byteArrayOutputStream.write(key.toByteArray(Charsets.UTF_8))
                byteArrayOutputStream.write(
                    StorageConstants.delimiter.toByteArray(
                        Charsets.UTF_8
                    )
                )
                // Primary values are written as the raw bytes from F1_2.e, while secondary values
                // below go through n2.a first.
                byteArrayOutputStream.write(F1_2.e(value, dataEncryptionKey))
                byteArrayOutputStream.write(
                    StorageConstants.delimiter.toByteArray(
                        Charsets.UTF_8
                    )
                )
                byteArrayOutputStream.write("0".toByteArray(Charsets.UTF_8))
            }
            for ((key, value: EncryptedEntry) in entries.secondary) {
                val encryptedValue: ByteArray = F1_2.e(value, dataEncryptionKey)
                if (start != 1) {
                    byteArrayOutputStream.write(
                        StorageConstants.separator.toByteArray(
                            Charsets.UTF_8
                        )
                    )
                } else {
                    start = 0
                }
                byteArrayOutputStream.write(key.toByteArray(Charsets.UTF_8))
                byteArrayOutputStream.write(
                    StorageConstants.delimiter.toByteArray(
                        Charsets.UTF_8
                    )
                )
                byteArrayOutputStream.write(n2.a(encryptedValue).toByteArray(Charsets.UTF_8))
                byteArrayOutputStream.write(
                    StorageConstants.delimiter.toByteArray(
                        Charsets.UTF_8
                    )
                )
                // The trailing flag tells records from the two maps apart: 0 for primary and 1 for
                // secondary.
                byteArrayOutputStream.write("1".toByteArray(Charsets.UTF_8))
            }
            // If both maps are empty, this is an empty array, and it is still encrypted and
            // written.
            val result = byteArrayOutputStream.toByteArray()
            byteArrayOutputStream.flush()
            result
        } catch (exception: IOException) {
            throw SecureStorageSDKException(-4300)
        }
        // A fresh 16-byte IV per save, stored alongside the ciphertext so it is available with the
        // data.
        val iv = CryptoUtils.randomBytes(16)
        val cipherResult: CipherResult = o2_2.e(
            0x03.toByte(),
            0x03.toByte(),
            bytes,
            iv,
            dataBytes
        )
        n2.c(dataBytes)
        val code = cipherResult.code
        // A non-zero code stops the save before the file is touched.
        if (code != 0) {
            ErrorCodes.throwForCode(code)
        }
        val encodedIv = n2.a(iv)
        val encodedData = n2.a(cipherResult.data)
        // The hashed text is prefix, the literal 0, the encoded IV and then the encoded
        // ciphertext, and the hash is keyed with the same bytes used for encryption.
        val dataToHash = StorageConstants.prefix + "0" + encodedIv + encodedData
        val prefixedData = n2.b(dataToHash)
        val hash = CryptoUtils.hashBytes(prefixedData, bytes)
        val hashWithBytes = HashFormatter.withChecksum(dataToHash, hash)
        val file: File = File(context.noBackupFilesDir, FileNameEncoder.encode(keyAlias))
        // FileOutputStream truncates an existing file, so each save replaces the previous content
        // completely.
        FileOutputStream(file).use { it.write(hashWithBytes.toByteArray(Charsets.UTF_8)) }
    }

    @Throws(SecureStorageSDKException::class)
    fun getFileAlias(): String {
        if (keyAlias == null) {
            throw SecureStorageSDKException(-4300)
        }
        // The non-null assertion holds because of the check above, assuming no other thread clears
        // keyAlias in between.
        return F1_2.a(keyAlias!!)
    }
}
