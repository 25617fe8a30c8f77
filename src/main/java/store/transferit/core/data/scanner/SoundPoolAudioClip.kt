/*
 * Plays the scanner feedback tones through one shared SoundPool and adds a short vibration on each
 * call. The companion keeps a single instance, built from the application context. Construction
 * creates the pool, registers a load listener and starts loading every tone except NONE. A sample
 * can play only after the listener marks it ready, so a call that arrives before loading finishes
 * vibrates but stays silent.
 */
package store.transferit.core.data.scanner

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import store.transferit.core.data.SessionManager
import store.transferit.core.data.SessionManager.ScannerTone

class SoundPoolAudioClip private constructor(context: Context) {

    /**
     * Nullable so that release can drop the pool, after which every ?. call on it does nothing.
     */
    private var soundPool: SoundPool? = null
    private var vibrator: Vibrator? = null
    
    // Maps the Enum value to the loaded Sound ID
    private val soundMap = mutableMapOf<ScannerTone, Int>()
    
    // Track which sounds have finished loading
    private val readySounds = mutableSetOf<Int>()

    init {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        soundPool = SoundPool.Builder()
            .setAudioAttributes(audioAttributes)
            .setMaxStreams(5)
            .build().apply {
                // Loading finishes asynchronously; a sample that fails to load stays in soundMap
                // but never enters readySounds, so it never plays.
                setOnLoadCompleteListener { _, sampleId, status ->
                    if (status == 0) { // 0 = success
                        readySounds.add(sampleId)
                    }
                }
            }
        
        vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        loadTones(context)
    }

    private fun loadTones(context: Context) {
        ScannerTone.entries.forEach { tone ->
            if (tone == ScannerTone.NONE) return@forEach

            // The raw resource name is the enum name in lower case, so BEEP is looked up as
            // "beep".
            val resourceName = tone.name.lowercase()

            // 1. Look in the shared data module's resources first
            var resId = context.resources.getIdentifier(resourceName, "raw", "store.transferit.core.data")
            
            // 2. Fallback to the package name of whatever module this code is running in
            if (resId == 0) {
                resId = context.resources.getIdentifier(resourceName, "raw", context.packageName)
            }

            if (resId != 0) {
                // A zero id, whether from load or from a released pool, counts as failure and
                // leaves the tone unmapped.
                val id = soundPool?.load(context, resId, 1) ?: 0
                if (id != 0) {
                    soundMap[tone] = id
                    Log.d("SoundPoolAudioClip", "Loaded tone: $resourceName (sampleId: $id)")
                }
            } else {
                Log.e("SoundPoolAudioClip", "FAILED to find resource: $resourceName. Ensure it is in res/raw/ folder.")
            }
        }
    }

    private fun triggerVibration() {
        try {
            vibrator?.let {
                // A 35 ms one-shot pulse at the device's default amplitude.
                val effect = VibrationEffect.createOneShot(35, VibrationEffect.DEFAULT_AMPLITUDE)
                it.vibrate(effect)
            }
        } catch (e: Exception) {
            Log.e("SoundPoolAudioClip", "Vibration failed: ${e.message}")
        }
    }

    fun play(tone: ScannerTone, volume: Float = 1.0f) {
        // The vibration fires before the lookup, so an unmapped or not-yet-ready tone still
        // vibrates.
        triggerVibration()
        val sampleId = soundMap[tone] ?: return
        if (readySounds.contains(sampleId)) {
            // The same volume goes to the left and right channels, with priority 1, no loop (0)
            // and normal rate 1.0.
            soundPool?.play(sampleId, volume, volume, 1, 0, 1.0f)
        }
    }

    fun release() {
        // A released pool cannot load again, so releaseAll also clears the singleton and the next
        // playSelectedTone builds a new one.
        soundPool?.release()
        soundPool = null
        soundMap.clear()
        readySounds.clear()
    }

    companion object {
        private var instance: SoundPoolAudioClip? = null

        fun init(context: Context) {
            // Only the first call builds the instance; later contexts are ignored.
            if (instance == null) {
                instance = SoundPoolAudioClip(context.applicationContext)
            }
        }

        fun playSelectedTone(context: Context, tone: ScannerTone) {
            if (tone == ScannerTone.NONE) return
            if (instance == null) init(context)
            // A new SessionManager is read on each call, so a volume change applies to the next
            // tone.
            val sessionManager = SessionManager(context)
            instance?.play(tone, sessionManager.getScannerVolume())
        }

        fun playSuccess(context: Context) {
            playSelectedTone(context, ScannerTone.BEEP)
        }
        
        fun releaseAll() {
            instance?.release()
            instance = null
        }
    }
}
