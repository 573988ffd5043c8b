/*
 * Plays a bundled raw video in a loop with a two-second pause between runs. It also advances a
 * view flipper once, five seconds after the video is prepared. All delays go through one Handler,
 * whose pending callbacks are cleared in onDestroy so none run after the activity is gone.
 * Playback calls are wrapped so that exceptions are only printed.
 */
package com.ixtafen.tattoo

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import app.binding.ActivityTutorialBinding
import app.menu.BannerActivity
import app.menu.IdResources
import app.menu.RawIds

class TutorialActivity : BannerActivity() {

    /**
     * The handler is built with the no-argument constructor while the activity is constructed, so
     * its callbacks run on that thread's looper, the main thread.
     */
    private val handler = Handler()
    private lateinit var binding: ActivityTutorialBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTutorialBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The video is addressed as an android.resource URI built from the package name and the
        // raw resource id.
        val uri = "android.resource://$packageName/${RawIds.tutorialVideo}"
        binding.videoView.setVideoURI(Uri.parse(uri))
        binding.videoView.setOnPreparedListener { onVideoPrepared(this, it) }
        binding.videoView.setOnCompletionListener { onVideoCompleted(this, it) }
        try {
            binding.videoView.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            binding.videoView.resume()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            binding.videoView.pause()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Back and close leave with the transition animation turned off. Any other id goes to
            // BannerActivity's handler.
            IdResources.back, IdResources.close -> {
                overridePendingTransition(0, 0)
                onBackPressed()
            }
            else -> super.onClick(v)
        }
    }

    // replays the video two seconds after it ends
    private fun onVideoCompleted(activity: TutorialActivity, mp: MediaPlayer) {
        handler.postDelayed(
            { activity.playVideo(mp) },
            2000
        )
    }

    // moves the flipper on five seconds after the video is ready
    private fun onVideoPrepared(activity: TutorialActivity, mp: MediaPlayer) {
        handler.postDelayed(
            { activity.advanceFlipper(activity) },
            5000
        )
    }

    private fun advanceFlipper(activity: TutorialActivity) {
        activity.binding.flipper.showNext()
    }

    private fun playVideo(mp: MediaPlayer) {
        try {
            mp.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
