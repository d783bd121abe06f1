package online.cyradex.android

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

// The launcher. SHOW_CALL needs no extra step: the root shows CallScreen while a call is live.
class MainActivity : ComponentActivity() {
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        CallRuntime.get(this).pictureInPicture.value = isInPictureInPictureMode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CallRuntime.get(this).pictureInPicture.value = isInPictureInPictureMode
        enableEdgeToEdge()
        setContent { CyradexApp() }
    }
}
