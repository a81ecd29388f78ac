/*
 * Checks the client-side rule that hides plate name tags, using a client-dist host. render posts a
 * RenderNameTagEvent for a fresh client entity. The mod answers DENY to hide the tag and DEFAULT
 * to leave it. Distance is measured from the LocalPlayer that localPlayerAt installs, and stopHost
 * clears that player so it cannot carry into the next test.
 */
package com.zalnetec.genesisvehicles.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.zalnetec.genesisvehicles.LogCapture;
import com.zalnetec.genesisvehicles.api.GenesisVehiclesAPI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.host.HostLauncher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlateClientEventsTest {
    /**
     * A single client-side level backs every entity and player these tests create.
     */
    private static final Level CLIENT_LEVEL = new Level(Level.OVERWORLD, true);
    /**
     * The style built from "genesisvehicles_plate" is what marks this name as a plate. An unstyled
     * name such as "Steve" always gets DEFAULT.
     */
    private static final Component PLATE = Component.m_237113_("AB12")
            .m_130938_(style -> style.m_131138_("genesisvehicles_plate"));

    @TempDir
    Path gameDir;
    private HostLauncher host;

    @AfterEach
    void stopHost() {
        // Clears the player that localPlayerAt installed before stopping the host.
        Minecraft.m_91087_().f_91074_ = null;
        host.stop();
    }

    private String start(String yaml) throws Throwable {
        Path configDir = Files.createDirectories(gameDir.resolve("config"));
        // A null yaml writes no file, so the host loads the built-in defaults.
        if (yaml != null) {
            Files.writeString(configDir.resolve("genesisvehicles.yaml"), yaml);
        }
        host = new HostLauncher(gameDir, Dist.CLIENT);
        // Only mod loading is captured, because that is where the client setup message is logged.
        String log = LogCapture.capture(host::loadMods);
        host.startServer();
        for (int attempt = 0; attempt < 500 && !GenesisVehiclesAPI.getDiagnostics().storage().initialized(); attempt++) {
            Thread.sleep(10);
        }
        return log;
    }

    private static void localPlayerAt(double z) {
        LocalPlayer player = new LocalPlayer(CLIENT_LEVEL, new GameProfile(UUID.randomUUID(), "me"));
        player.setPos(0, 0, z);
        Minecraft.m_91087_().f_91074_ = player;
    }

    private static Event.Result render(Component name) {
        RenderNameTagEvent event = new RenderNameTagEvent(new Entity(CLIENT_LEVEL, UUID.randomUUID(), 2.5F, 1.8F), name);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult();
    }

    @Test
    void clientSetupIsLoggedAndThePlateTagIsHiddenBeyondTheRenderDistance() throws Throwable {
        assertTrue(start(null).contains("Genesis Vehicles physical-client features initialized."));
        // With no local player installed, the tag is left alone.
        assertEquals(Event.Result.DEFAULT, render(PLATE));
        // The default cutoff lies between these two positions: the tag is kept at z=20 and hidden
        // at z=30.
        localPlayerAt(20);
        assertEquals(Event.Result.DEFAULT, render(PLATE));
        localPlayerAt(30);
        assertEquals(Event.Result.DENY, render(PLATE));
        assertEquals(Event.Result.DEFAULT, render(Component.m_237113_("Steve")));
    }

    @Test
    void plateSettingsHideTheTagAlwaysWhenOffAndNeverKeepItBelowFourBlocks() throws Throwable {
        // With visual_enabled off, the tag is hidden even one block away.
        start("plates:\n  visual_enabled: false\n");
        localPlayerAt(1);
        assertEquals(Event.Result.DENY, render(PLATE));
        host.stop();
        // Turning off name_tag_renderer also hides the tag at any distance.
        start("plates:\n  name_tag_renderer: false\n");
        assertEquals(Event.Result.DENY, render(PLATE));
        host.stop();
        // A render_distance of 1 is raised to a 4-block floor: the tag is kept at 3.9 and hidden
        // at 4.1.
        start("plates:\n  render_distance: 1\n");
        localPlayerAt(3.9);
        assertEquals(Event.Result.DEFAULT, render(PLATE));
        localPlayerAt(4.1);
        assertEquals(Event.Result.DENY, render(PLATE));
    }
}
