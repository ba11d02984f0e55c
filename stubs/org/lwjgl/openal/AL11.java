// Stand-in for LWJGL's AL11: only what this mod calls.
package org.lwjgl.openal;

public class AL11 {
    public static final int AL_SEC_OFFSET = 0x1024;
}
