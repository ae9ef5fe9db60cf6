/*
 * Keeps a 48×48-chunk window of the client world as a top-down color map in one registered dynamic
 * texture, one texel per block, and draws it either as a flat 2D blit or as a perspective ground
 * plane. A caller runs update each frame: it recenters the window on the viewport when needed,
 * samples the visible chunks at once and queues the rest nearest-first, then samples a bounded
 * number of queued chunks. Sampling reads surface heights and top block states, picks a color from
 * a block table or tag fallbacks, shades it by relative height or water depth and writes it into
 * the image, which is re-uploaded with regenerated mipmaps. All state is static and shared by
 * update and both draw methods, which fill only the background until update has created the image.
 */
package xin.kerong.citysim.client.map;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import xin.kerong.citysim.client.gui.GuiUtil;

public final class ChunkColorCache {
    /**
     * Window width and height in chunks; reanchor centers it so it spans center − 24 to center +
     * 23 on each axis.
     */
    public static final int WIN = 48;
    /**
     * Texels per chunk side, one per block, so a chunk's pixels start at (cx − origX) × PX in the
     * image.
     */
    public static final int PX = 16;
    public static final int TEX_SIZE = WIN * PX; // 768
    private static final int SYNC_BUDGET = 600; // 重锚时同步采样的区块上限
    /**
     * Key under which the single DynamicTexture is registered; both draw paths bind the texture
     * through it.
     */
    private static final ResourceLocation TEX_ID = ResourceLocation.fromNamespaceAndPath("citysim", "terrain");

    /**
     * CPU-side pixel buffer behind the texture; null until the first update, and both draw methods
     * return early while it is.
     */
    private static NativeImage image;
    // 纹理只注册一次，之后内容变化时重新 upload
    private static DynamicTexture texture;
    /**
     * Keeps the texture key from being registered a second time.
     */
    private static boolean registered = false;
    private static int origX, origZ; // 窗口左上角（区块坐标）
    /**
     * Dimension id of the current window; a mismatch in update forces a reanchor.
     */
    private static String dim = "";
    /**
     * Packed chunk keys (see pack) waiting to be sampled, nearest the anchor first; only reanchor
     * refills it.
     */
    private static final ArrayDeque<Long> queue = new ArrayDeque<>();
    /**
     * Packed keys already attempted in the current window; cleared on each reanchor, so it says
     * nothing about earlier windows.
     */
    private static final Set<Long> done = new HashSet<>();
    // 上次重锚的视口中心：视口越出窗口且中心移动足够远时才重锚（防抖）
    private static int anchorCx, anchorCz;

    private ChunkColorCache() {
    }

    /**
     * 视口越出纹理窗口时以视口中心重新居中窗口；维度切换时强制重锚。
     * 之后每帧增量采样队列中的区块。
     */
    public static void update(ClientLevel level, double cbx, double cbz, int ppc, int w, int h) {
        // Lazily creates the image and texture on the first call, so everything after this may
        // assume both exist.
        if (image == null) create();
        String d = level.dimension().location().toString();
        // ppc is pixels per chunk, so blocks per pixel is 16 / ppc; ppc must be positive.
        double bpp = 16.0 / ppc;
        // The arithmetic shift floors negative block coordinates too, so block −1 lands in chunk
        // −1. Example: cbx = 0, w = 800, ppc = 16 spans blocks −400 to 400, chunks −25 to 25,
        // center 0.
        int vLeft = Mth.floor(cbx - w / 2.0 * bpp) >> 4;
        int vRight = Mth.floor(cbx + w / 2.0 * bpp) >> 4;
        int vTop = Mth.floor(cbz - h / 2.0 * bpp) >> 4;
        int vBottom = Mth.floor(cbz + h / 2.0 * bpp) >> 4;
        int ccx = (vLeft + vRight) / 2, ccz = (vTop + vBottom) / 2;
        boolean dimChanged = !d.equals(dim);
        boolean outside = vLeft < origX || vRight >= origX + WIN || vTop < origZ || vBottom >= origZ + WIN;
        // Debounce: a viewport wider than the window (51 chunks in the example above) counts as
        // outside on every frame, so it reanchors only once the center has moved at least 8 chunks
        // (WIN / 6) from the last anchor on either axis.
        boolean movedEnough = Math.abs(ccx - anchorCx) >= WIN / 6 || Math.abs(ccz - anchorCz) >= WIN / 6;
        if (dimChanged || (outside && movedEnough)) reanchor(level, d, ccx, ccz, vLeft, vRight, vTop, vBottom);
        // Runs on every update call, reanchored or not, draining the queue left by the last
        // reanchor.
        tick(level, 32); // 每帧最多增量采样 32 个区块
    }

