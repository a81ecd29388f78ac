/*
 * Frames every packet with a fixed magic int and a protocol version, and decides which remote
 * channel versions the mod's channel accepts during the handshake. configure writes two volatile
 * settings that channelVersion and acceptsChannelVersion read on later calls. writeHeader and
 * readHeader are used as a pair, in the same order, on each packet. readHeader reports failure as
 * a rejected PacketHeader instead of throwing.
 */
package com.zalnetec.genesisvehicles.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkRegistry;

public final class GenesisNetworkProtocol {
    public static final int CURRENT_VERSION = 2;
    public static final int MIN_SUPPORTED_VERSION = 2;

    private static final int HEADER_MAGIC = 0x47564E50; // "GVNP"
    private static volatile boolean requireClientMod = true;
    private static volatile int requiredProtocolVersion = CURRENT_VERSION;

    private GenesisNetworkProtocol() {
    }

    public static void configure(boolean requireClientMod, int requiredProtocolVersion) {
        GenesisNetworkProtocol.requireClientMod = requireClientMod;
        // The value is clamped into [MIN_SUPPORTED_VERSION, CURRENT_VERSION]. With both at 2, an
        // input of 0 or 7 is stored as 2.
        GenesisNetworkProtocol.requiredProtocolVersion = Math.max(MIN_SUPPORTED_VERSION, Math.min(CURRENT_VERSION, requiredProtocolVersion));
    }

    public static String channelVersion() {
        return Integer.toString(requiredProtocolVersion);
    }

    public static boolean acceptsChannelVersion(String remoteVersion) {
        if (remoteVersion == null) {
            return false;
        }

        // A remote side that reports the absent marker or the vanilla-accepting marker is allowed
        // only when requireClientMod is false.
        if (NetworkRegistry.ABSENT.version().equals(remoteVersion)
                || NetworkRegistry.ACCEPTVANILLA.equals(remoteVersion)) {
            return !requireClientMod;
        }

        try {
            int remote = Integer.parseInt(remoteVersion);
            // A numeric remote version must equal the configured version exactly and also lie in
            // the supported range. Non-numeric strings fall through to the catch and are refused.
            return remote == requiredProtocolVersion && isSupported(remote);
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    public static boolean isSupported(int protocolVersion) {
        return protocolVersion >= MIN_SUPPORTED_VERSION && protocolVersion <= CURRENT_VERSION;
    }

    public static void writeHeader(FriendlyByteBuf buffer) {
        buffer.writeInt(HEADER_MAGIC);
        buffer.m_130130_(CURRENT_VERSION);
    }

    public static PacketHeader readHeader(FriendlyByteBuf buffer) {
        // At least four bytes for the magic int plus one byte for the version must be readable,
        // otherwise nothing is consumed and the result is rejected with version -1.
        if (buffer.readableBytes() < Integer.BYTES + Byte.BYTES) {
            return PacketHeader.rejected(-1, "missing_protocol_header");
        }

        try {
            int magic = buffer.readInt();
            if (magic != HEADER_MAGIC) {
                return PacketHeader.rejected(-1, "invalid_protocol_header");
            }

            // The version is read right after the magic, the same order writeHeader uses. An
            // out-of-range value is returned in the rejection so the caller can log it.
            int version = buffer.m_130242_();
            if (!isSupported(version)) {
                return PacketHeader.rejected(version, "unsupported_protocol_version");
            }

            return PacketHeader.accepted(version);
        } catch (RuntimeException ignored) {
            return PacketHeader.rejected(-1, "malformed_protocol_header");
        }
    }

    /**
     * Accepted headers carry an empty reason. Rejected ones use -1 as the version whenever no
     * version could be read.
     */
    public record PacketHeader(int protocolVersion, boolean accepted, String reason) {
        public static PacketHeader accepted(int protocolVersion) {
            return new PacketHeader(protocolVersion, true, "");
        }

        public static PacketHeader rejected(int protocolVersion, String reason) {
            return new PacketHeader(protocolVersion, false, reason);
        }
    }
}
