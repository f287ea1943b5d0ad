/*
 * Speaks the shared notification text aloud as a started service. onCreate creates the
 * TextToSpeech engine with the service as its init listener, and speech waits for onInit. On
 * success with US English available, it sets the voice and speaks
 * NotificationOpenActionHandler.shareText; completion calls stopSelf, and onDestroy stops and
 * releases the engine. If init fails or the language is unavailable, nothing is spoken and this
 * class never calls stopSelf.
 */
package onesignal.action;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

public class TTS extends Service implements
        TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
    private TextToSpeech textToSpeech;

    public void onCreate() {
        textToSpeech = new TextToSpeech(this, this);
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // setLanguage returns a status code; missing data or an unsupported language skips
            // speech entirely.
            int result = textToSpeech.setLanguage(Locale.US);
            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech
                    .LANG_NOT_SUPPORTED) {
                textToSpeech.setPitch(1.0f);
                // 0.8 is slower than the normal rate of 1.0.
                textToSpeech.setSpeechRate(0.8f);
                // QUEUE_FLUSH drops any speech still queued. A null shareText reaches speak
                // unchanged. The utterance id lets onUtteranceCompleted stop the service.
                HashMap<String, String> params = new HashMap<>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "shareText");
                textToSpeech.setOnUtteranceCompletedListener(this);
                textToSpeech.speak(NotificationOpenActionHandler.shareText, TextToSpeech.QUEUE_FLUSH, params);
            }
        }
    }

    // Service is stopped when the message is complete
    @Override
    public void onUtteranceCompleted(String utteranceId) {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (textToSpeech != null) {
            // stop halts any current speech before shutdown releases the engine.
            textToSpeech.stop();
            textToSpeech.shutdown();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs through startService.
        return null;
    }

}
