/*
 * Shows a full-screen 3D top-down map of claims, roads and buildings, and drives land selection,
 * building placement, road planning and a right-click context menu from it. Each frame, render
 * copies the zoom into the shared MapCamera, refreshes ChunkColorCache and draws its layers from
 * the ground up, then the widgets, then the floating layers. The fields addCityId, buildType and
 * road.active pick the mode. The fields menu, showInfo, showWelcome, pendingConfirm and
 * buildBarCity mark the overlays, and applyWidgetVisibility and every input handler read them. A
 * press is recorded in mouseClicked, turned into a pan, rotate or box select in mouseDragged once
 * it passes the drag threshold, and handled as a click in mouseReleased if it never did. Confirm
 * actions send packets with PacketDistributor, and exitMode clears all mode state at once.
 */
package xin.kerong.citysim.client.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import xin.kerong.citysim.CitySim;
import xin.kerong.citysim.client.BedCountCache;
import xin.kerong.citysim.client.ClientCityData;
import xin.kerong.citysim.client.KeyBindings;
import xin.kerong.citysim.client.map.ChunkColorCache;
import xin.kerong.citysim.client.map.Map3DRenderer;
import xin.kerong.citysim.client.map.MapCamera;
import xin.kerong.citysim.client.world.BlueprintRenderer;
import xin.kerong.citysim.data.Building;
import xin.kerong.citysim.data.ChunkKey;
import xin.kerong.citysim.data.Road;
import xin.kerong.citysim.network.AddLandPacket;
import xin.kerong.citysim.network.AssignCityPacket;
import xin.kerong.citysim.network.BuyLandPacket;
import xin.kerong.citysim.network.CreateBuildingPacket;
import xin.kerong.citysim.network.GuideSeenPacket;

/**
 * 城市地图主界面——3D 俯视地图（地面着色 + 领地边框 + 道路 + 建筑图标）。
 *
 * 操作：
 *  · 左键拖拽=平移 · 滚轮=缩放 · 右键拖拽=旋转视角 · 右键单击=菜单
 *  · 领地模式(addCityId>=0)：左键单选/取消，右键拖拽框选，确认后发送 AddLandPacket
 *  · 建筑模式(buildType>=0)：住宅/停车场批量选块；民宅/工程部左键选块 → 确认框
 *  · 道路模式(road.active)：由 RoadPlanner 接管
 */
public class CityMapScreen extends Screen {

    /**
     * Zoom scale table. zoomIdx picks an entry, which is copied into cam.ppc every frame and
     * tested against the grid, city-label and corner-marker thresholds. Each entry is twice the
     * one before it, so one wheel notch doubles or halves the scale.
     */
    private static final int[] PPC = {2, 4, 8, 16, 32, 64, 128};
    /**
     * The top and bottom bar heights in pixels. They set where the icon column starts, where menus
     * and info panels are clamped, and how tall the sidebar is.
     */
    private static final int TOP_BAR = 22;
    private static final int BOTTOM_BAR = 16;
    /**
     * This is compared with the squared pointer distance, so a press turns into a drag only past 5
     * pixels. A move of (3,4) gives 25 and stays a click, while (4,4) gives 32 and starts a drag.
     */
    private static final int DRAG_THRESHOLD = 25;
    /**
     * This is static, so it outlives each screen instance and the welcome box shows at most once
     * per client session, even before the server confirms the guide was seen.
     */
    private static boolean welcomeShownSession = false;

    // ===== 共享相机（3D 视角 / 缩放 / 平移）=====
    private final MapCamera cam = new MapCamera();
    /**
     * Index 3 selects 16 from PPC, so the map opens at the middle zoom step.
     */
    private int zoomIdx = 3;

    // 侧边栏
    private boolean sidebarOpen = true;
    /**
     * Pixel offset of the sidebar list. mouseScrolled keeps it between 0 and 400, whatever the
     * length of the list.
     */
    private int sidebarScroll = 0;

    // 输入跟踪
    private boolean leftDown = false, leftDragged = false;
    /**
     * The dragged flags latch once the threshold is passed and stay set until the next press. That
     * is how mouseReleased tells a click from a drag.
     */
    private boolean rightDown = false, rightDragged = false;
    private int leftStartX, leftStartY, rightStartX, rightStartY;
    // 拖拽平移的锚点（按下时刻鼠标下的地图坐标）
    private double panWorldX, panWorldZ;
    /**
     * Set on every left press and cleared when the press grabs a road instead, so the same drag
     * either pans the map or moves the road.
     */
    private boolean panning = false;

    // —— 领地模式 ——
    private int addCityId = -1;
    /**
     * Chunks toggled or box-selected in land mode. Chunks that are not the player's own are kept
     * too, and are only drawn red. confirmAdd sends every entry in the current dimension.
     */
    private final Set<ChunkKey> selection = new HashSet<>();
    /**
     * Chunk coordinates of the box-select corners. The anchor is fixed on right press, and the
     * current corner follows the drag.
     */
    private int selAnchorX, selAnchorZ, selCurX, selCurZ;
    /**
     * True from a right press in land mode until its release. While it is set, drawSelection
     * previews the rectangle.
     */
    private boolean rectSelecting = false;

    // —— 建筑模式 ——
    private int buildType = -1;   // -1 不在建筑模式，0 住宅，1 民宅，2 工程部，3 停车场
    /**
     * City that building mode places into. validBuildChunk accepts only chunks claimed into this
     * city.
     */
    private int buildCityId = -1;
    /**
     * Batch selection used by residence and parking modes. Only chunks that passed validBuildChunk
     * when clicked are added.
     */
    private final Set<ChunkKey> buildSel = new HashSet<>();   // 住宅批量多选集合
    /**
     * Chunk waiting in the build-confirm box for the single-cell types. While it is non-null, the
     * map ignores clicks and only the widgets get them.
     */
    private ChunkKey pendingConfirm = null;                   // 单格建筑待确认位置

    // —— 底栏建造/道路选择面板（锚定在某城市上）——
    private int buildBarCity = -1;

    // —— 道路规划 ——
    final RoadPlanner road = new RoadPlanner();

    // —— 新手指引 ——
    private boolean showWelcome = false;

    /**
     * A menu row either runs action or, when sub is non-null, replaces the open menu with sub. A
     * row with both null does nothing when clicked and leaves the menu open.
     */
    private record MenuItem(Component label, int color, Runnable action, List<MenuItem> sub) {}

    /**
     * Null means no menu is open. drawMenu and mouseClicked both read it to compute the same panel
     * geometry.
     */
    private List<MenuItem> menu = null;          // 当前菜单（可能是子菜单）
    private List<MenuItem> parentMenu = null;    // 有值 = 当前为子菜单，←返回
    /**
     * The screen point where the menu was opened. It is also reused as the anchor for the info
     * panel opened from it.
     */
    private int menuX, menuY;
    /**
     * Recomputed by calcMenuWidth whenever the shown list changes, including when entering or
     * leaving a submenu.
     */
    private int menuW = 132;

    private boolean showInfo = false;
    /**
     * Lines of the last land or building info panel. They are kept after the panel is closed and
     * replaced the next time one opens.
     */
    private List<Component> infoLines = null;

    // —— 右侧图标栏 ——
    private GuiUtil.IconButton btnBook, btnSettings, btnCreate;
    private GuiUtil.IconButton btnZoomIn, btnZoomOut, btnRecenter, btnView3D, btnSidebar, btnClose;
    // 模式提示条
    private GuiUtil.ThemedButton btnConfirm, btnCancelAdd;
    // 欢迎框
    private GuiUtil.ThemedButton btnWelcomeTutorial, btnWelcomeClose;
    // 建造确认框
    private GuiUtil.ThemedButton btnBuildOk, btnBuildCancel;
    // 道路规划条
    private GuiUtil.ThemedButton btnRoadW2, btnRoadW3, btnRoadTurn, btnRoadAdd, btnRoadOk, btnRoadCancel;

    /**
     * Fill colour of the bottom status bar.
     */
    private static final int PANEL_HEADER_DARK = 0xF0_0D1424;

    /**
     * Opens the map in browse mode, with no mode active.
     */
    public CityMapScreen() {
        super(Component.translatable("gui.citysim.map_title"));
    }

    /**
     * Opens the map directly in land-adding mode for the given city id, so the mode banner and
     * chunk toggling are active at once.
     */
    public CityMapScreen(int addCityId) {
        this();
        this.addCityId = addCityId;
    }

    /**
     * Screen calls this when it opens and again on every resize. The recentering only happens when
     * a player exists, so the camera keeps its old centre otherwise.
     */
    @Override
    protected void init() {
        if (minecraft != null && minecraft.player != null) {
            Vec3 p = minecraft.player.position();
            cam.cbx = p.x;
            cam.cbz = p.z;
        }
        // 首次打开 → 欢迎弹窗（本次会话只弹一次）
        if (!welcomeShownSession && minecraft != null && minecraft.player != null
                && !ClientCityData.guideSeen) { showWelcome = true; welcomeShownSession = true; }
        // Called after the welcome flag is set, so the welcome buttons exist before the first
        // applyWidgetVisibility call reads their visibility.
        relayout();
    }

