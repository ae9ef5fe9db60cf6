/*
 * Draws flat, single-colour shapes for the pseudo-3D map. World-plane rectangles and lines are
 * first turned into screen points by MapCamera.project, and every shape then goes through
 * screenQuad, which builds one POSITION_COLOR quad and draws it at once. screenLine widens a
 * segment into a quad along its screen normal, and worldQuadOutline is four worldLine calls. A
 * shape with any projected point behind the camera is dropped whole.
 */
package xin.kerong.citysim.client.map;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * 地图伪 3D 模式的绘制图元——纯程序化彩色图形。
 * <p>
 * {@link MapCamera#project} 给出世界坐标 → 屏幕坐标，本类只负责把若干屏幕点
 * 连成纯色四边形/线段（POSITION_COLOR 格式）。
 * <p>
 * 所有方法需在客户端渲染线程调用（碰 GPU buffer）。
 */
public final class Map3DRenderer {

    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("citysim",
            "textures/gui/white.png");

    private Map3DRenderer() {
    }

    /**
     * 画一个屏幕空间四边形（按给定顺序的 4 个顶点）。
     * POSITION_COLOR 格式无 UV，纯色。
     */
    public static void screenQuad(GuiGraphics g, float x0, float y0, float x1, float y1,
                                   float x2, float y2, float x3, float y3, int argb) {
        BufferBuilder buf;
        MeshData mesh;
        try {
            Tesselator tess = Tesselator.getInstance();
            buf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            // Vertices go through the current GuiGraphics pose matrix, so any translate or scale
            // the caller pushed applies.
            Matrix4f mat = g.pose().last().pose();
            // 顶点 Z 固定为 5
            buf.addVertex(mat, x0, y0, 5f).setColor(argb);
            buf.addVertex(mat, x1, y1, 5f).setColor(argb);
            buf.addVertex(mat, x2, y2, 5f).setColor(argb);
            buf.addVertex(mat, x3, y3, 5f).setColor(argb);
            // If starting or building the mesh throws, the method returns and nothing is drawn.
            mesh = buf.buildOrThrow();
        } catch (Exception e) {
            return;
        }
        // Blending lets the alpha byte of argb take effect, and with the depth test off the quad
        // lands over whatever is already drawn, whatever its Z.
        RenderSystem.enableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // Each call uploads and draws its own mesh immediately rather than batching.
        BufferUploader.drawWithShader(mesh);
    }

    /** 画一个世界坐标系（x/z）下的轴对齐纯色矩形（投到屏幕）。任一角在镜头后整块跳过。 */
    public static void worldQuad(GuiGraphics g, MapCamera cam, double ax, double az,
                                  double bx, double bz, int argb) {
        // Corners go around the rectangle in order, (a,a) (b,a) (b,b) (a,b), so the quad does not
        // cross itself.
        float[] p00 = cam.project(ax, az);
        float[] p10 = cam.project(bx, az);
        float[] p11 = cam.project(bx, bz);
        float[] p01 = cam.project(ax, bz);
        if (p00 == null || p10 == null || p11 == null || p01 == null) return;
        screenQuad(g, p00[0], p00[1], p10[0], p10[1], p11[0], p11[1], p01[0], p01[1], argb);
    }

    /** 画一条世界坐标系（x/z）下的线段，屏幕像素宽度 {@code thickPx}；任一端在镜头后则跳过。 */
    public static void worldLine(GuiGraphics g, MapCamera cam, double ax, double az,
                                  double bx, double bz, float thickPx, int argb) {
        float[] a = cam.project(ax, az);
        float[] b = cam.project(bx, bz);
        if (a == null || b == null) return;
        screenLine(g, a[0], a[1], b[0], b[1], thickPx, argb);
    }

    /** 在两个屏幕点间画一条宽 thickPx 的实线（用屏幕法向偏移成四边形，无贴图）。 */
    public static void screenLine(GuiGraphics g, float x0, float y0, float x1, float y1,
                                   float thickPx, int argb) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Below 0.01 px the direction cannot be normalized, so the segment is skipped.
        if (len < 0.01f) return;
        // The offset is the unit normal (-dy, dx) scaled to half the width: from (0,0) to (10,0)
        // with thickPx 4 gives ox 0 and oy 2, so the corners are (0,2) (10,2) (10,-2) (0,-2).
        float ox = (-dy / len) * thickPx / 2f;
        float oy = (dx / len) * thickPx / 2f;
        screenQuad(g, x0 + ox, y0 + oy, x1 + ox, y1 + oy, x1 - ox, y1 - oy, x0 - ox, y0 - oy, argb);
    }

    /** 画一个世界坐标系下轴对齐矩形的描边（4 条线）。{@code thickPx} 为屏幕线宽。 */
    public static void worldQuadOutline(GuiGraphics g, MapCamera cam, double ax, double az,
                                         double bx, double bz, float thickPx, int argb) {
        // Each side is projected and skipped on its own, so an outline with one corner behind the
        // camera still shows its other sides.
        worldLine(g, cam, ax, az, bx, az, thickPx, argb);
        worldLine(g, cam, bx, az, bx, bz, thickPx, argb);
        worldLine(g, cam, bx, bz, ax, bz, thickPx, argb);
        worldLine(g, cam, ax, bz, ax, az, thickPx, argb);
    }
}
