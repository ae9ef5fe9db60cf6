/*
 * Holds the mod entry point, shared constants for prices, building costs and recruit timing, and
 * the money formatting used for display. fmt picks plain grouped digits, 万 or 亿 by magnitude, and
 * trim drops trailing zeros from the scaled value.
 */
package xin.kerong.citysim;

import com.mojang.logging.LogUtils;

import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod(CitySim.MODID)
public class CitySim {
    public static final String MODID = "citysim";
    public static final Logger LOGGER = LogUtils.getLogger();

    // ===== 数值 =====
    public static final long INITIAL_BALANCE = 10_000L;
    public static final long DEFAULT_CHUNK_PRICE = 1_500L;

    public static final long COST_RESIDENCE = 100L;
    public static final long COST_ENGINEERING = 600L;
    public static final long COST_PARKING = 200L;
    public static final long COST_HOUSE = 0L; // 不收费

    public static final long RECRUIT_TICKS = 12_000L; // 10 分钟招募期
    public static final int HOUSE_NEED_RESIDENTS = 4;

    public CitySim() {
        LOGGER.info("[CitySim] 城市模拟 正在加载...");
    }

    /** 金额格式化（带货币单位，用于任何显示） */
    public static String money(long v) {
        return fmt(v) + "元";
    }

    public static String fmt(long v) {
        long a = Math.abs(v);
        // Thresholds use the absolute value so negatives scale like positives. For example, 12345
        // becomes 1.2345, printed as "1.23万", and 150000000 gives "1.5亿".
        if (a < 10_000L) return String.format("%,d", v);
        if (a < 100_000_000L) return trim(v / 10_000.0) + "万";
        return trim(v / 100_000_000.0) + "亿";
    }

    private static String trim(double d) {
        String s = String.format(d >= 100 ? "%.1f" : "%.2f", d);
        // Zeros are stripped only when a decimal point is present, so 250.0 becomes "250" while a
        // string without a point keeps its zeros.
        if (s.contains(".")) s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        return s.isEmpty() ? "0" : s;
    }
}