    private static void create() {
        // true = 以 calloc 清零分配像素缓冲
        image = new NativeImage(TEX_SIZE, TEX_SIZE, true);
        texture = new DynamicTexture(image);
        if (!registered) {
            Minecraft.getInstance().getTextureManager().register(TEX_ID, texture);
            registered = true;
        }
    }

    private static void reanchor(ClientLevel level, String d, int ccx, int ccz,
                                 int vLeft, int vRight, int vTop, int vBottom) {
        dim = d;
        anchorCx = ccx; anchorCz = ccz;
        // The window spans ccx − 24 to ccx + 23, so ccx = 0 gives origX = −24 and blocks −384 to
        // 384.
        origX = ccx - WIN / 2; origZ = ccz - WIN / 2;
        // Queue entries and done marks from the previous window must go before the new ones are
        // built.
        queue.clear(); done.clear();
        // 同步预热：先同步采样窗口内与视口相交的区块，立即出图。
        int synced = 0;
        // Only the overlap of the viewport and the new window is sampled here, capped at
        // SYNC_BUDGET of the 2304 possible chunks, so the stall of a reanchor is bounded.
        for (int cx = Math.max(vLeft, origX); cx <= Math.min(vRight, origX + WIN - 1); cx++) {
            for (int cz = Math.max(vTop, origZ); cz <= Math.min(vBottom, origZ + WIN - 1); cz++) {
                // Breaks only the inner loop; every later column hits the same check at once, so
                // no further chunk is sampled.
                if (synced >= SYNC_BUDGET) break;
                // 采样成功才标记；未就绪的留给下面入队，由 tick 重试
                if (sampleChunk(level, cx, cz)) { done.add(pack(cx, cz)); synced++; }
            }
        }
        // One upload and one mip regeneration cover the whole synchronous batch.
        texture.upload();
        applyMipmapFilter();
        // 其余窗口区块按与视口中心距离入队，供每帧 tick 增量补齐
        List<long[]> cells = new ArrayList<>(WIN * WIN);
        // dx and dz run from −24 to 23, giving exactly the 48 × 48 cells of the window, each
        // tagged with its squared distance from the center.
        for (int dx = -WIN / 2; dx < WIN / 2; dx++) for (int dz = -WIN / 2; dz < WIN / 2; dz++)
            cells.add(new long[]{ccx + dx, ccz + dz, dx * dx + dz * dz});
        cells.sort(Comparator.comparingLong(c -> c[2]));
        // Chunks sampled above are skipped; the rest, including viewport chunks that were not
        // ready, are queued nearest first.
        for (long[] c : cells) { long p = pack((int) c[0], (int) c[1]); if (!done.contains(p)) queue.add(p); }
    }

