// Stand-in for LWJGL's GL11: only what this mod calls. There is no graphics context: calls change nothing, but
// glGetInteger reads back the framebuffer bindings GL30 was given.
package org.lwjgl.opengl;

public class GL11 {
    public static final int GL_STENCIL_BUFFER_BIT = 0x400;
    public static final int GL_NOTEQUAL = 0x205;
    public static final int GL_ALWAYS = 0x207;
    public static final int GL_STENCIL_TEST = 0xB90;
    public static final int GL_KEEP = 0x1E00;
    public static final int GL_REPLACE = 0x1E01;

    public static int glGetInteger(int pname) {
        return switch (pname) {
            case GL30.GL_DRAW_FRAMEBUFFER_BINDING -> GL30.drawFramebuffer;
            case GL30.GL_READ_FRAMEBUFFER_BINDING -> GL30.readFramebuffer;
            // Any other query gives 0, not the driver's value.
            default -> 0;
        };
    }

    public static void glEnable(int cap) {
    }

    public static void glDisable(int cap) {
    }

    public static void glClear(int mask) {
    }

    public static void glClearStencil(int s) {
    }

    public static void glStencilMask(int mask) {
    }

    public static void glStencilFunc(int func, int ref, int mask) {
    }

    public static void glStencilOp(int sfail, int dpfail, int dppass) {
    }
}
