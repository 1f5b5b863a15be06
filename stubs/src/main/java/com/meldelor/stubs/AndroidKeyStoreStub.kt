/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric and a plain JVM lack: a JCA
 * provider registered under the name "AndroidKeyStore" that keeps software AES keys in memory
 * for the life of the process. It serves KeyStore.getInstance("AndroidKeyStore") and
 * KeyGenerator.getInstance("AES", "AndroidKeyStore") with a KeyGenParameterSpec, so the SDK's
 * KeystoreTokenStore runs unchanged. Tests and the example call install() before
 * Meldelor.initialize.
 */
package com.meldelor.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub {
    private const val NAME = "AndroidKeyStore"
    /**
     * Keys live only in this in-process map and vanish when the process ends, unlike
     * AndroidKeyStore, where they persist across restarts. Keys come back as plain SecretKeySpec
     * with readable bytes, whereas the real store's keys keep their material hidden.
     */
    private val keys = ConcurrentHashMap<String, SecretKey>()

    @JvmStatic
    fun install() {
        synchronized(this) {
            if (Security.getProvider(NAME) == null) Security.addProvider(StubProvider())
        }
    }

    private class StubProvider : Provider(NAME, "1.0", "Software stand-in for AndroidKeyStore") {
        init {
            putService(object : Service(this, "KeyStore", NAME, StoreSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = StoreSpi()
            })
            putService(object : Service(this, "KeyGenerator", "AES", GeneratorSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = GeneratorSpi()
            })
        }
    }

    private class GeneratorSpi : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom) {
            this.random = random
        }

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
            this.random = random
        }

        override fun engineInit(keysize: Int, random: SecureRandom) {
            bits = keysize
            this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            alias?.let { keys[it] = key }
            return key
        }
    }

    private class StoreSpi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Storing and loading do nothing for any stream here. AndroidKeyStore, by contrast,
         * refuses to write itself to a stream and rejects a non-null load stream.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }
}
