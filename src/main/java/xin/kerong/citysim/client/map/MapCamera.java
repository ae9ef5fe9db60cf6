package xin.kerong.citysim.client.map;

/**
 * 地图伪 3D 摄像机与坐标投影——无 GUI 依赖的纯数学。
 *
 * <h2>相机模型</h2>
 * 相机围绕焦点 {@code (cbx, cbz)}：{@code pitch} 为俯仰角（度），90 = 正俯视；
 * {@code yaw} 为绕 Y 的偏航（弧度）。{@code pitch < 88} 视为 3D 模式。
 * <p>
 * 生命周期：{@link #setup} 在每帧渲染/命中前按 ppc/yaw/pitch 重建方向基；
 * 之后 {@link #project} / {@link #unproject} 使用这组派生量。
 */
public final class MapCamera {

    /** 视场角（度）。 */
    public static final float FOV = 60f;

    // ======== 可调状态 ========

    /** 相机围绕的世界坐标（块）。 */
    public double cbx, cbz;
    /** 每 16 块格的像素间距；3D 下相机距离由它推出。 */
    public int ppc = 16;
    /** yaw：偏航（弧度）；pitch：俯仰角（度），90 = 正俯视，<88 即 3D 模式。 */
    public float yaw = 0f, pitch = 90f;

    // ======== setup 推导出的派生量（project/unproject 用） ========

    int w, h;
    float aCoef, bCoef; // 透视投影的屏幕缩放系数
    float camX, camY, camZ, camDist;
    float rX, rY, rZ, uX, uY, uZ, fX, fY, fZ; // 相机右/上/前方向基（f：cam→focus）
    float aspect, tanHalf;

    public MapCamera() {}

    /** 俯仰低于 88° 时为 3D 视图。 */
    public boolean is3D() { return pitch < 88f; }

    // ======== 帧更新 ========

    /** 按当前 ppc/yaw/pitch 重建方向基——每帧渲染/命中前、改视角后必须调。 */
    public void setup(int width, int height) {
        this.w = width;
        this.h = height;
        tanHalf = (float) Math.tan(Math.toRadians(FOV / 2.0));
        // Height must be positive. A zero height makes aspect and camDist non-finite.
        aspect = (float) width / height;
        // 相机到 focus 的距离由 ppc 决定——放大越大相机越近
        camDist = height / (2f * tanHalf * Math.max(1, ppc));
        // yaw is already in radians; only pitch is converted from degrees.
        final float yr = yaw, pr = (float) Math.toRadians(pitch);
        final float syaw = (float) Math.sin(yr), cyaw = (float) Math.cos(yr);
        // 相机方向由 yaw(Y)·pitch(X) 推出：pitch 0=平视(水平)、90=正俯视
        // Height grows with sin(pitch) and the horizontal offset with cos(pitch), so pitch 90 puts
        // the camera straight above the focus.
        final float horiz = camDist * (float) Math.cos(pr);
        camX = syaw * horiz;
        camY = camDist * (float) Math.sin(pr);
        camZ = cyaw * horiz;
        // f is the negated, normalized camera offset, i.e. the unit vector from the camera toward
        // the focus.
        fX = -syaw * (float) Math.cos(pr);
        fY = -(float) Math.sin(pr);
        fZ = -cyaw * (float) Math.cos(pr);
        // The right axis is kept horizontal (rY = 0), so the view never rolls. Up is r × f,
        // perpendicular to both.
        rX = cyaw;
        rY = 0f;
        rZ = -syaw;
        uX = rY * fZ - rZ * fY;
        uY = rZ * fX - rX * fZ;
        uZ = rX * fY - rY * fX;
        // Since aspect = width/height, aCoef equals bCoef. Height 600 gives about 520.
        aCoef = width / (2f * aspect * tanHalf);
        bCoef = height / (2f * tanHalf);
    }

    // ======== 投影 ========