    /**
     * Discards and rebuilds every widget so positions follow the current width. Mode, road and
     * confirm buttons are made at (0,0) and moved every frame by drawModeBanner, drawRoadBar and
     * drawBuildConfirm. The welcome buttons are placed here from the same width and welcomeY that
     * drawWelcome uses.
     */
    private void relayout() {
        clearWidgets();
        // 右侧图标栏：单列竖排，按钮 20px + 2px 间距
        int top = TOP_BAR;
        // The icon column sits 24 pixels from the right edge: 20 for the button plus a 4-pixel
        // margin. Each button is placed 22 pixels below the one before it.
        int ix = this.width - 24;
        int iy = top + 6;
        btnBook     = add(new GuiUtil.IconButton(ix, iy, 20, IconLib.Icon.BOOK,    Component.translatable("gui.citysim.tutorial"), this::openTutorial));
        iy += 22;
        btnSettings = add(new GuiUtil.IconButton(ix, iy, 20, IconLib.Icon.CITY,    Component.translatable("gui.citysim.city_settings"), this::openSettings));
        iy += 22;
        btnCreate   = add(new GuiUtil.IconButton(ix, iy, 20, IconLib.Icon.PLUS_CITY,Component.translatable("gui.citysim.create_city"),  this::openCreate));
        iy += 22;
        // The icon-bar zoom buttons zoom around the screen centre, while the wheel zooms around
        // the cursor through the same zoomAt.
        btnZoomIn   = add(new GuiUtil.IconButton(ix, iy, 20, IconLib.Icon.ZOOM_IN, Component.translatable("gui.citysim.zoom_in"),     () -> zoomAt(width / 2.0, height / 2.0, 1)));
        iy += 22;
        btnZoomOut  = add(new GuiUtil.IconButton(ix, iy, 20, IconLib.Icon.ZOOM_OUT,Component.translatable("gui.citysim.zoom_out"),    () -> zoomAt(width / 2.0, height / 2.0, -1)));
        iy += 22;
        btnRecenter = add(new GuiUtil.IconButton(ix, iy, 20, IconLib.Icon.TARGET,  Component.translatable("gui.citysim.recenter"),    this::recenter));
        iy += 22;
        btnView3D   = add(new GuiUtil.IconButton(ix, iy, 20, IconLib.Icon.VIEW_3D, Component.translatable("gui.citysim.view_reset"),  () -> cam.resetView()));
        iy += 22;
        btnSidebar  = add(new GuiUtil.IconButton(ix, iy, 20, IconLib.Icon.PANEL,   Component.translatable("gui.citysim.sidebar"),     () -> sidebarOpen = !sidebarOpen));
        iy += 22;
        btnClose    = add(new GuiUtil.IconButton(ix, iy, 20, IconLib.Icon.CLOSE,   Component.translatable("gui.citysim.close"),       this::onClose));
        // 模式提示条确认/取消
        btnConfirm = add(new GuiUtil.ThemedButton(0, 0, 60, 18, Component.translatable("gui.citysim.confirm"), b -> confirmMode()));
        btnConfirm.normalBg = 0xE6_0E5A47; btnConfirm.hoverBg = 0xE6_157A55;
        btnCancelAdd = add(new GuiUtil.ThemedButton(0, 0, 60, 18, Component.translatable("gui.citysim.cancel"), b -> exitMode()));
        btnCancelAdd.normalBorder = GuiUtil.BAD; btnCancelAdd.hoverBorder = GuiUtil.BAD;
        // 欢迎框按钮（位置与弹窗同源）
        int dw = 236, dx = this.width / 2 - dw / 2, dy = welcomeY();
        btnWelcomeTutorial = add(new GuiUtil.ThemedButton(dx + 20, dy + 66, 92, 20, Component.translatable("gui.citysim.welcome_view_tut"), b -> { dismissWelcome(); openTutorial(); }));
        btnWelcomeTutorial.normalBg = 0xE6_0E5A47; btnWelcomeTutorial.hoverBg = 0xE6_157A55;
        btnWelcomeClose = add(new GuiUtil.ThemedButton(dx + dw - 112, dy + 66, 92, 20, Component.translatable("gui.citysim.welcome_close"), b -> dismissWelcome()));
        // 建造确认框按钮
        btnBuildOk = add(new GuiUtil.ThemedButton(0, 0, 88, 20, Component.translatable("gui.citysim.build_confirm"), b -> confirmBuildSingle()));
        btnBuildOk.normalBg = 0xE6_0E5A47; btnBuildOk.hoverBg = 0xE6_157A55;
        btnBuildCancel = add(new GuiUtil.ThemedButton(0, 0, 88, 20, Component.translatable("gui.citysim.build_cancel"), b -> cancelBuildSingle()));
        btnBuildCancel.normalBorder = GuiUtil.BAD; btnBuildCancel.hoverBorder = GuiUtil.BAD;
        // 道路条按钮
        btnRoadW2 = add(new GuiUtil.ThemedButton(0, 0, 46, 18, Component.translatable("gui.citysim.road_w2"), b -> road.width = 2));
        btnRoadW3 = add(new GuiUtil.ThemedButton(0, 0, 46, 18, Component.translatable("gui.citysim.road_w3"), b -> road.width = 3));
        btnRoadTurn = add(new GuiUtil.ThemedButton(0, 0, 56, 18, Component.translatable("gui.citysim.road_turn"), b -> road.pinNode()));
        btnRoadAdd = add(new GuiUtil.ThemedButton(0, 0, 66, 18, Component.translatable("gui.citysim.road_add"), b -> road.stashCurrent()));
        btnRoadOk = add(new GuiUtil.ThemedButton(0, 0, 60, 18, Component.translatable("gui.citysim.confirm"), b -> submitRoads()));
        btnRoadOk.normalBg = 0xE6_0E5A47; btnRoadOk.hoverBg = 0xE6_157A55;
        btnRoadCancel = add(new GuiUtil.ThemedButton(0, 0, 60, 18, Component.translatable("gui.citysim.cancel"), b -> exitMode()));
        btnRoadCancel.normalBorder = GuiUtil.BAD; btnRoadCancel.hoverBorder = GuiUtil.BAD;
    }

    /** 每帧调用：按当前状态切换各 widget 的显隐 */
    private void applyWidgetVisibility() {
        // Runs at the start of every render, so visibility always reflects the state left by the
        // previous frame's input handling.
        boolean overlay = menu != null || showInfo;
        boolean dialog  = showWelcome || pendingConfirm != null;
        // Road mode counts as a mode here for the icon column. The banner buttons exclude it again
        // below because the road bar has its own buttons.
        boolean inMode  = addCityId >= 0 || buildType >= 0 || road.active;
        boolean buildBar = buildBarCity >= 0;
        // 图标栏：弹层、对话框、建造条或任一模式期间隐藏
        btnBook.visible = btnSettings.visible = btnCreate.visible = btnZoomIn.visible = btnZoomOut.visible
                = btnRecenter.visible = btnView3D.visible = btnSidebar.visible = btnClose.visible
                = !overlay && !dialog && !buildBar && !inMode;
        // 模式提示条确认/取消（仅选地/建造模式；道路条有自己的按钮）
        btnConfirm.visible = btnCancelAdd.visible = inMode && !road.active && !overlay && !dialog;
        // Single-cell types confirm through the build-confirm box, so their banner keeps only cancel.
        if (buildType == Building.HOUSE || buildType == Building.ENGINEERING) btnConfirm.visible = false;
        // 欢迎框
        btnWelcomeTutorial.visible = btnWelcomeClose.visible = showWelcome;
        // 建造确认框
        btnBuildOk.visible = btnBuildCancel.visible = pendingConfirm != null;
        // 道路条
        boolean roadUi = road.active && !overlay && !dialog;
        // Road-bar buttons appear only in road mode and hide under any overlay or dialog, so they
        // cannot be pressed through a menu.
        btnRoadW2.visible = btnRoadW3.visible = btnRoadTurn.visible = btnRoadAdd.visible
                = btnRoadOk.visible = btnRoadCancel.visible = roadUi;
    }

    // ============== 坐标换算（委托共享 MapCamera） ==============

    private <T extends AbstractWidget> T add(T w) { return this.addRenderableWidget(w); }

    /**
     * Reads the zoom table at the current index. zoomAt keeps zoomIdx in range.
     */
    private int ppc() { return PPC[zoomIdx]; }

    /**
     * Returns world {x, z} for a screen point, or null where cam.unproject finds no ground.
     */
    private double[] mouseWorld(double mx, double my) {
        return cam.unproject(mx, my);
    }

    /**
     * Null when no ground point lies under the cursor, as over the sky of a tilted view; every
     * caller checks for null.
     */
    private ChunkKey chunkAt(double mx, double my) {
        // Converts a block coordinate to a chunk by flooring and then shifting right by 4, which
        // also rounds negatives down. For example, x = -0.5 floors to -1, and -1 >> 4 gives chunk
        // -1; x = 17.2 gives block 17 and chunk 1.
        double[] w = mouseWorld(mx, my);
        if (w == null) return null;
        return new ChunkKey(currentDim(), Mth.floor(w[0]) >> 4, Mth.floor(w[1]) >> 4);
    }

    /**
     * Uses the live level's dimension id when a level exists, and otherwise falls back to the
     * dimension stored in ClientCityData. All claim, road and building filters compare against
     * this value.
     */
    private String currentDim() {
        if (minecraft != null && minecraft.level != null)
            return minecraft.level.dimension().location().toString();
        return ClientCityData.currentDim;
    }

    /**
     * Moves only the camera centre, keeping zoom, tilt and rotation. It does nothing when there is
     * no player.
     */
    private void recenter() {
        if (minecraft != null && minecraft.player != null) {
            Vec3 p = minecraft.player.position();
            cam.cbx = p.x;
            cam.cbz = p.z;
        }
    }

    /**
     * Zooms while keeping the world point under the cursor fixed. It unprojects before the change,
     * rebuilds the camera at the new scale, unprojects again and shifts the centre by the
     * difference. For example, if the point was 100 before and 120 after, cbx moves by -20. At
     * either end of the table the clamp leaves the scale unchanged, so the shift is 0. If either
     * unproject hits no ground, the zoom still applies with no correction.
     */
    private void zoomAt(double mx, double my, int dir) {
        double[] before = mouseWorld(mx, my);
        zoomIdx = Mth.clamp(zoomIdx + dir, 0, PPC.length - 1);
        cam.ppc = ppc();
        cam.setup(width, height);
        if (before != null) {
            double[] after = mouseWorld(mx, my);
            if (after != null) {
                cam.cbx += before[0] - after[0];
                cam.cbz += before[1] - after[1];
            }
        }
    }

    // ============== 渲染主循环（多层） ==============

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Nothing is drawn without a level, not even the widgets, because the colour cache and
        // every dimension filter need it.
        if (minecraft == null || minecraft.level == null) return;
        applyWidgetVisibility();

        // Camera scale and setup are refreshed before any project or unproject call this frame, so
        // input from the previous frame and all layers below share one projection.
        cam.ppc = ppc();
        cam.setup(width, height);
        // Refreshes the cached ground colours for the area around the camera centre at this scale.
        // drawGrid later clips to the window this cache reports.
        ChunkColorCache.update(minecraft.level, cam.cbx, cam.cbz, ppc(), width, height);

        // 第一层：地面着色
        ChunkColorCache.draw3D(g, cam);
        // 第二层：网格 / 领地 / 道路 / 建筑 / 标签
        drawGrid(g);
        drawClaims(g);
        drawRoads(g);
        drawBuildings(g);
        drawCityLabels(g);
        if (addCityId >= 0) drawSelection(g);
        if (buildType >= 0) drawBuildSelection(g, mouseX, mouseY);
        road.render(g, cam);
        drawPlayerMarker(g, partialTick);

        drawTopBar(g);
        drawBottomBar(g, mouseX, mouseY);
        // The last argument is true only when no menu, info panel, welcome box, confirm box, build
        // bar or road mode is open.
        CityHudCard.render(g, currentDim(), playerX(), playerZ(), mouseX, mouseY,
                menu == null && !showInfo && !showWelcome && pendingConfirm == null && buildBarCity < 0 && !road.active);
        // The sidebar shows only in plain browsing. mouseScrolled repeats these same conditions
        // before scrolling it.
        if (sidebarOpen && !inAnyMode() && !anyOverlay() && buildBarCity < 0) drawSidebar(g, mouseX, mouseY);
        if (inAnyMode()) drawModeBanner(g);
        if (road.active) drawRoadBar(g);

        // The base render draws the widgets over the map layers. Tooltips come right after so they
        // sit above the buttons.
        super.render(g, mouseX, mouseY, partialTick);
        renderIconTips(g, mouseX, mouseY);

