/*
 * Holds the single Forge SimpleChannel and registers message types on it. Each codec is wrapped so
 * that the protocol header is written before the payload and checked before decoding. register
 * must run before channel() or registerVersionedMessage, otherwise channel() throws
 * IllegalStateException. Packet ids come from one shared counter in registration order, so both
 * sides must register the same types in the same order. A header or payload that fails becomes a
 * reject instance built by the caller's factory. In the handler, a packet whose protocol is not
 * accepted is marked handled and logged rather than passed on.
 */
package com.zalnetec.genesisvehicles.network;

import com.zalnetec.genesisvehicles.GenesisVehiclesMod;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class GenesisVehiclesNetwork {
    private static SimpleChannel channel;
    private static int nextPacketId;

    private GenesisVehiclesNetwork() {
    }

    public static void register() {
        channel = NetworkRegistry.ChannelBuilder
                .named(ResourceLocation.fromNamespaceAndPath("genesisvehicles", "main"))
                .networkProtocolVersion(GenesisNetworkProtocol::channelVersion)
                .clientAcceptedVersions(GenesisNetworkProtocol::acceptsChannelVersion)
                .serverAcceptedVersions(GenesisNetworkProtocol::acceptsChannelVersion)
                .simpleChannel();
        // Ids restart at 0 for the new channel. Calling register again replaces the channel and
        // restarts numbering.
        nextPacketId = 0;
    }

    public static SimpleChannel channel() {
        if (channel == null) {
            throw new IllegalStateException("Genesis Vehicles network channel is not registered");
        }
        return channel;
    }

    public static <T extends VersionedGenesisPacket> void registerVersionedMessage(
            Class<T> packetType,
            VersionedPacketEncoder<T> encoder,
            VersionedPacketDecoder<T> decoder,
            ProtocolRejectFactory<T> rejectFactory,
            BiConsumer<T, Supplier<NetworkEvent.Context>> handler
    ) {
        // nextPacketId++ hands out ids in call order: the first registered type gets 0, the second
        // gets 1.
        channel().registerMessage(
                nextPacketId++,
                packetType,
                (packet, buffer) -> {
                    // The header goes first so that decode can read and strip it before the
                    // payload decoder runs.
                    GenesisNetworkProtocol.writeHeader(buffer);
                    encoder.encode(packet, buffer);
                },
                buffer -> decode(packetType, decoder, rejectFactory, buffer),
                (packet, contextSupplier) -> {
                    NetworkEvent.Context context = contextSupplier.get();
                    // The check relies on the packet's own isProtocolAccepted. A refused packet is
                    // marked handled so the network layer treats it as consumed, and the handler
                    // never sees it.
                    if (!packet.isProtocolAccepted()) {
                        context.setPacketHandled(true);
                        GenesisVehiclesMod.LOGGER.debug(
                                "Rejected Genesis Vehicles packet {} with protocol {}: {}",
                                packetType.getSimpleName(),
                                packet.protocolVersion(),
                                packet.protocolRejectReason()
                        );
                        return;
                    }
                    handler.accept(packet, contextSupplier);
                }
        );
    }

    private static <T extends VersionedGenesisPacket> T decode(
            Class<T> packetType,
            VersionedPacketDecoder<T> decoder,
            ProtocolRejectFactory<T> rejectFactory,
            FriendlyByteBuf buffer
    ) {
        // Reading the header consumes the magic and the version, so the decoder starts at the
        // payload.
        GenesisNetworkProtocol.PacketHeader header = GenesisNetworkProtocol.readHeader(buffer);
        if (!header.accepted()) {
            // A missing, foreign or out-of-range header never reaches the payload decoder. The
            // factory receives the header's version, which may be -1, and its reason.
            return rejectFactory.create(header.protocolVersion(), header.reason());
        }

        try {
            // The accepted header version is passed to the decoder so it can branch on the
            // sender's layout.
            return decoder.decode(header.protocolVersion(), buffer);
        } catch (RuntimeException ex) {
            GenesisVehiclesMod.LOGGER.debug("Could not decode Genesis Vehicles packet {}", packetType.getSimpleName(), ex);
            // Decoder exceptions are logged at debug level with their stack trace. They turn into
            // a reject packet that carries the accepted version and the reason decode_error.
            return rejectFactory.create(header.protocolVersion(), "decode_error");
        }
    }

    @FunctionalInterface
    public interface VersionedPacketEncoder<T extends VersionedGenesisPacket> {
        void encode(T packet, FriendlyByteBuf buffer);
    }

    @FunctionalInterface
    public interface VersionedPacketDecoder<T extends VersionedGenesisPacket> {
        T decode(int protocolVersion, FriendlyByteBuf buffer);
    }

    /**
     * Builds a placeholder packet that stands for a refused message. It carries the given version,
     * possibly -1, and the reason string.
     */
    @FunctionalInterface
    public interface ProtocolRejectFactory<T extends VersionedGenesisPacket> {
        T create(int protocolVersion, String reason);
    }
}
