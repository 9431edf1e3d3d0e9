/*
 * Adapts a FirebaseUser to UserSession, and returns a missing photo URL or display name as an
 * empty string. Token refresh and provider unlink run asynchronously and report back by posting to
 * EventBus under the caller's event id. Failures are first sent to ErrorReporter, using a
 * placeholder Exception when the task carries none.
 */
package app.core

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import kotlin.Pair

class FirebaseUserSession(private val user: FirebaseUser,private val regTime:Pair<Long,Boolean>,private val isNewUser:Boolean?):UserSession{
    override fun getUid(): String {
        return user.uid
    }
    override fun clearLocalData() {
        LocalDataCleaner().clear()
    }
    override fun getRegTime(): Pair<Long,Boolean> {
        return regTime
    }
    override fun getPhotoUrl(): String {
        return user.photoUrl?.toString()?:""
    }
    override fun getDisplayName(): String {
        return user.displayName?:""
    }
    /**
     * Posts the token string, or null on failure, followed by true. getIdToken(false) reuses the
     * cached token unless it has expired.
     */
    override fun refreshToken(event:Int) {
        user.getIdToken(false).addOnCompleteListener {task->
            onTokenRefreshed(event,task)
        }
    }
    override fun isNewUser(): Boolean? {
        return isNewUser
    }
    /**
     * Only ProviderType.gp and fb map to Firebase provider ids. Any other type reports an error
     * and posts false without calling Firebase.
     */
    override fun unlinkProvider(type:ProviderType,event:Int) {
        val provider=when(type){
            ProviderType.gp->"playgames.google.com"
            ProviderType.fb->"facebook.com"
            else->{
                ErrorReporter.reportThrowable(Exception("unlink not support-$type"))
                EventBus.post(event,false)
                return
            }
        }
        user.unlink(
            provider,
        ).addOnCompleteListener {task->
            onUnlinkDone(event,task)
        }
    }
    private fun onTokenRefreshed(event:Int,task: Task<GetTokenResult?>) {
        if(task.isSuccessful){
            EventBus.post(event,task.result?.token,true)
        }else{
            ErrorReporter.reportThrowable(task.exception?:Exception("get token error but no exception"))
            EventBus.post(event,null,true)
        }
    }
    /**
     * Posts true on success and false on failure, matching the unsupported-type path in
     * unlinkProvider.
     */
    private fun onUnlinkDone(event:Int,task: Task<*>){
        if(task.isSuccessful){
            EventBus.post(event,true)
        }else{
            val ex=(task.exception?:Exception("unlink fail but no exception"))
            ErrorReporter.reportThrowable(ex)
            EventBus.post(event,false)
        }
    }
}