        // 浮弹层（最上层）
        if (buildBarCity >= 0) BuildBar.render(g, width, height, mouseX, mouseY, buildBarCity);
        if (menu != null) drawMenu(g, mouseX, mouseY);
        if (showInfo && infoLines != null) drawInfo(g);
        if (showWelcome) drawWelcome(g);
        if (pendingConfirm != null) drawBuildConfirm(g);
    }

    /**
     * Returns 0 when no player exists, so the HUD card gets coordinates even during a transition.
     */
    private double playerX() { return minecraft != null && minecraft.player != null ? minecraft.player.getX() : 0; }
    private double playerZ() { return minecraft != null && minecraft.player != null ? minecraft.player.getZ() : 0; }

    /** 补绘可见图标按钮的 tooltip */
    private void renderIconTips(GuiGraphics g, int mouseX, int mouseY) {
        if (btnBook != null && btnBook.visible) btnBook.renderTip(g, mouseX, mouseY);
        if (btnSettings != null && btnSettings.visible) btnSettings.renderTip(g, mouseX, mouseY);
        if (btnCreate != null && btnCreate.visible) btnCreate.renderTip(g, mouseX, mouseY);
        if (btnZoomIn != null && btnZoomIn.visible) btnZoomIn.renderTip(g, mouseX, mouseY);
        if (btnZoomOut != null && btnZoomOut.visible) btnZoomOut.renderTip(g, mouseX, mouseY);
        if (btnRecenter != null && btnRecenter.visible) btnRecenter.renderTip(g, mouseX, mouseY);
        if (btnView3D != null && btnView3D.visible) btnView3D.renderTip(g, mouseX, mouseY);
        if (btnSidebar != null && btnSidebar.visible) btnSidebar.renderTip(g, mouseX, mouseY);
        if (btnClose != null && btnClose.visible) btnClose.renderTip(g, mouseX, mouseY);
    }

    // ============== 第二层：网格 / 领地 / 建筑 / 标签 ==============

    private void drawGrid(GuiGraphics g) {
        // Below 4 pixels per chunk, grid lines would be at most 4 pixels apart, so no grid is
        // drawn.
        int ppc = ppc();
        if (ppc < 4) return;
        // 取屏幕四角反投影的包围盒，绘区加缓冲
        double[] c0 = mouseWorld(0, 0), c1 = mouseWorld(width, 0),
                 c2 = mouseWorld(width, height), c3 = mouseWorld(0, height);
        double minX = cam.cbx - 8, maxX = cam.cbx + 8, minZ = cam.cbz - 8, maxZ = cam.cbz + 8;
        for (double[] c : new double[][]{c0, c1, c2, c3}) {
            if (c == null) continue;
            minX = Math.min(minX, c[0]); maxX = Math.max(maxX, c[0]);
            minZ = Math.min(minZ, c[1]); maxZ = Math.max(maxZ, c[1]);
        }
        // 裁到已加载的数据窗口
        double[] wb = ChunkColorCache.windowBounds();
        // The box is padded by 8 blocks and then clipped to the cache window, read as {minX, minZ,
        // maxX, maxZ}, so lines never run past the coloured ground.
        minX = Math.max(minX - 8, wb[0]); minZ = Math.max(minZ - 8, wb[1]);
        maxX = Math.min(maxX + 8, wb[2]); maxZ = Math.min(maxZ + 8, wb[3]);

        // The chunk grid is drawn fainter at small zooms and stronger from 16 pixels per chunk
        // upward.
        int minor = ppc >= 16 ? 0x22_FFFFFF : 0x18_FFFFFF;
        int major = 0x3A_FFFFFF;
        int cz0 = Mth.floor(minZ) >> 4, cz1 = Mth.floor(maxZ) >> 4;
        int cx0 = Mth.floor(minX) >> 4, cx1 = Mth.floor(maxX) >> 4;

        // The loop runs to cx1+1 to draw the far edge of the last chunk. Every fourth chunk line
        // is stronger. Java's % keeps the sign, so -8 % 4 is 0 (strong) and -5 % 4 is -1 (faint),
        // which keeps the pattern steady across zero.
        for (int cx = cx0; cx <= cx1 + 1; cx++) {
            int color = (cx % 4 == 0) ? major : minor;
            Map3DRenderer.worldLine(g, cam, cx * 16.0, minZ, cx * 16.0, maxZ, 1f, color);
        }
        for (int cz = cz0; cz <= cz1 + 1; cz++) {
            int color = (cz % 4 == 0) ? major : minor;
            Map3DRenderer.worldLine(g, cam, minX, cz * 16.0, maxX, cz * 16.0, 1f, color);
        }

        // Block lines are drawn only at 64 pixels per chunk or more, and only while the clipped
        // area is under 16000 cells. A 120×120 area (14400) draws them and a 130×130 area (16900)
        // does not.
        if (ppc >= 64) {
            int bx0 = Mth.floor(minX), bx1 = Mth.floor(maxX);
            int bz0 = Mth.floor(minZ), bz1 = Mth.floor(maxZ);
            if ((bx1 - bx0) * (bz1 - bz0) < 16000) {
                for (int bx = bx0; bx <= bx1; bx++)
                    Map3DRenderer.worldLine(g, cam, bx, minZ, bx, maxZ, 1f, 0x14_FFFFFF);
                for (int bz = bz0; bz <= bz1; bz++)
                    Map3DRenderer.worldLine(g, cam, minX, bz, maxX, bz, 1f, 0x14_FFFFFF);
            }
        }
    }

    /** 领地归属组键：归城的按 cityId 分组；未归城的按 owner 分组 */
    private String groupOf(ClientCityData.ClaimView c) {
        // Returns "" for no claim, so an unclaimed neighbour always differs from every claimed
        // group. The "c" and "o" prefixes keep a city id from matching an owner string.
        if (c == null) return "";
        return c.cityId() >= 0 ? "c" + c.cityId() : "o" + c.owner();
    }

    /** 领地颜色：归城的取城市颜色；未归城的按 owner 是否为本机玩家区分 */
    private int borderColor(ClientCityData.ClaimView c) {
        // City claims use the city's colour, and white if that city is missing from CITIES.
        if (c.cityId() >= 0) {
            ClientCityData.CityView city = ClientCityData.CITIES.get(c.cityId());
            return city != null ? city.color() : 0xFFFFFFFF;
        }
        // The sidebar legend swatches use the same two colours.
        return ClientCityData.isSelf(c.owner()) ? GuiUtil.MY_UNASSIGNED : GuiUtil.OTHER_UNASSIGNED;
    }

    /** 领地层：归属块按颜色淡染 + 仅在归属边界画边框（同组相邻不画）+ 多方归属交汇的角点标记 */
    private void drawClaims(GuiGraphics g) {
        // Border thickness steps from 1.5 to 2 at 16 pixels per chunk.
        String dim = currentDim();
        int ppc = ppc();
        float thick = ppc >= 16 ? 2f : 1.5f;

        // 可见块（按区块中心投影判断是否进屏）
        List<ChunkKey> visible = new ArrayList<>();
        // Each claim in this dimension is tested by projecting its centre. Claims that land more
        // than 80 pixels off screen are skipped and are neither tinted nor bordered.
        for (var e : ClientCityData.CLAIMS.entrySet()) {
            ChunkKey k = e.getKey();
            if (!k.dim().equals(dim)) continue;
            float[] center = cam.project(k.x() * 16.0 + 8.0, k.z() * 16.0 + 8.0);
            if (center == null || center[0] < -80 || center[0] > width + 80
                    || center[1] < -80 || center[1] > height + 80) continue;
            visible.add(k);
            int color = borderColor(e.getValue());
            // 第一步：可见领地整块淡染（领地色 + 0x1A alpha）
            Map3DRenderer.worldQuad(g, cam, k.x() * 16.0, k.z() * 16.0, k.x() * 16.0 + 16.0, k.z() * 16.0 + 16.0,
                    (color & 0x00FF_FFFF) | 0x1A00_0000);
        }

        // 第二步：与相邻块归属不同的边画边框
        for (ChunkKey k : visible) {
            // An edge is drawn only where the neighbour's group differs. Neighbours are looked up
            // in the full CLAIMS map, so an off-screen neighbour of the same group still hides the
            // shared edge.
            ClientCityData.ClaimView c = ClientCityData.CLAIMS.get(k);
            int bcol = borderColor(c);
            String own = groupOf(c);
            // North is the -z neighbour, matching the z0 edge drawn below. South is +z, west is -x
            // and east is +x.
            boolean north = !groupOf(ClientCityData.CLAIMS.get(k.neighbor(0, -1))).equals(own);
            boolean south = !groupOf(ClientCityData.CLAIMS.get(k.neighbor(0, 1))).equals(own);
            boolean west  = !groupOf(ClientCityData.CLAIMS.get(k.neighbor(-1, 0))).equals(own);
            boolean east  = !groupOf(ClientCityData.CLAIMS.get(k.neighbor(1, 0))).equals(own);
            double x0 = k.x() * 16.0, z0 = k.z() * 16.0;
            if (north) Map3DRenderer.worldLine(g, cam, x0, z0, x0 + 16, z0, thick, bcol);
            if (south) Map3DRenderer.worldLine(g, cam, x0, z0 + 16, x0 + 16, z0 + 16, thick, bcol);
            if (west)  Map3DRenderer.worldLine(g, cam, x0, z0, x0, z0 + 16, thick, bcol);
            if (east)  Map3DRenderer.worldLine(g, cam, x0 + 16, z0, x0 + 16, z0 + 16, thick, bcol);
        }

        // 角点标记：区块交点周围存在多个归属组时，在屏幕空间画小方块
        if (ppc >= 8) {
            // Each corner of a visible chunk is checked. A corner shared by several visible chunks
            // is painted once for each of them, so the last chunk drawn sets its colour.
            for (ChunkKey k : visible) {
                ClientCityData.ClaimView c = ClientCityData.CLAIMS.get(k);
                for (int[] d : new int[][]{{0, 0}, {1, 0}, {0, 1}, {1, 1}}) {
                    int cornerX = k.x() + d[0], cornerZ = k.z() + d[1];
                    Set<String> groups = new HashSet<>();
                    // Corner (cx,cz) is touched by the chunks at offsets (-1,-1), (0,-1), (-1,0)
                    // and (0,0). Only claimed chunks add a group, so a claim meeting wilderness
                    // gives one group and no marker.
                    for (int[] dd : new int[][]{{-1, -1}, {0, -1}, {-1, 0}, {0, 0}}) {
                        ClientCityData.ClaimView cc = ClientCityData.CLAIMS.get(new ChunkKey(dim, cornerX + dd[0], cornerZ + dd[1]));
                        if (cc != null) groups.add(groupOf(cc));
                    }
                    if (groups.size() <= 1) continue;
                    float[] p = cam.project(cornerX * 16.0, cornerZ * 16.0);
                    if (p == null) continue;
                    // The marker half-size is a quarter of the projection scale, with a minimum of
                    // 2 pixels.
                    int r = Math.max(2, (int) (p[2] * 0.25));
                    g.fill((int) p[0] - r, (int) p[1] - r, (int) p[0] + r, (int) p[1] + r, borderColor(c));
                }
            }
        }
    }

    /** 道路层：逐段铺半透明色带（方块坐标） */
    private void drawRoads(GuiGraphics g) {
        String dim = currentDim();
        for (var r : ClientCityData.ROADS.values()) {
            // A road needs at least two points to form a segment. Shorter ones are skipped.
            if (!r.dim().equals(dim) || r.points().length < 2) continue;
            // Splits the width around the centre line. Width 3 gives lo=-1 and hi=2, covering
            // offsets -1, 0 and 1. Width 2 gives lo=-1 and hi=1, covering -1 and 0.
            int lo = -(r.width() / 2), hi = r.width() - (r.width() / 2);
            for (int i = 1; i < r.points().length; i++) {
                int x0 = Road.x(r.points()[i - 1]), z0 = Road.z(r.points()[i - 1]);
                int x1 = Road.x(r.points()[i]), z1 = Road.z(r.points()[i]);
                // A segment with equal z is laid along x. Any other segment is laid along z at x0.
                // The +1 on the far end includes the end block itself.
                if (z0 == z1) {   // 横段：沿 x 铺，宽度沿 z
                    Map3DRenderer.worldQuad(g, cam, Math.min(x0, x1), z0 + lo, Math.max(x0, x1) + 1, z0 + hi, 0x28_FFFFFF);
                } else {          // 竖段：沿 z 铺，宽度沿 x
                    Map3DRenderer.worldQuad(g, cam, x0 + lo, Math.min(z0, z1), x0 + hi, Math.max(z0, z1) + 1, 0x28_FFFFFF);
                }
            }
        }
    }

    /** 建筑类型颜色 */
    private static int buildingColor(int type) {
        // Unknown types are styled as residence, as in buildingGlyph and appendBuildingInfo.
        return switch (type) {
            // Residences fall to the default branch, along with any unknown type.
            case Building.HOUSE -> 0xFF_34D399;
            case Building.ENGINEERING -> 0xFF_A78BFA;
            case Building.PARKING -> 0xFF_60A5FA;
            default -> 0xFF_F59E0B;
        };
    }

    /** 建筑类型 → 图标单字 */
    private static String buildingGlyph(int type) {
        // Uses the same type-to-branch mapping as buildingColor, so glyph and colour always agree
        // for a type.
        return switch (type) {
            case Building.HOUSE -> "房";
            case Building.ENGINEERING -> "工";
            case Building.PARKING -> "停";
            default -> "住";
        };
    }

    /** 建筑层：中心块画图标，放大足够时在图标下方显示状态或类型标签 */
    private void drawBuildings(GuiGraphics g) {
        String dim = currentDim();
        for (var bld : ClientCityData.BUILDINGS.values()) {
            if (!bld.chunk().dim().equals(dim)) continue;
            float[] p = cam.project(bld.chunk().x() * 16.0 + 8.0, bld.chunk().z() * 16.0 + 8.0);
            if (p == null || p[0] < -60 || p[0] > width + 60 || p[1] < -60 || p[1] > height + 60) continue;
            int color = buildingColor(bld.type());
            // 中心块图标：色底 + 深色单字
            int bw = (int) Mth.clamp(p[2] * 0.75, 8, 22);
            int bx = (int) p[0] - bw / 2, by = (int) p[1] - bw / 2;
            // The dark square is one pixel larger on each side and forms the icon's border.
            g.fill(bx - 1, by - 1, bx + bw + 1, by + bw + 1, 0xD0_0D1424);
            g.fill(bx, by, bx + bw, by + bw, color);
            // (bw - 8) / 2 centres an 8-pixel-tall glyph vertically in the icon.
            g.drawCenteredString(font, buildingGlyph(bld.type()), bx + bw / 2, by + (bw - 8) / 2, GuiUtil.BG_DEEP);
            // 标签：住宅/民宅显示状态，其余显示类型名
            if (p[2] >= 12f) {
                String label;
                if (bld.type() == Building.RESIDENCE || bld.type() == Building.HOUSE) {
                    // The build percentage uses integer division, so 3 of 8 gives 37. A total of 0
                    // shows 0 and never divides.
                    label = bld.state() == Building.ST_RECRUIT ? Component.translatable("gui.citysim.st_recruit").getString()
                            : bld.state() == Building.ST_BUILD ? Component.translatable("gui.citysim.st_build",
                                    bld.total() > 0 ? (bld.progress() * 100 / Math.max(1, bld.total())) : 0).getString()
                            : Component.translatable("gui.citysim.st_living", bld.occupancy(), bld.capacity()).getString();
                } else {
                    label = bld.type() == Building.ENGINEERING ? Component.translatable("gui.citysim.b_engineering").getString()
                            : Component.translatable("gui.citysim.b_parking").getString();
                }
                // The label background is 6 pixels wider than the text, giving 3 pixels of padding
                // each side, and sits 2 pixels below the icon.
                int tw = GuiUtil.width(label);
                int lx = (int) p[0] - tw / 2 - 3, ly = by + bw + 2;
                g.fill(lx, ly, lx + tw + 6, ly + 11, 0xB4_0D1424);
                g.drawString(font, label, lx + 3, ly + 1, color);
            }
        }
    }

    /** 城市名标签：取每座城领地块的平均位置显示城名（缩放过小时隐藏） */
    private void drawCityLabels(GuiGraphics g) {
        String dim = currentDim();
        // City names are hidden below 8 pixels per chunk.
        if (ppc() < 8) return;
        // Claims are summed per city in this dimension only, so a city with no chunks here gets no
        // label.
        Map<Integer, int[]> acc = new HashMap<>();   // cityId → [sumX, sumZ, count]
        for (var e : ClientCityData.CLAIMS.entrySet()) {
            if (!e.getKey().dim().equals(dim)) continue;
            ClientCityData.ClaimView c = e.getValue();
            if (c.cityId() < 0) continue;
            int[] a = acc.computeIfAbsent(c.cityId(), i -> new int[3]);
            a[0] += e.getKey().x(); a[1] += e.getKey().z(); a[2]++;
        }
        for (var e : acc.entrySet()) {
            ClientCityData.CityView city = ClientCityData.CITIES.get(e.getKey());
            if (city == null || e.getValue()[2] == 0) continue;
            // Integer division rounds toward zero, so a sum of -3 over 2 chunks gives -1, not -2.
            // The label sits on that chunk's centre, which for a ring-shaped city can fall outside
            // its own land.
            int cx = e.getValue()[0] / e.getValue()[2], cz = e.getValue()[1] / e.getValue()[2];
            float[] p = cam.project(cx * 16.0 + 8.0, cz * 16.0 + 8.0);
            // The horizontal margin is wider than the vertical one because labels run wide but are
            // only about one text line tall.
            if (p == null || p[0] < -80 || p[0] > width + 80 || p[1] < -20 || p[1] > height + 20) continue;
            boolean mine = ClientCityData.isSelf(city.owner());
            String label = city.name();
            int tw = GuiUtil.width(label);
            int px = (int) p[0] - tw / 2, py = (int) p[1] - 6;
            g.fill(px - 4, py - 2, px + tw + 4, py + 11, 0x70_0D1424);
            g.drawString(font, label, px, py, city.color());
            if (mine) g.fill(px - 4, py - 2, px + tw + 4, py - 1, 0x60_22D3EE);   // 己城顶线标记
        }
    }

    /** 领地选择层：已选的己方块高亮，其余标红；框选中实时预览 */
    private void drawSelection(GuiGraphics g) {
        // Only selected chunks in the current dimension are drawn.
        String dim = currentDim();
        for (ChunkKey k : selection) {
            if (!k.dim().equals(dim)) continue;
            ClientCityData.ClaimView c = ClientCityData.CLAIMS.get(k);
            // A chunk is drawn green only when the player owns it. Red chunks are still counted in
            // the banner and are sent by confirmAdd.
            boolean valid = c != null && ClientCityData.isSelf(c.owner());
            if (valid) {
                Map3DRenderer.worldQuad(g, cam, k.x() * 16.0, k.z() * 16.0, k.x() * 16.0 + 16.0, k.z() * 16.0 + 16.0, 0x4C_22D3EE);
                Map3DRenderer.worldQuadOutline(g, cam, k.x() * 16.0, k.z() * 16.0, k.x() * 16.0 + 16.0, k.z() * 16.0 + 16.0, 2f, GuiUtil.ACCENT);
            } else {
                Map3DRenderer.worldQuad(g, cam, k.x() * 16.0, k.z() * 16.0, k.x() * 16.0 + 16.0, k.z() * 16.0 + 16.0, 0x40_F87171);
            }
        }
        // The live rectangle spans both corners inclusively, so its far edges use (x1+1)*16 and
        // (z1+1)*16.
        if (rectSelecting) {
            int x0 = Math.min(selAnchorX, selCurX), x1 = Math.max(selAnchorX, selCurX);
            int z0 = Math.min(selAnchorZ, selCurZ), z1 = Math.max(selAnchorZ, selCurZ);
            Map3DRenderer.worldQuad(g, cam, x0 * 16.0, z0 * 16.0, (x1 + 1) * 16.0, (z1 + 1) * 16.0, 0x30_FFFFFF);
            Map3DRenderer.worldQuadOutline(g, cam, x0 * 16.0, z0 * 16.0, (x1 + 1) * 16.0, (z1 + 1) * 16.0, 2f, 0xFFFFFFFF);
        }
    }

    /** 建筑模式选区高亮：有效块染绿，无床/无效块标红 */
    private void drawBuildSelection(GuiGraphics g, int mouseX, int mouseY) {
        String dim = currentDim();
        // 已选块
        for (ChunkKey k : buildSel) {
            // Bed counts are read from BedCountCache for every selected chunk on every frame, and
            // are 0 without a level.
            int beds = minecraft.level != null ? BedCountCache.beds(minecraft.level, k) : 0;
            boolean valid = validBuildChunk(k);
            // The bed requirement applies only to residences; other types are coloured by
            // validBuildChunk alone.
            boolean bedOk = buildType != Building.RESIDENCE || beds > 0;
            if (valid && bedOk) {
                Map3DRenderer.worldQuad(g, cam, k.x() * 16.0, k.z() * 16.0, k.x() * 16.0 + 16.0, k.z() * 16.0 + 16.0, 0x4C_34D399);
                Map3DRenderer.worldQuadOutline(g, cam, k.x() * 16.0, k.z() * 16.0, k.x() * 16.0 + 16.0, k.z() * 16.0 + 16.0, 2f, GuiUtil.GOOD);
            } else {
                Map3DRenderer.worldQuad(g, cam, k.x() * 16.0, k.z() * 16.0, k.x() * 16.0 + 16.0, k.z() * 16.0 + 16.0, 0x4C_F87171);
            }
            // 床数标签
            if (buildType == Building.RESIDENCE && ppc() >= 8) {
                float[] p = cam.project(k.x() * 16.0 + 8.0, k.z() * 16.0 + 14.0);
                if (p != null) {
                    String t = beds + Component.translatable("gui.citysim.bed_unit").getString();
                    g.drawString(font, t, (int) p[0], (int) p[1], beds > 0 ? GuiUtil.GOOD : GuiUtil.BAD);
                }
            }
        }
        // 单格建筑模式：悬停格子边框
        if (buildType != Building.RESIDENCE && buildType != -1) {
            // Every type but residence: the hovered chunk gets an outline only when it would
            // pass validBuildChunk, so invalid cells give no feedback.
            double[] w = mouseWorld(mouseX, mouseY);
            if (w != null) {
                // Built the same way as chunkAt, from one unproject of the cursor.
                ChunkKey hover = new ChunkKey(currentDim(), Mth.floor(w[0]) >> 4, Mth.floor(w[1]) >> 4);
                if (validBuildChunk(hover)) {
                    Map3DRenderer.worldQuadOutline(g, cam, hover.x() * 16.0, hover.z() * 16.0, hover.x() * 16.0 + 16.0, hover.z() * 16.0 + 16.0, 2f, 0xFFFFFFFF);
                }
            }
        }
    }

    private void drawPlayerMarker(GuiGraphics g, float partialTick) {
        if (minecraft == null || minecraft.player == null) return;
        // The position is interpolated with partialTick, so the marker moves smoothly between
        // ticks.
        Vec3 p = minecraft.player.getPosition(partialTick);
        float[] sp = cam.project(p.x, p.z);
        if (sp == null || sp[0] < -20 || sp[0] > width + 20 || sp[1] < -20 || sp[1] > height + 20) return;
        int sx = (int) sp[0], sy = (int) sp[1];
        // MC yaw 0=朝+Z(南)，俯视图北在上→用 -sin(yaw)做GUI东向、cos(yaw)做GUI下向
        float yawDeg = minecraft.player.getYRot();
        double dx = -Math.sin(Math.toRadians(yawDeg));
        double dz = Math.cos(Math.toRadians(yawDeg));
        // In a flat, unrotated view the world direction is already the screen direction. Otherwise
        // it is passed through the camera's rotation.
        if (cam.is3D() || cam.yaw != 0) {
            double[] dir = cam.worldDirToScreen(dx, dz); dx = dir[0]; dz = dir[1];
        }
        // 标记大小随缩放变化（sp[2] 为投影比例）
        int scale = Mth.clamp((int) (sp[2] * 0.4), 8, 16);
        GuiUtil.fillCircle(g, sx, sy, scale, 0x24_22D3EE);
        GuiUtil.fillCircle(g, sx, sy, scale - 2, 0xFFFFFFFF);
        GuiUtil.fillCircle(g, sx, sy, scale - 3, GuiUtil.ACCENT);
        GuiUtil.fillArrow(g, sx, sy, dx, dz, scale + 5, scale + 3, 0xFFFFFFFF);
        GuiUtil.fillArrow(g, sx, sy, dx, dz, scale + 3, scale - 3, GuiUtil.ACCENT);
        GuiUtil.fillCircle(g, sx, sy, 2, GuiUtil.BG_DEEP);
    }

    // ============== HUD 条带 ==============

    private void drawTopBar(GuiGraphics g) {
        // Stats are added left to right while they fit before avail, which leaves room for the
        // icon column. A stat that does not fit is skipped without moving x, so a shorter stat
        // after it can still appear.
        GuiUtil.bar(g, 0, 0, width, TOP_BAR);
        int y = 7, x = 10, avail = width - 34;
        String title = Component.translatable("gui.citysim.map_title").getString();
        g.drawString(font, title, x, y, GuiUtil.ACCENT); x += GuiUtil.width(title) + 16;
        String k1 = Component.translatable("gui.citysim.balance").getString();
        String v1 = CitySim.money(ClientCityData.balance);
        if (x + GuiUtil.width(k1) + GuiUtil.width(v1) + 14 < avail) {
            g.drawString(font, k1, x, y, GuiUtil.TEXT_DIM); x += GuiUtil.width(k1) + 4;
            g.drawString(font, v1, x, y, 0xFF_7DD3FC); x += GuiUtil.width(v1) + 14;
        }
        String k2 = Component.translatable("gui.citysim.properties").getString();
        String v2 = ClientCityData.myTotalChunks + Component.translatable("gui.citysim.chunk_unit").getString();
        if (x + GuiUtil.width(k2) + GuiUtil.width(v2) + 14 < avail) {
            g.drawString(font, k2, x, y, GuiUtil.TEXT_DIM); x += GuiUtil.width(k2) + 4;
            g.drawString(font, v2, x, y, GuiUtil.GOOD); x += GuiUtil.width(v2) + 14;
        }
        String k3 = Component.translatable("gui.citysim.residents").getString();
        String v3 = ClientCityData.myResidents() + Component.translatable("gui.citysim.people_unit").getString();
        if (x + GuiUtil.width(k3) + GuiUtil.width(v3) + 14 < avail) {
            g.drawString(font, k3, x, y, GuiUtil.TEXT_DIM); x += GuiUtil.width(k3) + 4;
            g.drawString(font, v3, x, y, 0xFF_FBBF24); x += GuiUtil.width(v3) + 14;
        }
        String k4 = Component.translatable("gui.citysim.price").getString();
        String v4 = CitySim.money(ClientCityData.chunkPrice) + "/" + Component.translatable("gui.citysim.chunk_unit").getString();
        if (x + GuiUtil.width(k4) + GuiUtil.width(v4) + 8 < avail) {
            g.drawString(font, k4, x, y, GuiUtil.TEXT_DIM); x += GuiUtil.width(k4) + 4;
            g.drawString(font, v4, x, y, GuiUtil.TEXT);
        }
    }

    /**
     * These sizes are shared by drawSidebar and mouseScrolled's hit test, so drawing and scrolling
     * always cover the same rectangle.
     */
    private int sidebarX() { return 8; }
    private int sidebarY() { return TOP_BAR + 44; }
    private int sidebarW() { return 146; }
    /**
     * The height shrinks by the build bar's height while that bar is open. The content is 8 pixels
     * above the bottom bar.
     */
    private int sidebarH() { return height - sidebarY() - BOTTOM_BAR - 8 - (buildBarCity >= 0 ? BuildBar.barHeight() : 0); }

    private void drawBottomBar(GuiGraphics g, int mouseX, int mouseY) {
        // The build bar and the road bar use this strip, so the status line is left out while
        // either is open.
        if (buildBarCity >= 0 || road.active) return;   // 底栏由建造条/道路条接管
        int y = height - BOTTOM_BAR;
        g.fill(0, y, width, height, PANEL_HEADER_DARK);
        g.fill(0, y, width, y + 1, GuiUtil.ACCENT_DIM);
        ChunkKey hover = chunkAt(mouseX, mouseY);
        String left = hover != null ? Component.translatable("gui.citysim.chunk", hover.x(), hover.z()).getString() : "";
        // The hovered chunk's bed count is added only in residence mode, where beds decide whether
        // a chunk is green.
        if (buildType == Building.RESIDENCE && hover != null && minecraft.level != null) {
            int beds = BedCountCache.beds(minecraft.level, hover);
            left += " · " + beds + Component.translatable("gui.citysim.bed_unit").getString();
        }
        // The separator is added only when a chunk text comes before it, so the 3D note can appear
        // alone when the cursor is over sky.
        if (cam.is3D()) left += (hover != null ? " · " : "") + Component.translatable("gui.citysim.view_3d_on").getString();
        g.drawString(font, left, 8, y + 4, GuiUtil.TEXT_DIM);
        String zoom = Component.translatable("gui.citysim.zoom_level", ppc()).getString();
        g.drawString(font, zoom, width - font.width(zoom) - 30, y + 4, GuiUtil.TEXT_DIM);
    }

    // ============== 城市边栏 ==============

    private void drawSidebar(GuiGraphics g, int mouseX, int mouseY) {
        int x = sidebarX(), y = sidebarY(), w = sidebarW(), h = sidebarH();
        // Panels shorter than 100 pixels are not drawn, which also covers short windows and an
        // open build bar.
        if (h < 100) return;
        GuiUtil.panel(g, x, y, w, h);
        g.drawString(font, Component.translatable("gui.citysim.my_cities"), x + 8, y + 5, GuiUtil.ACCENT);

        List<ClientCityData.CityView> mine = ClientCityData.myCities();
        List<ClientCityData.CityView> others = ClientCityData.otherCities();

        int listTop = y + 20;
        // The scissor clips rows scrolled above or below the panel. It must be released at the
        // end, or later drawing would be clipped too.
        g.enableScissor(x + 2, listTop - 2, x + w - 2, y + h - 2);
        // All rows are offset by the scroll amount. The mine, others and legend sections are then
        // spaced 22, 20 and 13 pixels per row.
        int rowY = listTop - sidebarScroll;
        for (var c : mine) { drawCityRow(g, x + 8, rowY, w - 16, c, mouseX, mouseY, true); rowY += 22; }
        if (mine.isEmpty()) { g.drawString(font, Component.translatable("gui.citysim.no_city_hint"), x + 8, rowY, GuiUtil.TEXT_DIM); rowY += 22; }
        rowY += 6;
        if (!others.isEmpty()) {
            g.drawString(font, Component.translatable("gui.citysim.other_cities"), x + 8, rowY, GuiUtil.TEXT_DIM); rowY += 14;
            for (var c : others) { drawCityRow(g, x + 8, rowY, w - 16, c, mouseX, mouseY, false); rowY += 20; }
        }
        rowY += 8;
        g.drawString(font, Component.translatable("gui.citysim.legend"), x + 8, rowY, GuiUtil.TEXT_DIM); rowY += 13;
        g.fill(x + 10, rowY, x + 18, rowY + 8, GuiUtil.MY_UNASSIGNED);
        g.drawString(font, Component.translatable("gui.citysim.legend_mine_unassigned"), x + 22, rowY - 1, GuiUtil.TEXT_DIM); rowY += 13;
        g.fill(x + 10, rowY, x + 18, rowY + 8, GuiUtil.OTHER_UNASSIGNED);
        g.drawString(font, Component.translatable("gui.citysim.legend_other"), x + 22, rowY - 1, GuiUtil.TEXT_DIM);
        g.disableScissor();
    }

    private void drawCityRow(GuiGraphics g, int x, int y, int w, ClientCityData.CityView c, int mouseX, int mouseY, boolean mine) {
        // The hover box spans the full row, 4 pixels left of the swatch to the row's right edge.
        boolean hover = mouseX >= x - 4 && mouseX <= x + w && mouseY >= y - 2 && mouseY <= y + 18;
        if (hover) g.fill(x - 4, y - 2, x + w, y + 18, 0x30_FFFFFF);
        g.fill(x, y + 2, x + 8, y + 10, c.color());
        String name = c.name();
        int maxNameW = w - 34;
        // Trims one character at a time until the name plus an ellipsis fits in w - 34 pixels.
        // That width leaves room for the swatch and the chunk count; for w = 130 it is 96 pixels.
        if (GuiUtil.width(name) > maxNameW) {
            while (!name.isEmpty() && GuiUtil.width(name + "…") > maxNameW) name = name.substring(0, name.length() - 1);
            name = name + "…";
        }
        g.drawString(font, name, x + 12, y + 1, mine ? GuiUtil.TEXT : 0xFF_9AA7BC);
        String cnt = ClientCityData.cityChunkCount(c.id()) + "块";
        g.drawString(font, cnt, x + w - GuiUtil.width(cnt) - 2, y + 1, GuiUtil.TEXT_DIM);
    }

    // ============== 模式提示条 / 道路条 ==============

    private void drawModeBanner(GuiGraphics g) {
        // The banner is at most 470 wide and shrinks on narrow screens. x=108 leaves room at the
        // left.
        int bannerW = Math.min(width - 170, 470);
        int x = 108, y = TOP_BAR + 4, h = 26;
        // 道路模式由 drawRoadBar 接管
        if (road.active) return;
        GuiUtil.panel(g, x, y, bannerW, h);
        String title, stat;
        if (addCityId >= 0) {
            ClientCityData.CityView city = ClientCityData.CITIES.get(addCityId);
            title = Component.translatable("gui.citysim.add_land_mode").getString() + " · " + (city != null ? city.name() : "?");
            stat = Component.translatable("gui.citysim.selected_chunks", selection.size()).getString();
        } else {
            ClientCityData.CityView city = ClientCityData.CITIES.get(buildCityId);
            String cn = city != null ? city.name() : "?";
            if (buildType == Building.RESIDENCE) {
                title = Component.translatable("gui.citysim.build_residence_mode", cn).getString();
                // Displayed prices: residence 100 and parking 200 per selected chunk, house 0,
                // engineering 600, read from the same CitySim costs as drawBuildConfirm.
                stat = buildSel.size() + "块 · " + CitySim.money(CitySim.COST_RESIDENCE * buildSel.size());
            } else if (buildType == Building.HOUSE) {
                title = Component.translatable("gui.citysim.build_house_mode", cn).getString();
                stat = CitySim.money(CitySim.COST_HOUSE);
            } else if (buildType == Building.ENGINEERING) {
                title = Component.translatable("gui.citysim.build_dept_mode", cn).getString();
                stat = CitySim.money(CitySim.COST_ENGINEERING);
            } else {
                title = Component.translatable("gui.citysim.build_parking_mode", cn).getString();
                stat = buildSel.size() + "块 · " + CitySim.money(CitySim.COST_PARKING * buildSel.size());
            }
        }
        g.drawString(font, title, x + 10, y + 9, GuiUtil.ACCENT);
        // The stat text is placed 250 pixels from the banner's right end, ahead of the two
        // 60-pixel buttons.
        g.drawString(font, stat, x + bannerW - 250, y + 9, GuiUtil.TEXT);
        String hint = addCityId >= 0
                ? Component.translatable("gui.citysim.add_land_hint").getString()
                : Component.translatable("gui.citysim.build_hint").getString();
        g.drawString(font, hint, x + 10, y + h + 4, 0xB0_CBD5E1);
        // y=30 equals the banner top (TOP_BAR+4) plus 4, which centres an 18-pixel button in the
        // 26-pixel banner.
        btnConfirm.setX(x + bannerW - 128); btnConfirm.setY(30);
        btnCancelAdd.setX(x + bannerW - 62); btnCancelAdd.setY(30);
    }

    /** 道路规划条（屏幕底部居中） */
    private void drawRoadBar(GuiGraphics g) {
        // The bar is at most 560 wide, centred, and at least 6 pixels from the left edge.
        int w = Math.min(width - 12, 560), x = Math.max(6, width / 2 - w / 2);
        int h = 56, y = height - h - 4;
        GuiUtil.panel(g, x, y, w, h);
        g.fill(x, y, x + w, y + 1, GuiUtil.ACCENT_DIM);
        ClientCityData.CityView city = ClientCityData.CITIES.get(road.cityId);
        String title = Component.translatable("gui.citysim.road_mode", city != null ? city.name() : "?").getString();
        g.drawString(font, title, x + 10, y + 6, GuiUtil.ACCENT);
        String stat = road.statText().getString();
        g.drawString(font, stat, x + w - GuiUtil.width(stat) - 150, y + 6, 0xFF_7DD3FC);
        g.drawString(font, road.hintText().getString(), x + 10, y + 20, 0xB0_CBD5E1);
        // 按钮行
        int by = y + 32;
        btnRoadW2.setX(x + 10); btnRoadW2.setY(by);
        // The width buttons are restyled every frame, so the one matching road.width stays
        // highlighted whichever way the width was set.
        btnRoadW2.normalBorder = (road.width == 2) ? GuiUtil.ACCENT : GuiUtil.BORDER;
        btnRoadW2.textColor = (road.width == 2) ? GuiUtil.ACCENT : GuiUtil.TEXT_DIM;
        btnRoadW3.setX(x + 60); btnRoadW3.setY(by);
        btnRoadW3.normalBorder = (road.width == 3) ? GuiUtil.ACCENT : GuiUtil.BORDER;
        btnRoadW3.textColor = (road.width == 3) ? GuiUtil.ACCENT : GuiUtil.TEXT_DIM;
        btnRoadTurn.setX(x + 114); btnRoadTurn.setY(by);
        btnRoadAdd.setX(x + 174); btnRoadAdd.setY(by);
        btnRoadOk.setX(x + w - 132); btnRoadOk.setY(by);
        btnRoadCancel.setX(x + w - 66); btnRoadCancel.setY(by);
    }

    // ============== 右键菜单 ==============

    private int calcMenuWidth(List<MenuItem> items) {
        // Submenu labels are included, so entering a submenu does not change the width much. The
        // result is the text width plus 34, clamped to between 110 and max(120, width-8). A
        // 60-pixel label gives 110, and a 100-pixel label gives 134.
        int max = 0;
        for (MenuItem it : items) {
            max = Math.max(max, GuiUtil.width(it.label().getString()));
            if (it.sub() != null) for (MenuItem s : it.sub()) max = Math.max(max, GuiUtil.width(s.label().getString()));
        }
        return Mth.clamp(max + 34, 110, Math.max(120, this.width - 8));
    }

    /**
     * The menu depends on the chunk: wilderness can be bought, the player's own chunks can be
     * assigned to cities and, when in a city, built on. A building on anyone else's land can still
     * be inspected. Land info is always the last row.
     */
    private void openMenu(int mx, int my, ChunkKey key) {
        List<MenuItem> items = new ArrayList<>();
        ClientCityData.ClaimView c = ClientCityData.CLAIMS.get(key);
        ClientCityData.BuildingView bld = ClientCityData.buildingAt(key);

        if (c == null) {
            items.add(new MenuItem(Component.translatable("gui.citysim.buy_land", CitySim.money(ClientCityData.chunkPrice)), GuiUtil.ACCENT,
                    () -> PacketDistributor.sendToServer(new BuyLandPacket(key.dim(), key.x(), key.z())), null));
        } else if (ClientCityData.isSelf(c.owner())) {
            // 城归属子菜单
            List<MenuItem> sub = new ArrayList<>();
            for (var cv : ClientCityData.myCities())
                sub.add(new MenuItem(Component.literal(cv.name()), cv.color(),
                        () -> PacketDistributor.sendToServer(new AssignCityPacket(key.dim(), key.x(), key.z(), cv.id())), null));
            // "Unassign" is offered only alongside at least one city. With no cities, the row is
            // greyed and its empty action just closes the menu.
            if (!sub.isEmpty()) {
                sub.add(new MenuItem(Component.translatable("gui.citysim.unassign"), GuiUtil.TEXT_DIM,
                        () -> PacketDistributor.sendToServer(new AssignCityPacket(key.dim(), key.x(), key.z(), -1)), null));
                items.add(new MenuItem(Component.translatable("gui.citysim.assign_city"), GuiUtil.ACCENT, null, sub));
            } else {
                items.add(new MenuItem(Component.translatable("gui.citysim.assign_city"), GuiUtil.TEXT_DIM, () -> {}, null));
            }
            // 城内无建筑：添加建筑 / 添加道路；已有建筑：建筑信息
            if (c.cityId() >= 0) {
                if (bld == null) {
                    items.add(new MenuItem(Component.translatable("gui.citysim.add_building"), 0xFF_FBBF24,
                            () -> openBuildBar(c.cityId()), null));
                    items.add(new MenuItem(Component.translatable("gui.citysim.add_road"), 0xFF_7DD3FC,
                            () -> enterRoadMode(c.cityId(), key), null));
                } else {
                    items.add(new MenuItem(Component.translatable("gui.citysim.building_info", buildingGlyph(bld.type())), buildingColor(bld.type()),
                            () -> showBuildingInfo(key, bld), null));
                }
            }
        }
        // 非己方领地上的建筑：也可查看基础信息
        if (bld != null && (c == null || !ClientCityData.isSelf(c.owner()))) {
            items.add(new MenuItem(Component.translatable("gui.citysim.building_info", buildingGlyph(bld.type())), buildingColor(bld.type()),
                    () -> showBuildingInfo(key, bld), null));
        }
        items.add(new MenuItem(Component.translatable("gui.citysim.land_info"), GuiUtil.TEXT, () -> showLandInfo(key), null));

        // A new menu always starts at the top level, so a stale parent cannot bring back an old
        // menu.
        parentMenu = null;
        menu = items;
        menuW = calcMenuWidth(items);
        menuX = mx; menuY = my;
    }

    /**
     * exitMode clears buildBarCity along with everything else, so the new city must be stored
     * after that call.
     */
    private void openBuildBar(int cityId) {
        exitMode();
        buildBarCity = cityId;
    }

    // ============== 建筑/道路模式 ==============

    private void enterRoadMode(int cityId, ChunkKey key) {
        // The planner starts at the chunk's centre block. Chunk (2,-1) starts at (40,-8).
        exitMode();
        road.begin(cityId, key.dim(), key.x() * 16 + 8, key.z() * 16 + 8);
    }

    /**
     * Closes the menu first. The panel then opens at the menu's old anchor.
     */
    private void showLandInfo(ChunkKey key) {
        menu = null;
        ClientCityData.ClaimView c = ClientCityData.CLAIMS.get(key);
        ClientCityData.BuildingView bld = ClientCityData.buildingAt(key);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("gui.citysim.chunk", key.x(), key.z()));
        if (c == null) {
            lines.add(Component.translatable("gui.citysim.wilderness"));
            lines.add(Component.translatable("gui.citysim.price_per_chunk", CitySim.money(ClientCityData.chunkPrice)));
        } else {
            String owner = ClientCityData.nameOf(c.owner());
            lines.add(Component.translatable("gui.citysim.owner").append(": " + (owner != null ? owner : "?")));
            if (c.cityId() >= 0) {
                ClientCityData.CityView city = ClientCityData.CITIES.get(c.cityId());
                lines.add(Component.translatable("gui.citysim.city").append(": " + (city != null ? city.name() : "?")));
            } else lines.add(Component.translatable("gui.citysim.no_city"));
        }
        // Each line is built as a Component and turned to a string only when drawn, so the text
        // follows the active language.
        lines.add(Component.translatable("gui.citysim.road_nearby", ClientCityData.chunkNearRoad(key) ? "✓" : "✗"));
        if (bld != null) appendBuildingInfo(lines, bld);
        infoLines = lines;
        showInfo = true;
    }

    /** 建筑信息面板：区块坐标 + 类型/状态 */
    private void showBuildingInfo(ChunkKey key, ClientCityData.BuildingView bld) {
        menu = null;
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("gui.citysim.chunk", key.x(), key.z()));
        appendBuildingInfo(lines, bld);
        infoLines = lines;
        showInfo = true;
    }

    /**
     * The type line is always added. A status line follows only for residences and houses, the two
     * types with recruiting, building and living states.
     */
    private void appendBuildingInfo(List<Component> lines, ClientCityData.BuildingView bld) {
        String type = switch (bld.type()) {
            case Building.HOUSE -> Component.translatable("gui.citysim.b_house").getString();
            case Building.ENGINEERING -> Component.translatable("gui.citysim.b_engineering").getString();
            case Building.PARKING -> Component.translatable("gui.citysim.b_parking").getString();
            default -> Component.translatable("gui.citysim.b_residence").getString();
        };
        lines.add(Component.literal(type));
        if (bld.type() == Building.RESIDENCE || bld.type() == Building.HOUSE) {
            if (bld.state() == Building.ST_RECRUIT) lines.add(Component.translatable("gui.citysim.st_recruit"));
            else if (bld.state() == Building.ST_BUILD) {
                // Same integer percentage as the map label, for example 3 of 8 gives 37. A total
                // of 0 shows 0.
                int pct = bld.total() > 0 ? bld.progress() * 100 / Math.max(1, bld.total()) : 0;
                lines.add(Component.translatable("gui.citysim.st_build", pct));
            } else lines.add(Component.translatable("gui.citysim.st_living", bld.occupancy(), bld.capacity()));
        }
    }

    /**
     * mouseClicked repeats this clamping and row layout to find the clicked row, so both places
     * must change together.
     */
    private void drawMenu(GuiGraphics g, int mouseX, int mouseY) {
        int rowH = 17, h = menu.size() * rowH + 8, w = menuW;
        int x = Mth.clamp(menuX, 2, this.width - w - 2);
        int y = Mth.clamp(menuY, TOP_BAR + 2, this.height - h - BOTTOM_BAR - 4);
        GuiUtil.panel(g, x, y, w, h);
        int ry = y + 4;
        for (MenuItem it : menu) {
            boolean hover = mouseX >= x + 4 && mouseX <= x + w - 4 && mouseY >= ry && mouseY < ry + rowH;
            if (hover) g.fill(x + 4, ry, x + w - 4, ry + rowH, 0x44_22D3EE);
            String label = it.label().getString();
            while (!label.isEmpty() && GuiUtil.width(label) > w - 30) label = label.substring(0, label.length() - 1);
            g.drawString(font, label, x + 12, ry + 4, it.color());
            if (it.sub() != null) g.drawString(font, "▸", x + w - 14, ry + 4, GuiUtil.TEXT_DIM);
            ry += rowH;
        }
        // The back arrow is drawn just above the panel's top-left corner. mouseClicked accepts
        // clicks in the 12×14 area there.
        if (parentMenu != null) g.drawString(font, "◂", x + 2, y - 11, GuiUtil.ACCENT);
    }

    /**
     * The panel width is the longest line plus 20, and the height is 14 per line plus 12. It is
     * clamped like the menu.
     */
    private void drawInfo(GuiGraphics g) {
        int w = 0;
        for (Component l : infoLines) w = Math.max(w, GuiUtil.width(l.getString()));
        w += 20;
        int h = infoLines.size() * 14 + 12;
        int x = Mth.clamp(menuX, 2, this.width - w - 2);
        int y = Mth.clamp(menuY, TOP_BAR + 2, this.height - h - BOTTOM_BAR - 4);
        GuiUtil.panel(g, x, y, w, h);
        int ry = y + 8;
        for (Component l : infoLines) { g.drawString(font, l.getString(), x + 10, ry, GuiUtil.TEXT); ry += 14; }
    }

    /**
     * Shared by relayout, drawWelcome and drawBuildConfirm so that buttons and panels line up.
     * Height 240 gives 50, and small screens never go above 30.
     */
    private int welcomeY() { return Math.max(TOP_BAR + 8, height / 2 - 70); }

    /**
     * Closing the box tells the server the guide was seen, so later sessions can skip it.
     */
    private void dismissWelcome() {
        showWelcome = false;
        PacketDistributor.sendToServer(new GuideSeenPacket());
    }

    // ============== 欢迎弹窗 ==============

    private void drawWelcome(GuiGraphics g) {
        int dw = 236, dx = this.width / 2 - dw / 2, dy = welcomeY();
        GuiUtil.panel(g, dx, dy, dw, 96);
        g.fill(dx, dy, dx + dw, dy + 1, GuiUtil.ACCENT);
        g.drawCenteredString(font, Component.translatable("gui.citysim.welcome_title"), this.width / 2, dy + 8, GuiUtil.ACCENT);
        String[] ls = {Component.translatable("gui.citysim.welcome_l1").getString(), Component.translatable("gui.citysim.welcome_l2").getString(), Component.translatable("gui.citysim.welcome_l3").getString()};
        int ly = dy + 24;
        for (String s : ls) { g.drawCenteredString(font, s, this.width / 2, ly, GuiUtil.TEXT); ly += 14; }
    }

    // ============== 建造确认框 ==============

    private void drawBuildConfirm(GuiGraphics g) {
        // Only single-cell types reach here: residences and parking use batch selection and never
        // set pendingConfirm.
        int dw = 236, dx = this.width / 2 - dw / 2, dy = welcomeY();
        // The confirm box is taller than the welcome box (112 against 96) to fit the house
        // requirement lines.
        int dh = 112;
        GuiUtil.panel(g, dx, dy, dw, dh);
        g.fill(dx, dy, dx + dw, dy + 1, buildingColor(buildType));
        String title;
        if (buildType == Building.HOUSE) title = Component.translatable("gui.citysim.cf_house_title").getString();
        else if (buildType == Building.ENGINEERING) title = Component.translatable("gui.citysim.cf_dept_title").getString();
        else title = Component.translatable("gui.citysim.cf_parking_title").getString();
        g.drawCenteredString(font, title, this.width / 2, dy + 8, GuiUtil.ACCENT);
        int ly = dy + 24;
        g.drawString(font, Component.translatable("gui.citysim.chunk", pendingConfirm.x(), pendingConfirm.z()).getString(), dx + 14, ly, GuiUtil.TEXT_DIM); ly += 14;
        // The cost picks engineering, then parking, and otherwise the house cost.
        String costLine = Component.translatable("gui.citysim.cf_cost", CitySim.money(buildType == Building.ENGINEERING ? CitySim.COST_ENGINEERING : buildType == Building.PARKING ? CitySim.COST_PARKING : CitySim.COST_HOUSE)).getString();
        g.drawString(font, costLine, dx + 14, ly, 0xFF_7DD3FC); ly += 14;
        // House requirements show an engineering department in the city, and residents strictly
        // above CitySim.HOUSE_NEED_RESIDENTS. The resident count is 0 when the city is missing.
        if (buildType == Building.HOUSE) {
            ClientCityData.CityView city = ClientCityData.CITIES.get(buildCityId);
            boolean hasDept = ClientCityData.hasEngineering(buildCityId);
            int res = city != null ? city.residents() : 0;
            g.drawString(font, Component.translatable("gui.citysim.cf_need_dept").getString() + (hasDept ? " [✓]" : " [✗]"), dx + 14, ly, hasDept ? GuiUtil.GOOD : GuiUtil.BAD); ly += 14;
            g.drawString(font, Component.translatable("gui.citysim.cf_need_residents", res).getString() + (res > CitySim.HOUSE_NEED_RESIDENTS ? " [✓]" : " [✗]"), dx + 14, ly, res > CitySim.HOUSE_NEED_RESIDENTS ? GuiUtil.GOOD : GuiUtil.BAD); ly += 14;
            g.drawString(font, Component.translatable("gui.citysim.cf_recruit_hint").getString(), dx + 14, ly, GuiUtil.TEXT_DIM);
        }
        // The buttons are placed 26 pixels above the box's bottom edge, 20 pixels in from each
        // side.
        btnBuildOk.setX(dx + 20); btnBuildOk.setY(dy + dh - 26);
        btnBuildCancel.setX(dx + dw - 108); btnBuildCancel.setY(dy + dh - 26);
    }

    // ============== 跳转 & 模式操作 ==============

    private boolean inAnyMode() { return addCityId >= 0 || buildType >= 0 || road.active; }
    /**
     * The build bar is not counted here, so callers that must also avoid it test buildBarCity on
     * their own.
     */
    private boolean anyOverlay() { return menu != null || showInfo || showWelcome || pendingConfirm != null; }

    private void openSettings() { if (minecraft != null) minecraft.setScreen(new CitySettingsScreen()); }
    private void openCreate() { if (minecraft != null) minecraft.setScreen(new CreateCityScreen()); }
    /**
     * Hands this screen to the tutorial screen.
     */
    private void openTutorial() { if (minecraft != null) minecraft.setScreen(new TutorialScreen(this)); }

    /**
     * House and engineering go through the confirm box instead, so this does nothing in those
     * modes.
     */
    private void confirmMode() {
        if (addCityId >= 0) confirmAdd();
        else if (buildType == Building.RESIDENCE) confirmBuildResidence();
        else if (buildType == Building.PARKING) confirmBuildParking();
    }

    /**
     * Resets every mode, the build bar and any pending house preview in one step. Each mode entry
     * calls this first, so two modes are never active together.
     */
    private void exitMode() {
        selection.clear(); buildSel.clear(); pendingConfirm = null; buildBarCity = -1;
        road.reset(); BlueprintRenderer.clear(); addCityId = -1; buildType = -1; buildCityId = -1;
    }

    /**
     * Indexes 0–3 are passed on as building types, and 4 starts road planning. The bar is always
     * closed before either path.
     */
    private void onBuildBarPick(int idx) {
        if (buildBarCity < 0) return;
        int cityId = buildBarCity;
        if (idx == 4) {   // 道路：以城内首个区块为起点进入道路模式
            buildBarCity = -1;
            ChunkKey first = firstCityChunk(cityId);
            if (first != null) enterRoadMode(cityId, first);
            else exitMode();
            return;
        }
        buildBarCity = -1;
        enterBuild(idx, cityId);
    }

    /**
     * Picks the claim with the smallest x+z: (1,1) scores 2 and beats (0,3) at 3. Ties keep
     * whichever CLAIMS yields first.
     */
    private ChunkKey firstCityChunk(int cityId) {
        ChunkKey best = null;
        for (var e : ClientCityData.CLAIMS.entrySet()) {
            if (e.getValue().cityId() == cityId && e.getKey().dim().equals(currentDim())) {
                if (best == null || e.getKey().x() + e.getKey().z() < best.x() + best.z()) best = e.getKey();
            }
        }
        return best;
    }

    private void enterBuild(int type, int cityId) {
        exitMode();
        buildType = type; buildCityId = cityId;
        buildSel.clear();
        // The view is recentred on the player on entry, so placement starts where the player
        // stands.
        recenter();
    }

    /**
     * A chunk is valid only when it is in this dimension, owned by the player, claimed into
     * buildCityId, has no building and lies near a road. Selection, hover outline and the confirm
     * box all share this test.
     */
    private boolean validBuildChunk(ChunkKey k) {
        if (minecraft == null || !k.dim().equals(currentDim())) return false;
        ClientCityData.ClaimView c = ClientCityData.CLAIMS.get(k);
        if (c == null || !ClientCityData.isSelf(c.owner()) || c.cityId() != buildCityId) return false;
        if (ClientCityData.buildingAt(k) != null) return false;   // 已有建筑
        return ClientCityData.chunkNearRoad(k);
    }

    /**
     * Only chunks in the current dimension are sent, and an empty result sends nothing. This
     * clears just the land-mode fields, since no other mode can be active alongside it.
     */
    private void confirmAdd() {
        if (selection.isEmpty()) return;
        String dim = currentDim();
        long[] packed = selection.stream().filter(k -> k.dim().equals(dim)).mapToLong(ChunkKey::packed).toArray();
        if (packed.length > 0) PacketDistributor.sendToServer(new AddLandPacket(addCityId, dim, packed));
        selection.clear();
        addCityId = -1;
    }

    private void confirmBuildResidence() {
        if (buildSel.isEmpty()) return;
        String dim = currentDim();
        // Chunk sets are packed into longs with ChunkKey.packed, one packet for the whole batch,
        // after filtering to the current dimension.
        long[] packed = buildSel.stream().filter(k -> k.dim().equals(dim)).mapToLong(ChunkKey::packed).toArray();
        if (packed.length > 0) PacketDistributor.sendToServer(new CreateBuildingPacket(buildCityId, Building.RESIDENCE, dim, packed));
        exitMode();
    }

    private void confirmBuildParking() {
        if (buildSel.isEmpty()) return;
        String dim = currentDim();
        long[] packed = buildSel.stream().filter(k -> k.dim().equals(dim)).mapToLong(ChunkKey::packed).toArray();
        if (packed.length > 0) PacketDistributor.sendToServer(new CreateBuildingPacket(buildCityId, Building.PARKING, dim, packed));
        exitMode();
    }

    /**
     * One packet carries the single pending chunk. Cancelling afterwards clears both the box and
     * the house blueprint preview.
     */
    private void confirmBuildSingle() {
        if (pendingConfirm != null && buildType >= 0) {
            PacketDistributor.sendToServer(new CreateBuildingPacket(buildCityId, buildType, pendingConfirm.dim(), new long[]{pendingConfirm.packed()}));
        }
        cancelBuildSingle();
    }

    private void cancelBuildSingle() { pendingConfirm = null; BlueprintRenderer.clear(); }

    private void submitRoads() { road.submit(); }

    // ============== 输入 ==============

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // 浮弹层独占交互（欢迎框 > 建造确认框 > 菜单 > 说明面板 > 建筑选择条）
        if (showWelcome) { return super.mouseClicked(mx, my, button); }
        // While the welcome or confirm box is open, only widgets receive clicks and the map
        // beneath ignores them.
        if (pendingConfirm != null) { return super.mouseClicked(mx, my, button); }
        if (menu != null) {
            // Rebuilds drawMenu's clamped position so hits line up with what is on screen.
            int rowH = 17, h = menu.size() * rowH + 8;
            int x = Mth.clamp(menuX, 2, this.width - menuW - 2);
            int y = Mth.clamp(menuY, TOP_BAR + 2, this.height - h - BOTTOM_BAR - 4);
            if (mx >= x - 12 && mx <= x && my >= y - 14 && my <= y && parentMenu != null) { menu = parentMenu; parentMenu = null; menuW = calcMenuWidth(menu); return true; }
            if (mx >= x && mx <= x + menuW && my >= y && my <= y + h) {
                // Row index from the padded top. With y=100, a click at 130 gives (130-104)/17 =
                // 1, the second row.
                int idx = ((int) my - (y + 4)) / rowH;
                if (idx >= 0 && idx < menu.size()) {
                    MenuItem it = menu.get(idx);
                    if (it.sub() != null) { parentMenu = menu; menuW = calcMenuWidth(it.sub()); menu = it.sub(); }
                    else if (it.action() != null) { it.action().run(); if (menu != null) { menu = null; parentMenu = null; } }
                }
            } else { menu = null; parentMenu = null; }
            return true;
        }
        // Any click closes the info panel and is consumed.
        if (showInfo) { showInfo = false; return true; }
        if (buildBarCity >= 0) {
            // Indexes 0–4 pick an entry, the close hit and blank space in the bar are consumed,
            // and a click outside closes the bar and continues to the map.
            int hit = BuildBar.hitTest(width, height, mx, my);
            if (hit >= 0 && hit <= 4) { onBuildBarPick(hit); return true; }
            if (hit == BuildBar.HIT_CLOSE) { buildBarCity = -1; return true; }
            if (hit == BuildBar.HIT_BLANK) return true;   // 条内空白处点击吞掉
            buildBarCity = -1;   // 条外即关
        }
        // HUD 名片：模式/浮弹层期间不接管点击
        if (CityHudCard.onClick((int) mx, (int) my) && !inAnyMode() && !anyOverlay() && buildBarCity < 0) {
            CityHudCard.toggle();
            return true;
        }
        // Widgets get the click before the map, so buttons over the map never start a pan.
        if (super.mouseClicked(mx, my, button)) return true;

        double[] w = mouseWorld(mx, my);
        if (button == 0) {
            leftDown = true; leftDragged = false;
            leftStartX = (int) mx; leftStartY = (int) my;
            // 拖拽平移：锚定按下点地图坐标
            if (w != null) { panWorldX = w[0]; panWorldZ = w[1]; }
            panning = true;
            // 道路模式：左键按在已有道路上 → 移动该道路（不平移地图）
            if (road.active && road.grabbed(mx, my, cam)) {
                road.beginMove(mx, my);
                panning = false;
            }
            return true;
        } else if (button == 1) {
            rightDown = true; rightDragged = false;
            rightStartX = (int) mx; rightStartY = (int) my;
            // The box starts with both corners on the pressed chunk, so a right click with no drag
            // gives a one-chunk box that mouseReleased does not add.
            if (addCityId >= 0 && w != null) {
                ChunkKey k = chunkAt(mx, my);
                selAnchorX = k.x(); selAnchorZ = k.z(); selCurX = k.x(); selCurZ = k.z();
                rectSelecting = true;
            }
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (leftDown && button == 0) {
            int tdx = (int) mx - leftStartX, tdy = (int) my - leftStartY;
            // Drag and pan start together once the threshold is passed, and stay active for the
            // rest of the press.
            if (!leftDragged && tdx * tdx + tdy * tdy > DRAG_THRESHOLD) leftDragged = true;
            if (!leftDragged) return true;   // 未过阈值：不动任何东西（避免轻微抖动误拖）
            if (road.active && road.moving) {
                // A grabbed road follows the pointer instead of the map panning.
                road.dragMove(mx, my, cam, 1.0);
                return true;
            }
            if (panning) {
                double[] w = mouseWorld(mx, my);
                // Moves the centre by anchor minus the current ground point. If the anchor was 100
                // and the cursor now reads 90, cbx grows by 10, putting 100 back under the cursor.
                if (w != null) { cam.cbx += panWorldX - w[0]; cam.cbz += panWorldZ - w[1]; }
            }
            return true;
        }
        if (button == 1) {
            int tdx = (int) mx - rightStartX, tdy = (int) my - rightStartY;
            // Right drags use the same 5-pixel threshold as left drags.
            if (!rightDragged && tdx * tdx + tdy * tdy > DRAG_THRESHOLD) rightDragged = true;
            if (!rightDragged) return true;   // 未过阈值不处理
            // In road mode a right drag moves the planner's cursor to the ground block under the
            // pointer.
            if (road.active) {   // 反投影到地面更新道路光标
                double[] w = mouseWorld(mx, my);
                if (w != null) road.updateCursor(Mth.floor(w[0]), Mth.floor(w[1]));
                return true;
            }
            if (rectSelecting && addCityId >= 0) {
                ChunkKey k = chunkAt(mx, my);
                if (k != null) { selCurX = k.x(); selCurZ = k.z(); }
                return true;
            }
            // Rotating is allowed only outside land mode, building mode and the build bar. In
            // those states the drag is consumed and does nothing.
            if (addCityId < 0 && buildType < 0 && buildBarCity < 0) {
                cam.dragRotate(dx, dy);
                return true;
            }
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (button == 0 && leftDown) {
            leftDown = false; panning = false;
            // Called on every left release, so a road move always ends even if the press never
            // reached the drag threshold.
            road.endMove();
            // Only an undragged left press counts as a click on the map.
            if (!leftDragged && minecraft != null && minecraft.level != null) {
                double[] w = mouseWorld(mx, my);
                if (w != null) {
                    ChunkKey k = new ChunkKey(currentDim(), Mth.floor(w[0]) >> 4, Mth.floor(w[1]) >> 4);
                    if (addCityId >= 0) {
                        // Land mode toggles any chunk, claimed or not. Ownership only changes its
                        // colour in drawSelection.
                        if (selection.contains(k)) selection.remove(k); else selection.add(k);
                    } else if (buildType == Building.RESIDENCE || buildType == Building.PARKING) {
                        // Residence and parking modes toggle only chunks that pass validBuildChunk;
                        // invalid clicks are ignored.
                        if (validBuildChunk(k)) {
                            if (buildSel.contains(k)) buildSel.remove(k); else buildSel.add(k);
                        }
                    } else if (buildType >= 0) {
                        if (validBuildChunk(k)) {
                            // Single-cell types open the confirm box for a valid chunk. Houses
                            // also show a blueprint preview there until confirm or cancel clears
                            // it.
                            pendingConfirm = k;
                            if (buildType == Building.HOUSE) BlueprintRenderer.setPending(k.dim(), k.x(), k.z());
                        }
                    }
                }
            }
            return true;
        }
        if (button == 1 && rightDown) {
            rightDown = false;
            if (addCityId >= 0) {
                if (rectSelecting) {
                    rectSelecting = false;
                    // A committed box adds every chunk between the corners, inclusive. Anchor
                    // (2,5) with corner (0,6) adds x 0–2 by z 5–6, six chunks. The selection only
                    // grows; chunks are removed only by left-click toggling.
                    if (rightDragged) {
                        int x0 = Math.min(selAnchorX, selCurX), x1 = Math.max(selAnchorX, selCurX);
                        int z0 = Math.min(selAnchorZ, selCurZ), z1 = Math.max(selAnchorZ, selCurZ);
                        String dim = currentDim();
                        for (int cx = x0; cx <= x1; cx++)
                            for (int cz = z0; cz <= z1; cz++)
                                selection.add(new ChunkKey(dim, cx, cz));
                    }
                }
            } else if (road.active) {
                // A plain right click in road mode first moves the cursor to the click point, then
                // pins a node there.
                if (!rightDragged) {   // 右键单击：在光标处落下转角节点
                    double[] w = mouseWorld(mx, my);
                    if (w != null) road.updateCursor(Mth.floor(w[0]), Mth.floor(w[1]));
                    road.pinNode();
                }
            } else if (!rightDragged && buildType < 0 && buildBarCity < 0) {
                // The context menu opens only from a plain right click on the ground, outside
                // every mode and the build bar.
                ChunkKey k = chunkAt(mx, my);
                // The menu opens at the click point. drawMenu clamps it onto the screen.
                if (k != null) openMenu((int) mx, (int) my, k);
            }
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // The sidebar scrolls only when it is visible and under the cursor. It moves 20 pixels per
        // notch, by signum, whatever the scroll size.
        if (sidebarOpen && !inAnyMode() && !anyOverlay() && buildBarCity < 0
                && mx >= sidebarX() && mx <= sidebarX() + sidebarW()
                && my >= sidebarY() && my <= sidebarY() + sidebarH()) {
            sidebarScroll = Mth.clamp(sidebarScroll - (int) Math.signum(scrollY) * 20, 0, 400);
            return true;
        }
        // Otherwise the wheel zooms one step around the cursor, in either scroll direction.
        if (scrollY != 0) {
            zoomAt(mx, my, scrollY > 0 ? 1 : -1);
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape closes one layer at a time, in this order: menu, info, welcome, confirm box,
        // build bar, mode. Only when none is open does it close the screen.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (menu != null) { menu = null; parentMenu = null; return true; }
            if (showInfo) { showInfo = false; return true; }
            if (showWelcome) { dismissWelcome(); return true; }
            if (pendingConfirm != null) { cancelBuildSingle(); return true; }
            if (buildBarCity >= 0) { buildBarCity = -1; return true; }
            if (inAnyMode()) { exitMode(); return true; }
            onClose();
            return true;
        }
        // The key that opens the map also closes it.
        if (KeyBindings.OPEN_MAP.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void removed() {
        // Clears the house blueprint so no preview stays in the world after the screen closes.
        BlueprintRenderer.clear();
        super.removed();
    }

    // 地图界面不暂停游戏
    @Override
    public boolean isPauseScreen() { return false; }

    /** 背景由本界面自绘；基类 render 画在最后，它的模糊压暗背景会盖住此前画好的一切。 */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}
}
