/*
 * Holds one voice-communication focus request for the life of the object. It calls onLoss on a
 * permanent or transient loss; a loss that allows ducking, and any gain, does nothing.
 */
package app.solrivo.vendor

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/** Audio focus for listening and talking; losing it calls [onLoss]. */
class AudioFocus(context: Context, onLoss: () -> Unit) {
    private val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * The request is built once, so release abandons the same request that acquire made.
     */
    private val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
        .setOnAudioFocusChangeListener { change ->
            if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) onLoss()
        }
        .build()

    /**
     * Any answer other than granted, such as a refusal, gives false.
     */
    fun acquire(): Boolean =
        manager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED

    /** Safe when focus is not held. */
    fun release() {
        manager.abandonAudioFocusRequest(request)
    }
}
