/*
 * Runs a Google ID token sign-in through the Credential Manager and, on success, opens
 * ChangeFamilyPasswordActivityNew with the user's details as extras. The singleton holds the
 * manager, activity and request as shared state, and all three must be assigned before signIn is
 * called, since reading an unset lateinit property throws. The request runs asynchronously, and
 * its callback checks the returned credential's type before reading the token fields and starting
 * the next screen.
 */
package net.zaldavik.android.sign_with_google

import android.app.Activity
import android.content.Intent
import android.os.CancellationSignal
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import net.zaldavik.android.ChangeFamilyPasswordActivityNew
import java.util.Objects
import java.util.concurrent.Executors
import java.util.logging.Level
import java.util.logging.Logger

object OneTapSignIn {

    lateinit var credentialManager : CredentialManager

    lateinit var activity: Activity
     lateinit var credentialRequest: GetCredentialRequest

    @JvmStatic
    fun signIn() {
        // The signal is handed to getCredentialAsync so the request can be cancelled; its cancel
        // listener does nothing.
        val cancellationSignal = CancellationSignal()
        cancellationSignal.setOnCancelListener { }
        // Each call creates a new single-thread executor, so the callback runs on a background
        // thread rather than the main thread.
        credentialManager.getCredentialAsync(
            activity, credentialRequest,
            cancellationSignal, Executors.newSingleThreadExecutor(),
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException>{
                override fun onError(e: GetCredentialException) {
                    Logger.getLogger(Thread.currentThread().stackTrace[1].className).log(
                        Level.SEVERE,
                        "Error getting credential: $e"
                    )
                    // If the exception has no message, requireNonNull throws NullPointerException;
                    // otherwise the error is only logged.
                    Objects.requireNonNull(e.message)
                }

                override fun onResult(response: GetCredentialResponse) {
                    val credential = response.credential

                    if (credential is CustomCredential) {
                        if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL == credential.type) {
                            // createFrom builds the token object from the credential's data
                            // bundle, which supplies the name, id and picture fields read below.
                            val googleIdTokenCredential = GoogleIdTokenCredential
                                .createFrom(credential.data)

                            Log.e("googleIdTokenCredential","Display name >> "+googleIdTokenCredential.displayName)
                            Log.e("googleIdTokenCredential","Family Name >> "+googleIdTokenCredential.familyName)
                            Log.e("googleIdTokenCredential","Given name >> "+googleIdTokenCredential.givenName)
                            Log.e("googleIdTokenCredential","Profile pic uri >> "+googleIdTokenCredential.profilePictureUri)
                            Log.e("googleIdTokenCredential","id >> "+googleIdTokenCredential.id)

                            if (activity != null) {
                                val intent = Intent(activity, ChangeFamilyPasswordActivityNew::class.java)
                                // The given name goes into the "familyName" extra, and the token's
                                // id goes into "familyEmail".
                                intent.putExtra("familyName",googleIdTokenCredential.givenName)
                                intent.putExtra("familyEmail",googleIdTokenCredential.id)
                                intent.putExtra("familyPhoto",googleIdTokenCredential.profilePictureUri)
                                activity.startActivity(intent)
                            }
                        } else {
                            Log.e("/////", "Unexpected type of credential")
                        }
                    } else {
                        Log.e("/////", "Unexpected type of credential")
                    }
                }

            }
        )
    }
}
