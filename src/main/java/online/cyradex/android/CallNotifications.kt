/*
 * Builds and posts call notifications on a single high-importance ringtone channel. notification()
 * first ensures the channel exists, then assembles an incoming or ongoing CallStyle notification
 * whose tap, answer and hang-up actions all carry the call id. Hang-up goes to CallActionReceiver
 * as "reject" for incoming calls or "end" for ongoing ones. incoming() posts the notification
 * under id.hashCode(), the same value the receiver later cancels.
 */
package online.cyradex.android

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat

object CallNotifications {
    const val CHANNEL="cyradex.calls"
    const val ACTIVE_ID=4101
    /**
     * The channel is created only when it is absent, so its sound, vibration and lockscreen
     * visibility are set once, on first use.
     */
    fun channel(context:Context){val m=context.getSystemService(NotificationManager::class.java)!!; if(m.getNotificationChannel(CHANNEL)==null) m.createNotificationChannel(NotificationChannel(CHANNEL,"Звонки CYRADEX",NotificationManager.IMPORTANCE_HIGH).apply{description="Входящие и текущие вызовы"; enableVibration(true); lockscreenVisibility=Notification.VISIBILITY_PRIVATE; setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())})}
    fun notification(context:Context,id:String,name:String,incoming:Boolean):Notification{channel(context)
        val target=if(incoming)IncomingCallActivity::class.java else MainActivity::class.java
        // All three PendingIntents share the request code id.hashCode(). They stay distinct
        // because their actions or target components differ, and FLAG_UPDATE_CURRENT refreshes the
        // callId extra of any matching existing one.
        val open=PendingIntent.getActivity(context,id.hashCode(),Intent(context,target).setAction("SHOW_CALL").putExtra("callId",id).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val answer=PendingIntent.getActivity(context,id.hashCode(),Intent(context,IncomingCallActivity::class.java).setAction("ANSWER_CALL").putExtra("callId",id),PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val end=PendingIntent.getBroadcast(context,id.hashCode(),Intent(context,CallActionReceiver::class.java).putExtra("callId",id).putExtra("action",if(incoming)"reject" else "end"),PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The caller's name is shown both as the CallStyle person and as the title.
        val person=Person.Builder().setName(name).setImportant(true).build()
        // Incoming calls alert and expire after 45_000 ms, which is 45 seconds. Ongoing calls are
        // silent, alert only once and are ongoing so they cannot be swiped away, and a timeout of
        // 0 sets none.
        val builder=NotificationCompat.Builder(context,CHANNEL).setSmallIcon(android.R.drawable.sym_action_call).setContentTitle(name).setContentText(if(incoming)"Входящий звонок" else "Звонок CYRADEX").setContentIntent(open).setCategory(NotificationCompat.CATEGORY_CALL).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setOngoing(!incoming).setOnlyAlertOnce(!incoming).setSilent(!incoming).setTimeoutAfter(if(incoming)45_000L else 0L)
            .setStyle(if(incoming)NotificationCompat.CallStyle.forIncomingCall(person,end,answer)else NotificationCompat.CallStyle.forOngoingCall(person,end))
        // Below API 34 the full-screen intent is always added for incoming calls. From 34 on, it
        // is added only when canUseFullScreenIntent() allows it.
        if(incoming&&(android.os.Build.VERSION.SDK_INT<34||context.getSystemService(NotificationManager::class.java)!!.canUseFullScreenIntent()))builder.setFullScreenIntent(open,true)
        return builder.build()}
    /**
     * On API 33 and above, if POST_NOTIFICATIONS is not granted, the method returns without
     * posting anything and with no error.
     */
    fun incoming(context:Context,id:String){if(android.os.Build.VERSION.SDK_INT>=33&&ContextCompat.checkSelfPermission(context,Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)return; context.getSystemService(NotificationManager::class.java)!!.notify(id.hashCode(),notification(context,id,"Входящий вызов CYRADEX",true))}
}
