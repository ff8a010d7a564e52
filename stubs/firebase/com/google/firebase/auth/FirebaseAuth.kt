// Stand-in for the sign-in service (Firebase Auth), which no registry here serves: only the members
// that the app calls. Users live in memory for the life of the process, one per phone number.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set
    internal val users = mutableMapOf<String, FirebaseUser>()

    fun signOut() { currentUser = null }

    /** Succeeds only with the code that was sent for the credential's verification id. */
    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val phone = PhoneAuthProvider.sent[credential.verificationId]
            ?.takeIf { it.second == credential.smsCode }?.first
            ?: return Tasks.forException(FirebaseAuthInvalidCredentialsException("The verification code is invalid."))
        PhoneAuthProvider.sent.remove(credential.verificationId)
        val user = users.getOrPut(phone) { FirebaseUser("u" + phone.filter { it.isDigit() }, phone) }
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()
        @JvmStatic fun getInstance() = instance
    }
}

class AuthResult(val user: FirebaseUser)

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseException(message)

/** The user's token is the uid, which the backend stand-in reads as the caller. */
class FirebaseUser(val uid: String, val phoneNumber: String) {
    var displayName: String? = null
        private set

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(uid))

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        displayName = request.displayName
        return Tasks.forResult(null)
    }
}

class GetTokenResult(val token: String?)

class UserProfileChangeRequest private constructor(val displayName: String?) {
    class Builder {
        private var name: String? = null
        fun setDisplayName(name: String?) = apply { this.name = name }
        fun build() = UserProfileChangeRequest(name)
    }
}
