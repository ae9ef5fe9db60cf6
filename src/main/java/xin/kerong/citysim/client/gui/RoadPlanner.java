/*
 * Keeps the client-side draft of a road plan in world block coordinates until it is sent as one
 * CreateRoadPacket. The plan holds the pinned nodes of the current line, packed with Road.pack, a
 * cursor point snapped to one axis from the last node, and lines already stashed in finished. The
 * usual order is begin, then repeated updateCursor and pinNode, optionally stashCurrent to start
 * another line, then submit, which also resets. currentLine and allLines add the cursor point
 * whenever it differs from the last node, so the block count, the cost and the drawing all include
 * the unpinned segment.
 */
package xin.kerong.citysim.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import xin.kerong.citysim.CitySim;
import xin.kerong.citysim.city.RoadManager;
import xin.kerong.citysim.client.map.Map3DRenderer;
import xin.kerong.citysim.client.map.MapCamera;
import xin.kerong.citysim.data.Road;
import xin.kerong.citysim.network.CreateRoadPacket;

/**
 * 道路规划状态：承载"起点→拖动生成路线→提交"的全部逻辑。
 * <p>
 * {@link #stashCurrent()} 把当前线段存档，从最后一个节点继续画新的。
 * 本类只管世界坐标。
 */
public final class RoadPlanner {

    /**
     * While this is false, render and grabbed do nothing.
     */
    public boolean active = false;
    public int cityId = -1;
    public String dim = "";
    /**
     * The road width in blocks, shared by every line; it multiplies the block count and is sent
     * with each RoadSpec.
     */
    public int width = 2;

    /** 当前主干道（折线节点）。 */
    public final List<Long> points = new ArrayList<>();
    /** 当前光标点（Integer.MIN_VALUE 表示无临时点）。 */
    public int tempX = Integer.MIN_VALUE, tempZ = Integer.MIN_VALUE;

    /** 已暂存（换新起点前）完成的主干道。 */
    public final List<long[]> finished = new ArrayList<>();

    /** 是否正在拖动整张图纸。 */
    public boolean moving = false;
    /**
     * The last pointer position and the fractional block offset not yet applied by dragMove.
     */
    private double moveLastX, moveLastY, moveCarryX, moveCarryZ;

    /**
     * Any earlier draft is discarded; the start is both the first node and the cursor, so
     * effectivePoints stays 1 until the cursor moves.
     */
    public void begin(int cityId, String dim, int startX, int startZ) {
        this.active = true;
        this.cityId = cityId;
        this.dim = dim;
        points.clear();
        finished.clear();
        points.add(Road.pack(startX, startZ));
        tempX = startX;
        tempZ = startZ;
    }

    /**
     * tempX alone marks the cursor as absent; every check that reads it tests only tempX against
     * Integer.MIN_VALUE.
     */
    public void reset() {
        active = false;
        points.clear();
        finished.clear();
        tempX = Integer.MIN_VALUE;
        cityId = -1;
        width = 2;
        moving = false;
    }

    /** 光标移动：轴向约束——任意时刻只能沿 x 或 z 其中一个方向（取位移较大的那轴）。 */
    public void updateCursor(int mx, int mz) {
        // Snaps to the axis of larger movement, and ties go to x; from (0,0), a cursor at (5,-5)
        // becomes (5,0) and one at (2,-7) becomes (0,-7). Every segment is therefore axis-aligned,
        // which blocksOf and renderLine depend on.
        if (points.isEmpty()) return;
        long last = points.get(points.size() - 1);
        int lx = Road.x(last), lz = Road.z(last);
        int dx = mx - lx, dz = mz - lz;
        if (Math.abs(dx) >= Math.abs(dz)) { tempX = mx; tempZ = lz; }
        else { tempX = lx; tempZ = mz; }
    }

    /** 固定当前临时点为正式节点。 */
    public void pinNode() {
        if (tempX == Integer.MIN_VALUE || points.isEmpty()) return;
        long last = points.get(points.size() - 1);
        // A point equal to the last node is skipped, so points never holds a zero-length segment.
        if (Road.x(last) != tempX || Road.z(last) != tempZ) points.add(Road.pack(tempX, tempZ));
    }

    /** 把当前主干道存档，从最后一个节点继续画新的（换主干道）。 */
    public boolean stashCurrent() {
        // The stashed copy includes the cursor point, while the new current line restarts from the
        // last pinned node alone.
        if (effectivePoints() < 2) return false;
        finished.add(currentLine());
        long last = points.get(points.size() - 1);
        points.clear();
        points.add(last);
        return true;
    }