    /**
     * 把世界块坐标 {@code (wx,wz)}（地面 y=0 平面）透视投到屏幕像素，或 null（在相机后或过近）。
     *
     * @return {@code [scrX, scrY, scale]}，scale = 该深度处每块的屏幕像素数
     */
    public float[] project(double wx, double wz) {
        final float rx = (float) (wx - cbx), rz = (float) (wz - cbz);
        final float wxf = rx - camX, wyf = -camY, wzf = rz - camZ;
        final float depth = fX * wxf + fY * wyf + fZ * wzf;
        // 相机后（或过近）的点投影会翻转，直接丢弃
        if (depth < 0.05f) return null;
        final float vrx = rX * wxf + rY * wyf + rZ * wzf;
        final float vry = uX * wxf + uY * wyf + uZ * wzf;
        final float scrX = aCoef * vrx / depth + w / 2f;
        // Screen Y grows downward, so the view-space up component is negated.
        final float scrY = -bCoef * vry / depth + h / 2f;
        return new float[]{scrX, scrY, aCoef / depth};
    }

    // ======== 反投影 ========

    /**
     * 把屏幕像素 {@code (scrX,scrY)} 反投影回世界块坐标 {@code [wx,wz]}，或 null（视线近乎平行地面
     * 永不落地 / 交点在相机后或过远）。需与 {@link #project} 使用同一次 {@link #setup} 的结果。
     */
    public double[] unproject(double scrX, double scrY) {
        final float sx = (float) ((scrX - w / 2.0) / (w / 2.0)) * aspect * tanHalf;
        final float sy = (float) ((h / 2.0 - scrY) / (h / 2.0)) * tanHalf;
        // 射线方向 = R·sx + U·sy + f（f 已由相机指向地面）
        final float dwx = rX * sx + uX * sy + fX;
        final float dwy = rY * sx + uY * sy + fY;
        final float dwz = rZ * sx + uZ * sy + fZ;
        // 视线近乎水平则永不落地
        if (Math.abs(dwy) < 1e-4f) return null;
        // t solves camY + t·dwy = 0, where the ray meets the ground plane y = 0.
        final float t = -camY / dwy;
        // 交点在相机后或超过 4096 块视为无效
        if (t <= 0f || t > 4096f) return null;
        return new double[]{cbx + camX + t * dwx, cbz + camZ + t * dwz};
    }

    // ======== 屏幕几何 ========

    /** 世界 x → 2D 模式屏幕像素 x（cbx 位于屏幕中心）。 */
    public int screenX2D(double worldX) {
        // ppc is pixels per 16 blocks. With ppc 32, a point 8 blocks east of cbx lands 16 px right
        // of center.
        return (int) Math.round(w / 2.0 + (worldX - cbx) * ppc / 16.0);
    }

    /** 世界 z → 2D 模式屏幕像素 y（cbz 位于屏幕中心）。 */
    public int screenY2D(double worldZ) {
        return (int) Math.round(h / 2.0 + (worldZ - cbz) * ppc / 16.0);
    }

    /**
     * 世界二维方向 {@code (dx,dz)} 投到摄像机右轴/上轴的屏幕单位方向；长度过小则返回原值。
     */
    public double[] worldDirToScreen(double dx, double dz) {
        // sy is negated because screen Y points down.
        final double sx = rX * dx + rZ * dz, sy = -(uX * dx + uZ * dz);
        final double len = Math.hypot(sx, sy);
        // The fallback returns the input as given, not normalized.
        return len > 1e-4 ? new double[]{sx / len, sy / len} : new double[]{dx, dz};
    }

    // ======== 视角变更 ========

    /**
     * 拖拽旋转：屏幕 dx 转 yaw，dy 改俯仰；俯仰钳在 25°~90°。
     */
    public void dragRotate(double dx, double dy) {
        yaw += dx * 0.008f;
        // Dragging down lowers the pitch. A 40 px drag changes it by 10°.
        pitch = (float) Math.min(90.0, Math.max(25.0, pitch - dy * 0.25f));
    }

    /** 复位视图为正俯视。 */
    public void resetView() {
        pitch = 90f;
        yaw = 0f;
    }
}
