/*
 * Records which server player sent each wrapped MTS packet: the inner packet is read reflectively
 * and mapped to its sender, so later server code can fetch that sender once through consumeSender.
 * The map is synchronized and holds its keys weakly, so packets that are never consumed can be
 * reclaimed. The reflective field is cached across calls.
 */
package com.zalnetec.genesisvehicles.mts;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Recuerda que jugador envio cada paquete MTS envuelto, para consultarlo despues en el servidor.
 */
public final class MtsPacketContext {
    private static final Map<Object, ServerPlayer> SENDERS = Collections.synchronizedMap(new WeakHashMap<>());
    private static volatile Field packetField;

    private MtsPacketContext() {
    }

    public static void bindWrapperPacket(Object wrapperPacket, ServerPlayer sender) {
        if (wrapperPacket == null || sender == null) {
            return;
        }
        Object packet = unwrapPacket(wrapperPacket);
        if (packet != null) {
            SENDERS.put(packet, sender);
        }
    }

    /**
     * Removes the entry, so a second call for the same packet returns empty.
     */
    public static Optional<ServerPlayer> consumeSender(Object packet) {
        return Optional.ofNullable(packet == null ? null : SENDERS.remove(packet));
    }

    private static Object unwrapPacket(Object wrapperPacket) {
        try {
            Field field = packetField;
            // The cached field is reused only when the wrapper is an instance of its declaring
            // class; otherwise it is looked up on the wrapper's own class and replaces the cache.
            // A missing field gives null, so nothing is bound.
            if (field == null || !field.getDeclaringClass().isAssignableFrom(wrapperPacket.getClass())) {
                field = wrapperPacket.getClass().getDeclaredField("packet");
                field.setAccessible(true);
                packetField = field;
            }
            return field.get(wrapperPacket);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}
