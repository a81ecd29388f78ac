// Stand-in for MTS's base of items that are vehicle parts.
package minecrafttransportsimulator.items.components;

public abstract class AItemPart extends AItemBase {
}
