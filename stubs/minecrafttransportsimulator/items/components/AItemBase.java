// Stand-in for MTS's base of its own items (wrapped in Forge items).
package minecrafttransportsimulator.items.components;

public abstract class AItemBase {
}
