package rhen.taxiandroid.comm

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import rhen.taxiandroid.ngui.frmFcmMessage
import rhen.taxiandroid.protocol.PacketFCMTokenRequest

/**
 * Push messages: the device's token goes to the dispatch server through the Session, and a push
 * (title, body, payload, payloadtype) is shown in frmFcmMessage.
 */
class FcmService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Session.getInstance()?.send(PacketFCMTokenRequest(token))
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val intent = Intent(this, frmFcmMessage::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        message.notification?.let { intent.putExtra("title", it.title).putExtra("body", it.body) }
        message.data.forEach { (key, value) -> intent.putExtra(key, value) }
        startActivity(intent)
    }
}
