// Stand-in for MTS's sub-definition: the variant suffix of an item's name.
package minecrafttransportsimulator.jsondefs;

public class JSONSubDefinition {
    public String subName;
}
