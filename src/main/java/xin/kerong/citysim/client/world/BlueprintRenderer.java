/*
 * Shows a cyan wireframe box over one chunk of one dimension. setPending stores the dimension and
 * chunk, then raises active. render is called from a level render stage event and draws only while
 * active is set and the client level's dimension matches. It places the box near the chunk centre
 * with a HouseTemplate footprint and sets it on the surface. It then emits the box edges into the
 * lines buffer and flushes it. clear only lowers active.
 */
package xin.kerong.citysim.client.world;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import xin.kerong.citysim.city.HouseTemplate;

/**
 * 蓝图显示：为待建的城市中心区块画一个彩色线框包围盒。
 * <p>
 * 用 {@link RenderType#lines()} 缓冲画线框；待显示的维度与区块由 {@link #setPending} 设置，
 * {@link #clear} 关闭显示。
 */
public final class BlueprintRenderer {
    private BlueprintRenderer() {}

    /**
     * The fields are volatile and setPending writes active last, so a render that reads active as
     * true also sees the dimension and chunk written before it.
     */
    private static volatile boolean active = false;
    private static volatile int pcx;
    private static volatile int pcz;
    private static volatile String dim = "";

    /** 亮起该维度该区块的蓝图显示。 */
    public static void setPending(String dimension, int chunkX, int chunkZ) {
        dim = dimension;
        pcx = chunkX;
        pcz = chunkZ;
        active = true;
    }

    /** 关闭蓝图显示。 */
    public static void clear() {
        active = false;
    }

    public static void render(RenderLevelStageEvent event) {
        if (!active) return;
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        if (level == null || !level.dimension().location().toString().equals(dim)) return;

        // 区块中心方块坐标
        final int mx = (pcx << 4) + 8, mz = (pcz << 4) + 8;
        // 以区块中心为基准的 9×7 底面盒
        final int x0 = mx - 4;
        final int z0 = mz - 3;
        // Example: chunk (2, -1) has centre block (40, -8), giving x0 = 36 and z0 = -11. Edges run
        // from x0 to x0 + W - 1 and from z0 to z0 + D - 1.
        final int x1 = x0 + HouseTemplate.W - 1, z1 = z0 + HouseTemplate.D - 1;
        // The base is the surface at the chunk centre plus half a block, held between one above
        // the lowest build height and eight below the highest. The top sits H + 1.5 above the
        // base.
        final float y = Mth.clamp(level.getHeight(Heightmap.Types.WORLD_SURFACE, mx, mz) + 0.5f,
                level.getMinBuildHeight() + 1, level.getMaxBuildHeight() - 8);
        final float top = y + HouseTemplate.H + 1.5f;
        final int rgb = 0x22D3EE; // 蓝图青色

        final PoseStack pose = event.getPoseStack();
        final Camera camera = event.getCamera();
        final Vec3 cam = camera.getPosition();
        pose.pushPose();
        // Vertices are given in world coordinates, so the pose is shifted by the negative camera
        // position.
        pose.translate(-cam.x, -cam.y, -cam.z);

        final MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        final VertexConsumer vc = buffers.getBuffer(RenderType.lines());
        final PoseStack.Pose poseLast = pose.last();
        // 底/顶面 + 四条立角线 = 一个线框盒
        rect(vc, poseLast, x0, y, z0, x1, z0, rgb);
        rect(vc, poseLast, x0, y, z0, x0, z1, rgb);
        rect(vc, poseLast, x0, y, z1, x1, z1, rgb);
        rect(vc, poseLast, x1, y, z0, x1, z1, rgb);
        rect(vc, poseLast, x0, top, z0, x1, z0, rgb);
        rect(vc, poseLast, x0, top, z0, x0, z1, rgb);
        rect(vc, poseLast, x0, top, z1, x1, z1, rgb);
        rect(vc, poseLast, x1, top, z0, x1, z1, rgb);
        line(vc, poseLast, x0, y, z0, x0, top, z0, rgb);
        line(vc, poseLast, x1, y, z0, x1, top, z0, rgb);
        line(vc, poseLast, x0, y, z1, x0, top, z1, rgb);
        line(vc, poseLast, x1, y, z1, x1, top, z1, rgb);

        pose.popPose();
        buffers.endBatch(RenderType.lines());
    }

    /**
     * Four sides of a horizontal rectangle at height y, with corners (ax,az) and (bx,bz).
     */
    private static void rect(VertexConsumer vc, PoseStack.Pose poseLast,
                             float ax, float y, float az, float bx, float bz, int rgb) {
        line(vc, poseLast, ax, y, az, bx, y, az, rgb);
        line(vc, poseLast, bx, y, az, bx, y, bz, rgb);
        line(vc, poseLast, bx, y, bz, ax, y, bz, rgb);
        line(vc, poseLast, ax, y, bz, ax, y, az, rgb);
    }

    /** 一条按顶点色染的直线——色取 rgb，alpha 200（半透明）。 */
    private static void line(VertexConsumer vc, PoseStack.Pose poseLast,
                             float x1, float y1, float z1, float x2, float y2, float z2, int rgb) {
        int r = ((rgb >> 16) & 0xFF), g = ((rgb >> 8) & 0xFF), b = (rgb & 0xFF);
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length line is dropped because the normal divides by len. The normal is the unit
        // direction of the line, as the lines render type expects.
        if (len < 0.0001f) return;
        vc.addVertex(poseLast, x1, y1, z1).setColor(r, g, b, 200).setNormal(poseLast, dx / len, dy / len, dz / len);
        vc.addVertex(poseLast, x2, y2, z2).setColor(r, g, b, 200).setNormal(poseLast, dx / len, dy / len, dz / len);
    }
}
