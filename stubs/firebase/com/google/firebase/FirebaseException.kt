// Stand-in for the sign-in service (Firebase Auth), which no registry here serves: only the members
// that the app calls.
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)
