/*
 * Builds one pipeline configuration and hands it to Fresco.initialize, which sets the process-wide
 * pipeline that every Drawee view then uses.
 */
package startup

import android.app.Application
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.ImageTranscoderType
import com.facebook.imagepipeline.core.MemoryChunkType

/**
 * Starts the libraries the screens need before any layout inflates: Fresco, which the
 * SimpleDraweeViews of the grid, detail, works and share screens load their images with.
 * The image pipeline runs on Java memory and the Java transcoder, with no native code.
 */
object SdkBootstrap {
    fun start(application: Application) {
        val config = ImagePipelineConfig.newBuilder(application)
            .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
            .experiment().setNativeCodeDisabled(true)
            .build()
        // A null Drawee config keeps Drawee's defaults, and false tells Fresco not to load its
        // native code either.
        Fresco.initialize(application, config, null, false)
    }
}
