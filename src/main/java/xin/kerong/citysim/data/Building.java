/*
 * Holds one city building, with its type and its build state stored as int codes. The type decides
 * whether it counts as a residence (RESIDENCE or HOUSE) and sets its chance of attracting
 * villagers: 0.65 for a house and 0.25 for every other type. A new building starts in ST_DONE with
 * zero progress, and floorY is -1.
 */
package xin.kerong.citysim.data;

/** 城市建筑：简陋居住所 / 房子 / 小型工程部 / 停车场。 */
public class Building {
    public static final int RESIDENCE = 0;   // 简陋居住所
    public static final int HOUSE = 1;       // 房子
    public static final int ENGINEERING = 2; // 小型工程部
    public static final int PARKING = 3;     // 停车场
    public static final int ST_RECRUIT = 0;
    public static final int ST_BUILD = 1;
    public static final int ST_DONE = 2;

    /**
     * Both residence types have the same capacity limit of 8.
     */
    public static final int RES_CAP = 8;
    public static final int HOUSE_CAP = 8;

    public final int id;
    public final int cityId;
    public final int type;
    public final ChunkKey chunk;
    public int capacity;
    public int occupancy;
    public int state = ST_DONE;
    public int progress = 0;
    public int totalBlocks = 0;
    public int floorY = -1;
    public long recruitEnd = 0;
    /** 下一次吸引村民的时间点。 */
    public long nextAttract = 0;
    /**
     * This counter starts at 0.
     */
    public int bedRefresh = 0;

    public Building(int id, int cityId, int type, ChunkKey chunk) {
        this.id = id;
        this.cityId = cityId;
        this.type = type;
        this.chunk = chunk;
    }

    public boolean isResidence() {
        return type == RESIDENCE || type == HOUSE;
    }

    /** 吸引村民的概率：房子更高。 */
    public double attractChance() {
        // An ENGINEERING or PARKING building also returns 0.25; callers decide whether
        // non-residences use this value.
        return type == HOUSE ? 0.65 : 0.25;
    }

    /** 吸引村民的间隔。 */
    public static long ATTRACT_INTERVAL = 1800L;

    public String typeName() {
        return switch (type) {
            case HOUSE -> "房子";
            case ENGINEERING -> "小型工程部";
            case PARKING -> "停车场";
            // Any type code outside 1 to 3 falls back to the residence name.
            default -> "简陋居住所";
        };
    }
}
