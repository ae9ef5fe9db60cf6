// Stand-in for OpenGL (LWJGL): a GL call needs a device, so these accept calls and do nothing.
package org.lwjgl.opengl;

public final class GL30 {
    private GL30() {}

    public static void glGenerateMipmap(int target) {}
}
