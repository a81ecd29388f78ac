// Stand-in for Minecraft 1.20.1's Entity: a thing in a level with a position, rotation, box, name and removal reason.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final UUID uuid;
    private final Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private float bbWidth;
    private float bbHeight;
    private boolean shiftKeyDown;
    private RemovalReason removalReason;
    private Component customName;
    private boolean customNameVisible;

    public Entity(Level level, UUID uuid, float bbWidth, float bbHeight) {
        this.level = level;
        this.uuid = uuid;
        this.bbWidth = bbWidth;
        this.bbHeight = bbHeight;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public RemovalReason m_146911_() {
        return removalReason;
    }

    public Level m_9236_() {
        return level;
    }

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public double m_20275_(double otherX, double otherY, double otherZ) {
        double dx = x - otherX;
        double dy = y - otherY;
        double dz = z - otherZ;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    /**
     * Ignores partialTicks and always uses 0.85 of the box height, while Minecraft interpolates
     * between tick positions and gives standing players an eye height of 1.62.
     */
    public Vec3 m_20299_(float partialTicks) {
        return new Vec3(x, y + bbHeight * 0.85D, z);
    }

    public Vec3 m_20154_() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public AABB m_20191_() {
        double half = bbWidth / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + bbHeight, z + half);
    }

    public float m_20205_() {
        return bbWidth;
    }

    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public void m_6593_(Component name) {
        this.customName = name;
    }

    public Component getCustomName() {
        return customName;
    }

    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public boolean m_20310_(int permissionLevel) {
        return false;
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            level.removeEntity(this);
        }
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_TO_CHUNK,
        UNLOADED_WITH_PLAYER,
        CHANGED_DIMENSION
    }
}
