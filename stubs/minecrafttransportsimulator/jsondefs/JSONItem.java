// Stand-in for MTS's item definition: what kind of tool or item it is.
package minecrafttransportsimulator.jsondefs;

public class JSONItem {
    public JSONItemGeneric item = new JSONItemGeneric();

    public static class JSONItemGeneric {
        public ItemComponentType type;
    }

    public enum ItemComponentType {
        KEY,
        WRENCH,
        SCREWDRIVER,
        PAINT_GUN,
        FUEL_HOSE,
        REPAIR_PACK
    }
}
