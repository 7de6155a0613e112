// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), which no registry here serves.
// No Google account service here: the sign-in intent already names a local test account (tester@localhost).
// Whoever answers it (a test, as the account chooser) returns that intent, or one whose "email" extra names
// another account, and that e-mail is signed in; its ID token is the e-mail itself, which the Firebase Auth
// stand-in reads. A cancelled (null) or empty result fails with status 12501, sign-in cancelled.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

private const val EXTRA_EMAIL = "email"

class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String) = this
        fun requestEmail() = this
        fun build() = GoogleSignInOptions()
    }

    companion object {
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInAccount internal constructor(val email: String, val idToken: String?)

class GoogleSignInClient internal constructor() {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.api.signin.SIGN_IN").putExtra(EXTRA_EMAIL, "tester@localhost")

    fun signOut(): Task<Void?> = Tasks.forResult(null)
}

object GoogleSignIn {
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient()

    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(EXTRA_EMAIL)?.takeIf { it.isNotBlank() }
            ?: return Tasks.forException(ApiException(Status(12501, "Sign-in cancelled")))
        return Tasks.forResult(GoogleSignInAccount(email, email))
    }
}