    private static long pack(int x, int z) {
        // x fills the high 32 bits and masking keeps a negative z from sign-extending over it.
        // Example: x = −1, z = −2 packs to 0xFFFFFFFF_FFFFFFFE, which tick splits back with p >>
        // 32 and (int) p.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** 每帧从队列取区块采样；未加载的区块放回队尾重试，重试次数受 budget 限制。 */
    private static void tick(ClientLevel level, int budget) {
        if (queue.isEmpty() || image == null) return;
        boolean changed = false;
        int retried = 0;
        // At most budget chunks are taken per call; an unloaded one does not use up that count (i
        // is stepped back) but counts toward a separate retry cap of the same size, so the loop
        // ends even if every queued chunk is unloaded.
        for (int i = 0; i < budget && !queue.isEmpty() && retried < budget; i++) {
            long p = queue.poll();
            // A key already handled still uses one step of the budget.
            if (done.contains(p)) continue;
            int cx = (int) (p >> 32), cz = (int) p;
            if (!level.hasChunk(cx, cz)) { queue.add(p); retried++; i--; continue; } // 未加载：放回队尾，重试次数封顶防空转
            // Marked before sampling, so a loaded chunk that is not yet ready is not queued again
            // in this window.
            done.add(p);
            // Guards against keys outside the current window, whose pixel offsets would fall
            // outside the image.
            if (cx < origX || cx >= origX + WIN || cz < origZ || cz >= origZ + WIN) continue; // 已移出窗口，丢弃
            if (sampleChunk(level, cx, cz)) changed = true;
        }
        // Uploads at most once per call, and only when some chunk was written.
        if (changed) { texture.upload(); applyMipmapFilter(); }
    }

    /** 采样一个区块写入纹理；区块未加载或未完成时返回 false。 */
    private static boolean sampleChunk(ClientLevel level, int cx, int cz) {
        if (!level.hasChunk(cx, cz)) return false;
        ChunkAccess chunk = level.getChunk(cx, cz, ChunkStatus.FULL, false);
        if (chunk == null) return false; // 未完成区块
        int seaLevel = level.getSeaLevel();
        // Pixel origin of this chunk in the image; for example chunk origX + 3 starts at texel
        // column 48.
        int baseX = (cx - origX) * PX, baseZ = (cz - origZ) * PX;
        // The first pass stores all 256 column heights and their range, which the second pass
        // needs for relative shading.
        int[] heights = new int[256];
        int minH = Integer.MAX_VALUE, maxH = Integer.MIN_VALUE;
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int h = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, lx, lz);
                heights[lz * 16 + lx] = h;
                if (h < minH) minH = h;
                if (h > maxH) maxH = h;
            }
        }
        // Flooring the range at 1 avoids dividing by zero: in a flat chunk every t is 0, so each
        // land column gets the darkest shade 0.58.
        double relief = Math.max(1, maxH - minH);
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int h = heights[lz * 16 + lx];
                int wx = (cx << 4) + lx, wz = (cz << 4) + lz;
                int color;
                // A column at or below the build floor has no surface block to read.
                if (h <= level.getMinBuildHeight()) {
                    // 虚空色，区别于框内背景
                    color = 0xFF101828;
                } else {
                    // Heightmap values sit one above the topmost counted block, so h − 1 is the
                    // surface block itself.
                    BlockState state = chunk.getBlockState(new BlockPos(wx, h - 1, wz));
                    // Tests the fluid rather than the block, so waterlogged blocks also get the
                    // depth shade while keeping their own base color.
                    boolean water = state.getFluidState().is(FluidTags.WATER);
                    int base = colorOf(state);
                    float shade;
                    if (water) {
                        // Darkness grows with the depth of the bed below sea level; the surface
                        // heightmap stops at the water, so the bed comes from the ocean floor one.
                        // A bed at seaLevel gives 1.0 × 0.9 = 0.9, and 20 blocks below it 0.76 × 0.9
                        // ≈ 0.68. The clamp bottoms out at 0.55 × 0.9 ≈ 0.50 once the depth reaches
                        // about 38 blocks. Beds above sea level clamp to 0.9.
                        int bed = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, lx, lz);
                        shade = (float) Mth.clamp(1.0 - (seaLevel - bed) * 0.012, 0.55, 1.0) * 0.9f;
                    } else {
                        double t = (h - minH) / relief; // 0=谷底 1=山顶
                        // Spans 0.58 to 1.0 relative to this chunk's own range only. Example:
                        // heights 60 to 80 and h = 70 give t = 0.5 and shade 0.79, so the red 111
                        // of grass 0x6FA85C becomes 87.
                        shade = (float) (0.58 + 0.42 * t);
                    }
                    // No shade exceeds 1.0, so each channel stays within 0..255 without clamping;
                    // the cast truncates.
                    int r = (int) (((base >> 16) & 0xFF) * shade);
                    int gg = (int) (((base >> 8) & 0xFF) * shade);
                    int b = (int) ((base & 0xFF) * shade);
                    // Table and tag colors carry no alpha, so full opacity is set here.
                    color = 0xFF000000 | (r << 16) | (gg << 8) | b;
                }
                put(baseX + lx, baseZ + lz, color);
            }
        }
        // True whenever the chunk was ready, even if every column took the void color.
        return true;
    }

    /** 0xAARRGGBB → NativeImage ABGR（交换 R/B）。 */
    private static void put(int x, int y, int argb) {
        int a = (argb >>> 24) & 0xFF, r = (argb >>> 16) & 0xFF, g = (argb >>> 8) & 0xFF, b = argb & 0xFF;
        // Example: 0xFF6FA85C is stored as 0xFF5CA86F.
        image.setPixelRGBA(x, y, (a << 24) | (b << 16) | (g << 8) | r);
    }

    /**
     * 为地形纹理生成 mipmap：缩小时用 LINEAR_MIPMAP_NEAREST，放大时用 NEAREST。
     */
    private static void applyMipmapFilter() {
        // The raw GL calls below need the render thread; the assertion fails fast otherwise.
        RenderSystem.assertOnRenderThread();
        // Binding first makes the parameters and mipmap generation apply to this texture's GL
        // object.
        GlStateManager._bindTexture(texture.getId());
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_NEAREST);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        // Mip levels are built from the base level, so this reruns after every upload; otherwise
        // minified views would show old contents.
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
    }

    // 方块颜色：显式常量表（不使用原版 MapColor）。
    // 未收录的按方块标签回退；仍无命中落到兜底灰。
    private static int colorOf(BlockState s) {
        Block b = s.getBlock();
        // An exact block match wins over all tag checks below.
        Integer fixed = BLOCK_COLORS.get(b);
        if (fixed != null) return fixed;
        // Tags are tried in this order, so a block in several of them gets the first listed color.
        if (s.is(BlockTags.LEAVES)) return 0x3E6B3A;   // 树冠
        if (s.is(BlockTags.LOGS)) return 0x6B5334;     // 树干
        if (s.is(BlockTags.PLANKS)) return 0x9C7F4E;   // 木板
        if (s.is(BlockTags.WOOL)) return 0xC9C2B4;     // 羊毛
        if (s.is(BlockTags.SAND)) return 0xCBC09A;
        if (s.is(BlockTags.DIRT)) return 0x7A5A3A;
        if (s.is(BlockTags.SNOW)) return 0xE8EEF4;
        return 0x5A6675;                                                  // 兜底灰
    }

    /** 方块→颜色常量表（0xRRGGBB）。 */
    private static final Map<Block, Integer> BLOCK_COLORS = new HashMap<>();
    static {
        // 地表
        BLOCK_COLORS.put(Blocks.GRASS_BLOCK, 0x6FA85C);
        BLOCK_COLORS.put(Blocks.MOSS_BLOCK, 0x5E8C4F);
        BLOCK_COLORS.put(Blocks.DIRT_PATH, 0x9C8A5E);
        BLOCK_COLORS.put(Blocks.FARMLAND, 0x7A5A38);
        BLOCK_COLORS.put(Blocks.PODZOL, 0x5E4A2C);
        BLOCK_COLORS.put(Blocks.MYCELIUM, 0x6E6577);
        // 液体 / 冰雪
        BLOCK_COLORS.put(Blocks.WATER, 0x2E5F8E);
        BLOCK_COLORS.put(Blocks.LAVA, 0xD9661E);
        BLOCK_COLORS.put(Blocks.ICE, 0x9FC3E8);
        BLOCK_COLORS.put(Blocks.PACKED_ICE, 0x8FB6DE);
        BLOCK_COLORS.put(Blocks.BLUE_ICE, 0x74A8D9);
        BLOCK_COLORS.put(Blocks.SNOW_BLOCK, 0xE8EEF4);
        // 沙 / 砾石
        BLOCK_COLORS.put(Blocks.SAND, 0xCBC09A);
        // Red sand is also in the sand tag, but the table is checked first, so this entry decides
        // its color.
        BLOCK_COLORS.put(Blocks.RED_SAND, 0xBF7A4C);
        BLOCK_COLORS.put(Blocks.GRAVEL, 0x847E7A);
        // 石类
        BLOCK_COLORS.put(Blocks.STONE, 0x7D8289);
        BLOCK_COLORS.put(Blocks.COBBLESTONE, 0x777C83);
        BLOCK_COLORS.put(Blocks.GRANITE, 0x9A6B58);
        BLOCK_COLORS.put(Blocks.DIORITE, 0xBCBCBC);
        BLOCK_COLORS.put(Blocks.ANDESITE, 0x8A8D8D);
        BLOCK_COLORS.put(Blocks.DEEPSLATE, 0x4B4F54);
        BLOCK_COLORS.put(Blocks.TUFF, 0x6D6F65);
        BLOCK_COLORS.put(Blocks.CALCITE, 0xDFE1DE);
        BLOCK_COLORS.put(Blocks.OBSIDIAN, 0x241F33);
        BLOCK_COLORS.put(Blocks.BEDROCK, 0x565656);
        BLOCK_COLORS.put(Blocks.STONE_BRICKS, 0x7A7A7A);
        BLOCK_COLORS.put(Blocks.BRICKS, 0x96574A);
        // 混凝土
        BLOCK_COLORS.put(Blocks.WHITE_CONCRETE, 0xCFCFCF);
        BLOCK_COLORS.put(Blocks.LIGHT_GRAY_CONCRETE, 0x9D9DA2);
        BLOCK_COLORS.put(Blocks.GRAY_CONCRETE, 0x38383C);
        BLOCK_COLORS.put(Blocks.BLACK_CONCRETE, 0x0C0D10);
        BLOCK_COLORS.put(Blocks.BROWN_CONCRETE, 0x5E4427);
        BLOCK_COLORS.put(Blocks.RED_CONCRETE, 0x8E342C);
        BLOCK_COLORS.put(Blocks.ORANGE_CONCRETE, 0xE07519);
        BLOCK_COLORS.put(Blocks.YELLOW_CONCRETE, 0xE4B90E);
        BLOCK_COLORS.put(Blocks.LIME_CONCRETE, 0x6FB51C);
        BLOCK_COLORS.put(Blocks.GREEN_CONCRETE, 0x4E5C22);
        BLOCK_COLORS.put(Blocks.CYAN_CONCRETE, 0x157788);
        BLOCK_COLORS.put(Blocks.LIGHT_BLUE_CONCRETE, 0x3295B4);
        BLOCK_COLORS.put(Blocks.BLUE_CONCRETE, 0x2C3791);
        BLOCK_COLORS.put(Blocks.PURPLE_CONCRETE, 0x6B2C8F);
        BLOCK_COLORS.put(Blocks.MAGENTA_CONCRETE, 0xA63FA0);
        BLOCK_COLORS.put(Blocks.PINK_CONCRETE, 0xD8739F);
        // 玻璃
        BLOCK_COLORS.put(Blocks.GLASS, 0xBEE0EA);
        BLOCK_COLORS.put(Blocks.TINTED_GLASS, 0x4A4A52);
        // 金属装饰
        BLOCK_COLORS.put(Blocks.IRON_BLOCK, 0xD6D6D6);
        BLOCK_COLORS.put(Blocks.GOLD_BLOCK, 0xF6D84B);
        BLOCK_COLORS.put(Blocks.DIAMOND_BLOCK, 0x69E3DE);
        BLOCK_COLORS.put(Blocks.EMERALD_BLOCK, 0x3FD88C);
        // 地狱 / 末地
        BLOCK_COLORS.put(Blocks.NETHERRACK, 0x6E3737);
        BLOCK_COLORS.put(Blocks.SOUL_SAND, 0x504034);
        BLOCK_COLORS.put(Blocks.SOUL_SOIL, 0x4C3E33);
        BLOCK_COLORS.put(Blocks.END_STONE, 0xDBDE9E);
        // 陶瓦
        BLOCK_COLORS.put(Blocks.TERRACOTTA, 0x985E43);
        // 其它常见
        BLOCK_COLORS.put(Blocks.SMOOTH_STONE, 0xA0A0A0);
        BLOCK_COLORS.put(Blocks.QUARTZ_BLOCK, 0xECE5DE);
        BLOCK_COLORS.put(Blocks.SMOOTH_QUARTZ, 0xEAE5DD);
    }

    /** 缓存覆盖的世界矩形（方块坐标：minX, minZ, maxX, maxZ）。 */
    public static double[] windowBounds() {
        // Max edges are exclusive; origX = −24 gives −384 to 384. Each call returns a new array.
        return new double[]{origX * 16.0, origZ * 16.0, (origX + WIN) * 16.0, (origZ + WIN) * 16.0};
    }

    /** 该区块是否已尝试采样。 */
    public static boolean sampled(int cx, int cz) {
        // Also true for a loaded chunk that was not ready, because tick marks it done before
        // sampling.
        return done.contains(pack(cx, cz));
    }

    /**
     * 3D 后端：按 MapCamera 的相机把缓存纹理作为 y=0 的地面网格画出，由 GPU 光栅化。
     */
    public static void draw3D(GuiGraphics g, MapCamera cam) {
        // The background is filled before the null check, so an uncreated cache still clears the
        // frame.
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), GuiUtil.BG_DEEP);
        if (image == null) return;
        int w = g.guiWidth(), h = g.guiHeight();
        double[] wb = windowBounds();
        // 屏幕四角与中心反投影到地面，取包络作为可见范围；全部失败时回退固定范围。
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        double[][] pts = new double[5][];
        pts[0] = cam.unproject(0, 0); pts[1] = cam.unproject(w, 0); pts[2] = cam.unproject(w, h);
        // Null projections are skipped below; if none is valid, a 128-block square around the
        // camera center is used.
        pts[3] = cam.unproject(0, h); pts[4] = cam.unproject(w / 2.0, h / 2.0);
        int valid = 0;
        for (double[] p : pts) { if (p == null) continue; valid++; minX = Math.min(minX, p[0]); maxX = Math.max(maxX, p[0]); minZ = Math.min(minZ, p[1]); maxZ = Math.max(maxZ, p[1]); }
        if (valid == 0) { minX = cam.cbx - 64; maxX = cam.cbx + 64; minZ = cam.cbz - 64; maxZ = cam.cbz + 64; }
        // The 24-block margin covers ground between the five sample points; clipping to the window
        // keeps every UV inside the texture.
        minX -= 24; minZ -= 24; maxX += 24; maxZ += 24;   // 外扩余量，再裁剪到纹理窗口
        minX = Math.max(minX, wb[0]); minZ = Math.max(minZ, wb[1]);
        maxX = Math.min(maxX, wb[2]); maxZ = Math.min(maxZ, wb[3]);
        // Also returns when view and window do not overlap, since the clipped range is then empty
        // or inverted.
        if (maxX - minX < 1 || maxZ - minZ < 1) return;
        // 网格步长（方块）：放大时更细
        int step = cam.ppc >= 32 ? 2 : cam.ppc >= 8 ? 4 : 8;
        // wb[0] and wb[2] are multiples of 16, hence of every step, so snapping down never leaves
        // the window and the last quad ends no later than wb[2].
        int x0 = (int) Math.floor(minX / step) * step, z0 = (int) Math.floor(minZ / step) * step;
        int x1 = (int) Math.ceil(maxX), z1 = (int) Math.ceil(maxZ);
        // 把相机基向量与透视系数合成为一个矩阵：输出屏幕坐标 x、y，第三行置零，第四行为透视除数。
        // JOML names elements column first (m03 is column 0, row 3), so row i, column j is set
        // through m{j}{i}.
        float tanHalf = (float) Math.tan(Math.toRadians(MapCamera.FOV / 2.0));
        float aspect = (float) w / h;
        // aCoef reduces to h / (2·tanHalf), equal to bCoef: w = 800, h = 600 gives 300 / tanHalf
        // for both, so pixels are square and FOV is the vertical angle.
        float aCoef = w / (2.0f * aspect * tanHalf), bCoef = h / (2.0f * tanHalf);
        Matrix4f m = new Matrix4f();
        // w/2 and h/2 are folded in as w/2·fwd and h/2·fwd, so after the divide by depth they land
        // as plain offsets: x = aCoef×(right·(P−cam))/depth + w/2, as in MapCamera.project.
        float ax = aCoef * cam.rX + w / 2f * cam.fX, ay = aCoef * cam.rY + w / 2f * cam.fY, az = aCoef * cam.rZ + w / 2f * cam.fZ;
        m.m00(ax); m.m10(ay); m.m20(az); m.m30(-(ax * cam.camX + ay * cam.camY + az * cam.camZ));
        // The up vector is negated because screen y grows downward.
        float bx = -bCoef * cam.uX + h / 2f * cam.fX, by = -bCoef * cam.uY + h / 2f * cam.fY, bz = -bCoef * cam.uZ + h / 2f * cam.fZ;
        m.m01(bx); m.m11(by); m.m21(bz); m.m31(-(bx * cam.camX + by * cam.camY + bz * cam.camZ));
        // Output z is always 0; with the depth test disabled below, nothing depends on it.
        m.m02(0); m.m12(0); m.m22(0); m.m32(0);
        float wx = cam.fX, wy = cam.fY, wz = cam.fZ;                                  // w=fwd·(P−cam)
        // The fourth row yields w = fwd·(P − cam), the depth by which the GPU divides x and y.
        m.m03(wx); m.m13(wy); m.m23(wz); m.m33(-(wx * cam.camX + wy * cam.camY + wz * cam.camZ));
        MeshData mesh; // try 内赋值，catch 直接返回
        try {
            Tesselator tess = Tesselator.getInstance();
            BufferBuilder buf = tess.begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            for (int z = z0; z < z1; z += step) {
                for (int x = x0; x < x1; x += step) {
                    // Vertices are offsets from cbx/cbz on the y = 0 plane; the matrix subtracts
                    // camX/Y/Z from them.
                    float px0 = (float) (x - cam.cbx), pz0 = (float) (z - cam.cbz);
                    float px1 = px0 + step, pz1 = pz0 + step;
                    // UVs are block offsets into the window divided by TEX_SIZE, one texel per
                    // block.
                    float u0 = (float) (x - wb[0]), v0 = (float) (z - wb[1]);
                    float u1 = u0 + step, v1 = v0 + step; // UV 取纹理窗口内的世界坐标
                    buf.addVertex(px0, 0, pz0).setUv(u0 / TEX_SIZE, v0 / TEX_SIZE);
                    buf.addVertex(px1, 0, pz0).setUv(u1 / TEX_SIZE, v0 / TEX_SIZE);
                    buf.addVertex(px1, 0, pz1).setUv(u1 / TEX_SIZE, v1 / TEX_SIZE);
                    buf.addVertex(px0, 0, pz1).setUv(u0 / TEX_SIZE, v1 / TEX_SIZE);
                }
            }
            mesh = buf.buildOrThrow();
        } catch (Exception e) {
            // Only the background fill remains for this frame.
            return; // 构建失败时跳过本帧
        }
        // 把矩阵乘进 ModelView 后绘制；关闭深度测试与背面剔除，使地面两面可见。
        Matrix4fStack mvs = RenderSystem.getModelViewStack();
        // The push and the matching pop below confine the camera matrix to this one draw.
        mvs.pushMatrix();
        mvs.mul(m);
        // Changes to the stack take effect only when applied; the call after popMatrix restores
        // the previous matrix.
        RenderSystem.applyModelViewMatrix();
        RenderSystem.enableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, TEX_ID);
        BufferUploader.drawWithShader(mesh);
        RenderSystem.enableCull();
        mvs.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /**
     * Draws the cached window as a flat 2D map: the viewport's world rectangle is intersected with
     * the window and only that part is blitted over a background fill.
     */
    public static void draw(GuiGraphics g, double cbx, double cbz, int ppc, int w, int h) {
        g.fill(0, 0, w, h, GuiUtil.BG_DEEP); // 框底
        if (image == null) return;
        double blocksPerPixel = 16.0 / ppc;
        // Example: cbx = 0, w = 400, ppc = 16 gives one block per pixel and worldLeft −200.
        double worldLeft = cbx - w / 2.0 * blocksPerPixel;
        double worldTop = cbz - h / 2.0 * blocksPerPixel;
        double worldRight = worldLeft + w * blocksPerPixel;
        double worldBottom = worldTop + h * blocksPerPixel;
        // 视口与纹理窗口求交
        double texL = origX * 16.0, texT = origZ * 16.0;
        double texR = (origX + WIN) * 16.0, texB = (origZ + WIN) * 16.0;
        double ix0 = Math.max(worldLeft, texL), iz0 = Math.max(worldTop, texT);
        double ix1 = Math.min(worldRight, texR), iz1 = Math.min(worldBottom, texB);
        // An empty intersection leaves just the background.
        if (ix1 <= ix0 || iz1 <= iz0) return;
        // Continuing the example with origX = −24 (texL −384): ix0 = −200, so sx = 0, sw = 400, u
        // = 184 and uw = 400.
        int sx = (int) Math.floor((ix0 - worldLeft) / blocksPerPixel);
        int sy = (int) Math.floor((iz0 - worldTop) / blocksPerPixel);
        int sw = (int) Math.ceil((ix1 - ix0) / blocksPerPixel);
        int sh = (int) Math.ceil((iz1 - iz0) / blocksPerPixel);
        // The texture holds one texel per block, so the source region is measured in blocks.
        float u = (float) (ix0 - texL);
        float v = (float) (iz0 - texT);
        // At least one texel is requested, so a sliver under half a block still draws.
        int uw = Math.max(1, (int) Math.round(ix1 - ix0));
        int vh = Math.max(1, (int) Math.round(iz1 - iz0));
        RenderSystem.enableBlend();
        // 2D 后端：把纹理源区域画到目标矩形。
        g.blit(TEX_ID, sx, sy, sw, sh, u, v, uw, vh, TEX_SIZE, TEX_SIZE);
        RenderSystem.disableBlend();
    }
}
