// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry here serves.
// Accounts live in this process. A Google credential's ID token is the account's e-mail (see the Google
// Sign-In stand-in); an OAuth provider flow (e.g. "apple.com") has no browser here and at once signs in the
// local test account tester@localhost, or links the current user's e-mail. A uid is derived from the
// "provider:e-mail" an account first signed in with, so the same sign-in gets the same uid in every run.
package com.google.firebase.auth

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

open class AuthCredential internal constructor(internal val providerId: String, internal val email: String)

object GoogleAuthProvider {
    fun getCredential(idToken: String, accessToken: String?) = AuthCredential("google.com", idToken)
}

class OAuthProvider private constructor(internal val providerId: String) {
    class Builder internal constructor(private val providerId: String) {
        var scopes: List<String> = emptyList()
        fun build() = OAuthProvider(providerId)
    }

    companion object {
        fun newBuilder(providerId: String) = Builder(providerId)
    }
}

class UserInfo internal constructor(val providerId: String)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuthException internal constructor(val errorCode: String, message: String) : Exception(message)

class FirebaseUser internal constructor(val uid: String, val email: String) {
    val providerData = mutableListOf<UserInfo>()

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> {
        val key = credential.providerId + ":" + credential.email
        val owner = FirebaseAuth.accounts[key]
        val error = when {
            owner != null && owner !== this -> "ERROR_CREDENTIAL_ALREADY_IN_USE"
            providerData.any { it.providerId == credential.providerId } -> "ERROR_PROVIDER_ALREADY_LINKED"
            else -> null
        }
        if (error != null) return Tasks.forException(FirebaseAuthException(error, "Can't link ${credential.providerId}: $error"))
        FirebaseAuth.accounts[key] = this
        providerData += UserInfo(credential.providerId)
        return Tasks.forResult(AuthResult(this))
    }

    fun startActivityForLinkWithProvider(activity: Activity, provider: OAuthProvider) =
        linkWithCredential(AuthCredential(provider.providerId, email))
}

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set
    val pendingAuthResult: Task<AuthResult>? get() = null

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val key = credential.providerId + ":" + credential.email
        val user = accounts.getOrPut(key) {
            FirebaseUser(UUID.nameUUIDFromBytes(key.toByteArray()).toString(), credential.email)
                .apply { providerData += UserInfo(credential.providerId) }
        }
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun startActivityForSignInWithProvider(activity: Activity, provider: OAuthProvider) =
        signInWithCredential(AuthCredential(provider.providerId, "tester@localhost"))

    fun signOut() {
        currentUser = null
    }

    companion object {
        internal val accounts = mutableMapOf<String, FirebaseUser>()
        private val instance = FirebaseAuth()
        fun getInstance() = instance
    }
}
