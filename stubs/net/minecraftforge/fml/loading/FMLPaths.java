// Stand-in for Forge's FMLPaths: the game directory and the config directory inside it.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Only CONFIGDIR exists here; Forge's enum also lists the game, mods and other paths.
 */
public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;
    private Path absolute;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void loadAbsolutePaths(Path gameDir) {
        for (FMLPaths path : values()) {
            path.absolute = gameDir.resolve(path.relative).toAbsolutePath().normalize();
            try {
                Files.createDirectories(path.absolute);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
    }

    public Path get() {
        return absolute;
    }
}
