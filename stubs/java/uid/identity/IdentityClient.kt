/*
 * Stand-in for the UID identity SDK (shipped under obfuscated package names): only the members this
 * project calls. It works locally in place of the identity operator: generateIdentity turns the
 * hashed email into an advertising token (SHA-256 over email and subscription id, Base64), an
 * opted-out email (set with optOut) fails with OPT_OUT, and the identity is kept in memory.
 */
package uid.identity

import android.content.Context
import java.security.MessageDigest
import java.util.Base64

/** Thrown by IdentityClient.init when the operator URL is not a valid https URL. */
class IdentityClientException(message: String) : Exception(message)

sealed class IdentityRequest {
    data class Email(val email: String) : IdentityRequest()
}

enum class IdentityStatus { NO_IDENTITY, ESTABLISHED, OPT_OUT }

data class Identity(val advertisingToken: String, val identityExpires: Long)

class IdentityClient private constructor(val baseUrl: String) {

    sealed class Result {
        object Success : Result()
        data class Failure(val ex: Throwable) : Result()
    }

    private var identity: Identity? = null
    private var status = IdentityStatus.NO_IDENTITY
    private var initialized = false
    private var onInitialized: (() -> Unit)? = null

    fun getCurrentIdentityStatus(): IdentityStatus = status

    fun getCurrentIdentity(): Identity? = identity

    fun setIdentity(identity: Identity) {
        this.identity = identity
        status = IdentityStatus.ESTABLISHED
    }

    fun getAdvertisingToken(): String? = identity?.advertisingToken

    fun setOnInitialized(callback: () -> Unit) {
        onInitialized = callback
        if (initialized) callback()
    }

    fun generateIdentity(identityRequest: IdentityRequest, subscriptionId: String, publicKey: String, onResult: (Result) -> Unit) {
        val email = (identityRequest as IdentityRequest.Email).email
        if (email.isEmpty() || subscriptionId.isEmpty() || publicKey.isEmpty()) {
            onResult(Result.Failure(IllegalArgumentException("missing email, subscription id or public key")))
            return
        }
        if (email in optedOut) {
            identity = null
            status = IdentityStatus.OPT_OUT
            onResult(Result.Failure(IllegalStateException("OPT_OUT")))
            return
        }
        val digest = MessageDigest.getInstance("SHA-256").digest("$email:$subscriptionId".toByteArray())
        setIdentity(Identity(Base64.getEncoder().encodeToString(digest), System.currentTimeMillis() + 86_400_000L))
        onResult(Result.Success)
    }

    companion object {
        private var client: IdentityClient? = null
        /** Hashed emails whose users opted out at the operator. */
        val optedOut = mutableSetOf<String>()

        val instance: IdentityClient
            get() = client ?: throw IllegalStateException("IdentityClient.init was not called")

        fun init(context: Context, baseUrl: String) {
            if (!baseUrl.startsWith("https://")) throw IdentityClientException("invalid operator url: $baseUrl")
            val current = client
            if (current != null && current.baseUrl == baseUrl) return
            client = IdentityClient(baseUrl).also { it.initialized = true }
        }
    }
}
