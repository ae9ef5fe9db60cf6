/*
 * Draws ground-hugging coloured lines along the outer edges of claimed chunks near the player
 * whose city has its world border on, plus short posts at each side's ends. render keeps the
 * shared list SEGS and refills it through rebuild only when ClientCityData.version changes, the
 * player enters another chunk, or more than 40 game ticks pass. Otherwise it replays the cached
 * segments. rebuild scans nearby chunks, addChunkEdges picks sides whose neighbour is in another
 * group, and addEdge splits each side into terrain-following segments using heightAt.
 */
package xin.kerong.citysim.client.world;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import xin.kerong.citysim.client.ClientCityData;
import xin.kerong.citysim.data.ChunkKey;

/**
 * <b>实线世界边界线</b>——为玩家周围、开了世界边界的城的占用区块外沿画彩色实线 + 立角标杆，颜色取城色。
 * <p>
 * 用 RenderType.lines 缓冲绘制；线段分段贴地、随地形起伏。
 * <b>线段缓存</b>：{@code ClientCityData.version} 变化 / 玩家换区块 / 超过 40 tick 时才重建。
 */
public final class WorldBorderRenderer {
    private WorldBorderRenderer() {}

    /** 扫描半径 {@code RADIUS} 区块、每段长 {@code STEP} 格。 */
    private static final int RADIUS = 8, STEP = 4;
    private static final int ALPHA = 210; // 线段透明度

    /** 一条带顶点色的线段，由 {@link #rebuild} 生成。 */
    private record Seg(float x1, float y1, float z1, float x2, float y2, float z2, int rgb) {}

    /**
     * Cleared and filled by rebuild, read by render. It holds world-space coordinates, not
     * camera-relative ones.
     */
    private static final List<Seg> SEGS = new ArrayList<>();
    /**
     * No packed player chunk key within the world's chunk range equals Long.MIN_VALUE, so the
     * first call always rebuilds.
     */
    private static long cachedVersion = -1, cachedChunk = Long.MIN_VALUE, lastBuild = -1;

    public static void render(RenderLevelStageEvent event) {
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        final LocalPlayer player = mc.player;
        if (level == null || player == null) return;
        boolean any = false;
        for (ClientCityData.CityView c : ClientCityData.CITIES.values()) {
            if (c.worldBorder()) { any = true; break; }
        }
        // With no city showing a border, or no claims at all, the cached segments are cleared so
        // nothing old is drawn.
        if (!any || ClientCityData.CLAIMS.isEmpty()) { SEGS.clear(); return; }

        final int pcx = Mth.floor(player.getX()) >> 4;
        final int pcz = Mth.floor(player.getZ()) >> 4;
        // pcz is masked to 32 bits so a negative value does not sign-extend over pcx: pcx 1 and
        // pcz -1 pack to 0x00000001FFFFFFFF.
        final long pKey = ((long) pcx << 32) | (pcz & 0xFFFFFFFFL);
        // 重建条件：数据变、换区块、或超过 40 tick。
        long now = level.getGameTime();
        // The timed refresh re-samples heights, so terrain changes and newly loaded chunks show up
        // without a data change.
        if (ClientCityData.version != cachedVersion || pKey != cachedChunk || now - lastBuild > 40) {
            rebuild(level, pcx, pcz);
            cachedVersion = ClientCityData.version;
            cachedChunk = pKey;
            lastBuild = now;
        }
        if (SEGS.isEmpty()) return;

        final PoseStack pose = event.getPoseStack();
        final Camera camera = event.getCamera();
        final Vec3 cam = camera.getPosition();
        pose.pushPose();
        pose.translate(-cam.x, -cam.y, -cam.z);
        final MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        final VertexConsumer vc = buffers.getBuffer(RenderType.lines());
        final PoseStack.Pose poseLast = pose.last();
        for (Seg s : SEGS) {
            int r = (s.rgb >> 16) & 0xFF, g = (s.rgb >> 8) & 0xFF, b = s.rgb & 0xFF;
            float dx = s.x2 - s.x1, dy = s.y2 - s.y1, dz = s.z2 - s.z1;
            float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // A zero-length segment has no direction to use as a normal, so it is skipped.
            if (len < 0.0001f) continue;
            float nx = dx / len, ny = dy / len, nz = dz / len;
            vc.addVertex(poseLast, s.x1, s.y1, s.z1).setColor(r, g, b, ALPHA).setNormal(poseLast, nx, ny, nz);
            vc.addVertex(poseLast, s.x2, s.y2, s.z2).setColor(r, g, b, ALPHA).setNormal(poseLast, nx, ny, nz);
        }
        pose.popPose();
        buffers.endBatch(RenderType.lines());
    }

