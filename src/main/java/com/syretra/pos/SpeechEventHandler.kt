package com.syretra.pos

import org.json.JSONObject

/** Reports speech playback events on the UI thread and tells the cashier about failures. */
internal class SpeechEventHandler(private val activity: MainActivity) : (String, JSONObject) -> Unit {
    override fun invoke(kind: String, detail: JSONObject) {
        // The isDestroyed check drops events that run after the activity is gone.
        activity.uiHandler.post {
            if (!activity.isDestroyed()) {
                activity.debugEvent(kind, detail)
                // Other kinds are only logged.
                if (kind == "speech_error")
                    activity.toast("语音播放失败，请点“语音试听”重试")
                if (kind == "speech_muted")
                    activity.toast("媒体音量为0，请按平板音量键调高")
            }
        }
    }
}
