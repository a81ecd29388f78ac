// Stand-in for Forge's SimpleChannel: keeps the registered messages; the host encodes them and delivers received buffers to them.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Supplier<String> networkProtocolVersion;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, Message<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                         Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        // Forge builds channels through NetworkRegistry.newSimpleChannel with these four
        // arguments, not through a public constructor like this.
        this.name = name;
        this.networkProtocolVersion = networkProtocolVersion;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public <MSG> void registerMessage(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                      Function<FriendlyByteBuf, MSG> decoder,
                                      BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
        Message<MSG> message = new Message<>(index, type, encoder, decoder, handler);
        byIndex.put(index, message);
        byType.put(type, message);
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getNetworkProtocolVersion() {
        return networkProtocolVersion.get();
    }

    /** The client's check of the version a server reports. */
    public boolean acceptsServerVersion(String remoteVersion) {
        // Forge's SimpleChannel has no such public check; its handshake applies these predicates
        // itself.
        return clientAcceptedVersions.test(remoteVersion);
    }

    /** The server's check of the version a connecting client reports. */
    public boolean acceptsClientVersion(String remoteVersion) {
        return serverAcceptedVersions.test(remoteVersion);
    }

    /** Writes the message's index, then the message as its encoder writes it. */
    @SuppressWarnings("unchecked")
    public <MSG> FriendlyByteBuf encode(MSG message) {
        // Forge's channel has no public encode; it sends with send or sendToServer.
        Message<MSG> registered = (Message<MSG>) byType.get(message.getClass());
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.writeByte(registered.index());
        registered.encoder().accept(message, buffer);
        return buffer;
    }

    /** Decodes a received buffer with the message its index names and hands it to that message's handler. */
    public void deliver(FriendlyByteBuf buffer, NetworkEvent.Context context) {
        // Forge's channel has no public deliver either; its network layer dispatches received
        // packets.
        Message<?> registered = byIndex.get(buffer.readByte() & 0xFF);
        if (registered == null) {
            throw new IllegalArgumentException("Unknown message index on channel " + name);
        }
        registered.handle(buffer, context);
    }

    private record Message<MSG>(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                Function<FriendlyByteBuf, MSG> decoder,
                                BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
        private void handle(FriendlyByteBuf buffer, NetworkEvent.Context context) {
            handler.accept(decoder.apply(buffer), () -> context);
        }
    }
}
