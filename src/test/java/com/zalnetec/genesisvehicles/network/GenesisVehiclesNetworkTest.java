/*
 * Registers a test message on the mod's channel with registerVersionedMessage, then exercises the
 * channel's version handshake and framing. An encoded packet starts with a leading byte, then the
 * magic int, then the protocol version, then the message body. A well-formed frame reaches the
 * handler. Any header or decode problem goes to the reject factory, whose Ping keeps the reason.
 * That makes isProtocolAccepted false, and the handler never sees it.
 */
package com.zalnetec.genesisvehicles.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnetec.genesisvehicles.api.GenesisVehiclesAPI;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.host.HostLauncher;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenesisVehiclesNetworkTest {
    private static final int MAGIC = 0x47564E50; // "GVNP"

    @TempDir
    Path gameDir;
    private HostLauncher host;
    /**
     * The handler fills handled and the reject factory fills rejected. JUnit creates a new
     * instance for each test, so neither list needs clearing.
     */
    private final List<Ping> handled = new ArrayList<>();
    private final List<String> rejected = new ArrayList<>();

    /** Carries the reason the reject factory gave. */
    record Ping(int protocolVersion, String reason, int value) implements VersionedGenesisPacket {
        @Override
        public boolean isProtocolAccepted() {
            // An empty reason marks a Ping that decoded normally. Any reject reason makes the Ping
            // unacceptable, whatever the interface's own version check says.
            return reason.isEmpty() && VersionedGenesisPacket.super.isProtocolAccepted();
        }
    }

    @AfterEach
    void stopHost() {
        host.stop();
    }

    private SimpleChannel start(String yaml) throws Exception {
        Path configDir = Files.createDirectories(gameDir.resolve("config"));
        if (yaml != null) {
            Files.writeString(configDir.resolve("genesisvehicles.yaml"), yaml);
        }
        host = new HostLauncher(gameDir, Dist.DEDICATED_SERVER);
        host.loadMods();
        host.startServer();
        for (int attempt = 0; attempt < 500 && !GenesisVehiclesAPI.getDiagnostics().storage().initialized(); attempt++) {
            Thread.sleep(10);
        }
        // The encoder writes only the value, and the channel adds the header around it. The
        // decoder receives the version read from the header. The reject factory receives -1
        // whenever no version could be read, as the expected rejections show.
        GenesisVehiclesNetwork.registerVersionedMessage(Ping.class,
                (packet, buffer) -> buffer.writeInt(packet.value()),
                (version, buffer) -> new Ping(version, "", buffer.readInt()),
                (version, reason) -> {
                    rejected.add(version + " " + reason);
                    return new Ping(version, reason, 0);
                },
                (packet, context) -> handled.add(packet));
        return GenesisVehiclesNetwork.channel();
    }

    private static FriendlyByteBuf buffer() {
        // Every hand-built frame starts with the same 0 byte that an encoded Ping begins with.
        return new FriendlyByteBuf(Unpooled.buffer()).writeByte(0);
    }

    @Test
    void channelIsBuiltAtBootstrapAndAcceptsOnlyTheConfiguredVersion() throws Exception {
        SimpleChannel channel = start(null);
        assertEquals("genesisvehicles:main", channel.getName().toString());
        // Version "2" is the configured default. Older, newer, missing, absent and vanilla remote
        // versions are all refused while the client mod is required.
        assertTrue(channel.acceptsClientVersion("2") && channel.acceptsServerVersion("2"));
        for (String remote : Arrays.asList("1", "3", null, NetworkRegistry.ABSENT.version(), NetworkRegistry.ACCEPTVANILLA)) {
            assertFalse(channel.acceptsClientVersion(remote) || channel.acceptsServerVersion(remote), remote);
        }
    }

    @Test
    void clientWithoutTheModIsAcceptedWhenNotRequired() throws Exception {
        // With require_client_mod off, absent and vanilla clients are accepted. Setting
        // required_protocol_version to 7 does not change the channel's protocol, which stays "2".
        SimpleChannel channel = start("network:\n  require_client_mod: false\n  required_protocol_version: 7\n");
        assertTrue(channel.acceptsClientVersion(NetworkRegistry.ABSENT.version()));
        assertTrue(channel.acceptsClientVersion(NetworkRegistry.ACCEPTVANILLA));
        assertEquals("2", channel.getNetworkProtocolVersion());
        assertFalse(channel.acceptsClientVersion("7"));
    }

    @Test
    void versionedPacketIsFramedWithTheHeaderAndReachesItsHandler() throws Exception {
        SimpleChannel channel = start(null);
        FriendlyByteBuf framed = channel.encode(new Ping(2, "", 42));
        // The frame is read back field by field: leading byte, magic, protocol version, then the
        // encoder's int.
        assertEquals(0, framed.readByte());
        assertEquals(MAGIC, framed.readInt());
        assertEquals(GenesisNetworkProtocol.CURRENT_VERSION, framed.m_130242_());
        assertEquals(42, framed.readInt());

        // A second encode is delivered so the handler receives a fresh frame.
        channel.deliver(channel.encode(new Ping(2, "", 42)), new NetworkEvent.Context(null));
        assertEquals(List.of(new Ping(2, "", 42)), handled);
    }

    @Test
    void badHeadersAndFailingDecodersReachTheRejectPacketNeverTheHandler() throws Exception {
        SimpleChannel channel = start(null);
        // Each frame triggers one reject reason, in order. The first ends right after the leading
        // byte. The second has a wrong magic. The next two carry versions 3 and 1. One has a
        // single 0x80 byte as the version. The last has a valid header but no int for the decoder.
        List<FriendlyByteBuf> buffers = List.of(
                buffer(),
                buffer().writeInt(0x12345678).m_130130_(2),
                buffer().writeInt(MAGIC).m_130130_(3),
                buffer().writeInt(MAGIC).m_130130_(1),
                buffer().writeInt(MAGIC).writeByte(0x80),
                buffer().writeInt(MAGIC).m_130130_(2));
        for (FriendlyByteBuf received : buffers) {
            NetworkEvent.Context context = new NetworkEvent.Context(null);
            channel.deliver(received, context);
            // Every delivery is marked handled, including rejected ones.
            assertTrue(context.getPacketHandled());
        }
        assertEquals(List.of("-1 missing_protocol_header", "-1 invalid_protocol_header",
                "3 unsupported_protocol_version", "1 unsupported_protocol_version", "-1 malformed_protocol_header",
                "2 decode_error"), rejected);
        // No rejected frame ever reaches the handler.
        assertTrue(handled.isEmpty());
    }
}