    /** 重建玩家周围开了世界边界的城的占用区块外沿线 + 角标杆。 */
    private static void rebuild(ClientLevel level, int pcx, int pcz) {
        SEGS.clear();
        final String dim = level.dimension().location().toString();
        // 仅在 ClientCityData 的当前维度内重建。
        if (!dim.equals(ClientCityData.currentDim)) return;
        // Covers 17 by 17 chunks around the player, which is 289 claim lookups per rebuild.
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                int cx = pcx + dx, cz = pcz + dz;
                ClientCityData.ClaimView claim =
                        ClientCityData.CLAIMS.get(new ChunkKey(dim, cx, cz));
                // A claim with a negative cityId belongs to no city and gets no border here.
                if (claim == null || claim.cityId() < 0) continue;
                ClientCityData.CityView city =
                        ClientCityData.CITIES.get(claim.cityId());
                if (city == null || !city.worldBorder()) continue;
                int rgb = city.color();
                addChunkEdges(level, dim, cx, cz, rgb);
            }
        }
    }

    /**
     * Claims with a city are grouped by city id and the rest by owner, and a missing claim gives
     * the empty group. A side is drawn only when the neighbour's group differs, so no line is
     * drawn between two chunks of the same city.
     */
    private static String groupOf(ClientCityData.ClaimView c) {
        // 有城按城分组；无城按主人分组。
        return c == null ? "" : (c.cityId() >= 0 ? "c" + c.cityId() : "o" + c.owner());
    }

    /** 一格四条外沿实线（邻格非同组才画），每条边两端立标杆。 */
    private static void addChunkEdges(ClientLevel level, String dim, int cx, int cz, int rgb) {
        ClientCityData.ClaimView self = ClientCityData.CLAIMS.get(new ChunkKey(dim, cx, cz));
        String g0 = groupOf(self);
        // Sides are inset into the chunk: north and west one block in, south and east at offset
        // 15. For cx = -1 (x0 = -16), the west and east lines lie at x = -15 and x = -1.
        int x0 = cx << 4, z0 = cz << 4; // 格西北角世界坐标
        // 北邻
        if (!groupOf(ClientCityData.CLAIMS.get(new ChunkKey(dim, cx, cz - 1))).equals(g0))
            addEdge(level, x0, z0 + 1, x0 + 16, z0 + 1, rgb, true);
        // 南邻
        if (!groupOf(ClientCityData.CLAIMS.get(new ChunkKey(dim, cx, cz + 1))).equals(g0))
            addEdge(level, x0, z0 + 15, x0 + 16, z0 + 15, rgb, true);
        // 西邻
        if (!groupOf(ClientCityData.CLAIMS.get(new ChunkKey(dim, cx - 1, cz))).equals(g0))
            addEdge(level, x0 + 1, z0, x0 + 1, z0 + 16, rgb, true);
        // 东邻
        if (!groupOf(ClientCityData.CLAIMS.get(new ChunkKey(dim, cx + 1, cz))).equals(g0))
            addEdge(level, x0 + 15, z0, x0 + 15, z0 + 16, rgb, true);
    }

    /** 一条外沿实线（分段，每段容 Y 起伏），可选两端角标杆。 */
    private static void addEdge(ClientLevel level, int x1, int z1, int x2, int z2, int rgb, boolean posts) {
        // A 16-block side with STEP 4 gives 4 segments, and the max keeps at least one segment for
        // shorter sides.
        int steps = Math.max(1, Math.max(Math.abs(x2 - x1), Math.abs(z2 - z1)) / STEP);
        float pxf = x1, pzf = z1;
        float pyf = heightAt(level, (int) pxf, (int) pzf) + 0.12f;
        float firstY = pyf;
        for (int i = 1; i <= steps; i++) {
            // For i = 1 of 4 on a side from x0 to x0 + 16, t is 0.25 and the point is x0 + 4. The
            // samples fall on whole blocks, so the int casts lose nothing.
            float t = (float) i / steps;
            float nx = x1 + (x2 - x1) * t, nz = z1 + (z2 - z1) * t;
            float ny = heightAt(level, (int) nx, (int) nz) + 0.12f;
            SEGS.add(new Seg(pxf, pyf, pzf, nx, ny, nz, rgb));
            pxf = nx;
            pzf = nz;
            pyf = ny;
        }
        // Posts rise 2.2 blocks from the first and last sampled heights of the side, each 0.12
        // above its surface.
        if (posts) {
            SEGS.add(new Seg(x1, firstY, z1, x1, firstY + 2.2f, z1, rgb));
            SEGS.add(new Seg(pxf, pyf, pzf, pxf, pyf + 2.2f, pzf, rgb));
        }
    }

    /** 该处 (x,z) 的地面 Y（WORLD_SURFACE），用于边界线贴地；区块未加载或无地面时回退到海平面。 */
    private static float heightAt(ClientLevel level, int x, int z) {
        int cx = x >> 4, cz = z >> 4;
        if (!level.hasChunk(cx, cz)) return level.getSeaLevel();
        int h = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        // A height at or below the minimum build height means an empty column, which also falls
        // back to sea level.
        return h <= level.getMinBuildHeight() ? level.getSeaLevel() : h;
    }

}
