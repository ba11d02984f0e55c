// Stand-in for LWJGL's AL10: only what this mod calls. There is no sound device: calls are accepted and change nothing.
package org.lwjgl.openal;

public class AL10 {
    public static final int AL_NO_ERROR = 0;

    public static void alSourcef(int source, int param, float value) {
    }

    /**
     * Always reports no error.
     */
    public static int alGetError() {
        return AL_NO_ERROR;
    }
}
