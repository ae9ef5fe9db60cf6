/*
 * Holds the mutable data of one city. Only id and owner are final, so the name, description,
 * color, resident count and world-border flag can all change after the city is created.
 */
package xin.kerong.citysim.data;

import java.util.UUID;

/** 城市数据。 */
public class City {
    public final int id;
    public String name;
    public String desc;
    public int color;
    public final UUID owner;
    public int residents;
    public boolean worldBorder;

    public City(int id, String name, String desc, int color, UUID owner, int residents, boolean worldBorder) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.color = color;
        this.owner = owner;
        this.residents = residents;
        this.worldBorder = worldBorder;
    }
}
