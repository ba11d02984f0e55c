// Stand-in for LWJGL's GL30: only what this mod calls. There is no graphics context: a framebuffer binding is kept
// so that GL11.glGetInteger reads it back.
package org.lwjgl.opengl;

public class GL30 {
    public static final int GL_DRAW_FRAMEBUFFER_BINDING = 0x8CA6;
    public static final int GL_READ_FRAMEBUFFER = 0x8CA8;
    public static final int GL_DRAW_FRAMEBUFFER = 0x8CA9;
    public static final int GL_READ_FRAMEBUFFER_BINDING = 0x8CAA;

    static int drawFramebuffer;
    static int readFramebuffer;

    public static void glBindFramebuffer(int target, int framebuffer) {
        // GL_FRAMEBUFFER is ignored; OpenGL binds both targets.
        if (target == GL_DRAW_FRAMEBUFFER) {
            drawFramebuffer = framebuffer;
        } else if (target == GL_READ_FRAMEBUFFER) {
            readFramebuffer = framebuffer;
        }
    }
}
