// Stand-in for OpenGL (LWJGL): a GL call needs a device, so these accept calls and do nothing.
package org.lwjgl.opengl;

public final class GL11 {
    public static final int GL_TEXTURE_2D = 0x0DE1, GL_TEXTURE_MAG_FILTER = 0x2800, GL_TEXTURE_MIN_FILTER = 0x2801,
            GL_NEAREST = 0x2600, GL_LINEAR_MIPMAP_NEAREST = 0x2701;

    private GL11() {}
}
