/*
 * Lets a packet report its protocol version. By default, acceptance means that version lies in
 * GenesisNetworkProtocol's supported range.
 */
package com.zalnetec.genesisvehicles.network;

public interface VersionedGenesisPacket {
    int protocolVersion();

    default boolean isProtocolAccepted() {
        return GenesisNetworkProtocol.isSupported(protocolVersion());
    }

    default String protocolRejectReason() {
        return isProtocolAccepted() ? "" : "unsupported_protocol_version";
    }
}