    /** 当前主干道的有效点数（含临时点）。 */
    public int effectivePoints() {
        if (points.isEmpty()) return 0;
        if (tempX == Integer.MIN_VALUE) return points.size();
        long last = points.get(points.size() - 1);
        // With pinned nodes [A, B], a cursor at B gives 2 and a cursor anywhere else gives 3.
        return (Road.x(last) == tempX && Road.z(last) == tempZ) ? points.size() : points.size() + 1;
    }

    /** 当前主干道（含尚未固定的临时点）的坐标数组。 */
    public long[] currentLine() {
        // This builds a fresh array on each call. It expects points to be non-empty whenever a
        // cursor is set, and begin and stashCurrent always leave at least one node.
        List<Long> line = new ArrayList<>(points);
        if (tempX != Integer.MIN_VALUE) {
            long last = points.get(points.size() - 1);
            if (Road.x(last) != tempX || Road.z(last) != tempZ) line.add(Road.pack(tempX, tempZ));
        }
        long[] arr = new long[line.size()];
        for (int i = 0; i < arr.length; i++) arr[i] = line.get(i);
        return arr;
    }

    /** 全部主干道（已暂存 + 当前）。 */
    public List<long[]> allLines() {
        // A new list is built on each call; the current line is added only when it forms at least
        // one segment.
        List<long[]> all = new ArrayList<>(finished);
        if (effectivePoints() >= 2) all.add(currentLine());
        return all;
    }

    /** 总铺设格数（所有主干道求和，含格宽）。 */
    public int totalBlocks() {
        int sum = 0;
        for (long[] line : allLines()) sum += blocksOf(line);
        return sum;
    }

    private int blocksOf(long[] line) {
        int len = 0;
        // Segments are axis-aligned, so the larger of the two deltas is the segment length; a run
        // from x = 0 to x = 5 at width 2 counts 5 × 2 = 10.
        for (int i = 1; i < line.length; i++)
            len += Math.max(Math.abs(Road.x(line[i]) - Road.x(line[i - 1])),
                    Math.abs(Road.z(line[i]) - Road.z(line[i - 1])));
        return len * width;
    }

    /** 预估建设费用。 */
    public long estimatedCost() { return totalBlocks() * RoadManager.PRICE_PER_BLOCK; }

    /** 提交全部主干道。成功返回 true。 */
    public boolean submit() {
        List<long[]> lines = allLines();
        // Returns false when no line has two points; otherwise every line goes out in one packet
        // and the draft is cleared without waiting for the server.
        if (lines.isEmpty()) return false;
        List<CreateRoadPacket.RoadSpec> specs = new ArrayList<>();
        for (long[] line : lines) specs.add(new CreateRoadPacket.RoadSpec(width, line));
        PacketDistributor.sendToServer(new CreateRoadPacket(cityId, dim, specs));
        reset();
        return true;
    }

    // ===== 拖动整张道路图 =====
    public void beginMove(double mx, double my) { moving = true; moveLastX = mx; moveLastY = my; moveCarryX = moveCarryZ = 0; }
    public void endMove() { moving = false; }
    /**
     * Only pinned nodes and the cursor move here; the lines in finished stay where they were.
     */
    public void dragMove(double mx, double my, MapCamera cam, double sensitivity) {
        if (!moving) return;
        // The plan follows the ground point under the pointer, as panning does, in whole blocks.
        double[] from = cam.unproject(moveLastX, moveLastY), to = cam.unproject(mx, my);
        // The last position is updated before the null check, so a failed unprojection does not
        // add its distance to a later event.
        moveLastX = mx; moveLastY = my;
        if (from == null || to == null) return;
        moveCarryX += (to[0] - from[0]) * sensitivity;
        moveCarryZ += (to[1] - from[1]) * sensitivity;
        // Rounding carries the fraction forward: a carry of 0.3 moves 0 blocks, and a further 0.4
        // makes 0.7, which moves 1 block and leaves -0.3.
        int dx = (int) Math.round(moveCarryX), dz = (int) Math.round(moveCarryZ);
        // What is left under a block is carried to the next event, so slow drags still move.
        moveCarryX -= dx; moveCarryZ -= dz;
        if (dx == 0 && dz == 0) return;
        List<Long> moved = new ArrayList<>(points.size());
        for (long p : points) moved.add(Road.pack(Road.x(p) + dx, Road.z(p) + dz));
        points.clear(); points.addAll(moved);
        if (tempX != Integer.MIN_VALUE) { tempX += dx; tempZ += dz; }
    }

