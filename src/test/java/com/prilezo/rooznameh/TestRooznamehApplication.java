package com.prilezo.rooznameh;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

/**
 * Robolectric leaves nativeLibraryDir null, which SoLoader's normal start needs, and runs no native
 * code: after the app's own start, Fresco keeps its image bytes on the Java heap instead.
 */
public class TestRooznamehApplication extends RooznamehApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        // Fresco outlives each test's application: the app's own start must set it up again.
        Fresco.shutDown();
        super.onCreate();
        Fresco.getImagePipelineFactory(); // throws when the app's start did not initialize Fresco
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
    }
}
