/*
 * Records one bought chunk: a fixed buyer and a changeable city id.
 */
package xin.kerong.citysim.data;

import java.util.UUID;

/**
 * 一个地块 claim = 购买者 + 可选的归属城市（cityId = -1 表示仅屯地、未入城）。
 */
public class Claim {
    public final UUID owner;
    public int cityId;

    public Claim(UUID owner, int cityId) {
        this.owner = owner;
        this.cityId = cityId;
    }

    /**
     * Any negative id counts as no city.
     */
    public boolean hasCity() { return cityId >= 0; }
}