    /** 在某屏幕坐标是否抓到了主干道节点。 */
    public boolean grabbed(double mx, double my, MapCamera cam) {
        // A hit is any pinned node or cursor whose projected block center lies within 14 screen
        // pixels; points whose projection is null are skipped.
        if (!active || points.isEmpty()) return false;
        for (long p : points) {
            float[] sp = cam.project(Road.x(p) + 0.5, Road.z(p) + 0.5);
            if (sp != null && Math.hypot(sp[0] - mx, sp[1] - my) < 14) return true;
        }
        if (tempX != Integer.MIN_VALUE) {
            float[] sp = cam.project(tempX + 0.5, tempZ + 0.5);
            if (sp != null && Math.hypot(sp[0] - mx, sp[1] - my) < 14) return true;
        }
        return false;
    }

    // ===== 渲染：在已透视投影的画布上绘制图纸 =====
    public void render(GuiGraphics g, MapCamera cam) {
        // The drawing order is finished lines, the current line, white node squares, and finally
        // the green cursor frame on top.
        if (!active) return;
        // 已暂存的主干道：半透明青色
        for (long[] line : finished) renderLine(g, cam, line, 0x6622D3EE, GuiUtil.ACCENT);
        // 当前主干道：亮青
        if (effectivePoints() >= 2) renderLine(g, cam, currentLine(), 0x802DD4BF, 0xFF2DD4BF);
        // 节点（在世界顶面上画点，需要投影）
        for (long p : points) {
            float[] sp = cam.project(Road.x(p) + 0.5, Road.z(p) + 0.5);
            if (sp == null) continue;
            // The square's half-size scales with the third value project returns, with a minimum
            // of 3px.
            int hs = Math.max(3, (int) (sp[2] * 1.2));
            g.fill((int) sp[0] - hs, (int) sp[1] - hs, (int) sp[0] + hs, (int) sp[1] + hs, 0xFFFFFFFF);
        }
        if (tempX != Integer.MIN_VALUE) {
            float[] sp = cam.project(tempX + 0.5, tempZ + 0.5);
            if (sp != null) {
                int hs = Math.max(3, (int) (sp[2] * 1.4));
                int x = (int) sp[0], y = (int) sp[1];
                g.fill(x - hs, y - hs, x + hs, y - hs + 2, GuiUtil.GOOD);
                g.fill(x - hs, y + hs - 2, x + hs, y + hs, GuiUtil.GOOD);
                g.fill(x - hs, y - hs, x - hs + 2, y + hs, GuiUtil.GOOD);
                g.fill(x + hs - 2, y - hs, x + hs, y + hs, GuiUtil.GOOD);
            }
        }
    }

    /** 渲染单条路线：每段铺满整格四角（世界四边形），不留缝隙；再叠中心线。 */
    private void renderLine(GuiGraphics g, MapCamera cam, long[] line, int fillColor, int lineColor) {
        // For width 2 the range is [-1, 1), covering the center row and the one before it; for
        // width 3 it is [-1, 2). Even widths extend one block further on the negative side.
        int lo = -(width / 2), hi = width - (width / 2); // 格覆盖区间 [lo, hi)
        for (int i = 1; i < line.length; i++) {
            int x0 = Road.x(line[i - 1]), z0 = Road.z(line[i - 1]);
            int x1 = Road.x(line[i]), z1 = Road.z(line[i]);
            // Equal z means the segment runs along x; any other segment is treated as running
            // along z at x0. Each quad extends to max + 1, so both end cells are covered and
            // corners overlap without gaps.
            if (z0 == z1) { // 水平段
                Map3DRenderer.worldQuad(g, cam, Math.min(x0, x1), z0 + lo, Math.max(x0, x1) + 1, z0 + hi, fillColor);
            } else {        // 垂直段
                Map3DRenderer.worldQuad(g, cam, x0 + lo, Math.min(z0, z1), x0 + hi, Math.max(z0, z1) + 1, fillColor);
            }
        }
        // 中心线
        for (int i = 1; i < line.length; i++) {
            // The center lines join block centers and are drawn after every fill, so they stay
            // visible on top.
            Map3DRenderer.worldLine(g, cam,
                    Road.x(line[i - 1]) + 0.5, Road.z(line[i - 1]) + 0.5,
                    Road.x(line[i]) + 0.5, Road.z(line[i]) + 0.5, 1.5f, lineColor);
        }
    }

    public Component hintText() {
        return Component.translatable("gui.citysim.road_hint");
    }

    public Component statText() {
        // The translation receives the total block count and the estimated cost as formatted by
        // CitySim.money.
        return Component.translatable("gui.citysim.road_stat", totalBlocks(), CitySim.money(estimatedCost()));
    }
}
