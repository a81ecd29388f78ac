/*
 * Normalizes licence plate strings, checks them against the configured length limit and pattern,
 * and turns a vehicle's stored plate into display text when visual plates are enabled. Display
 * text is memoized in a concurrent map keyed by the normalized plate, and invalidate drops one
 * entry. apply passes that text to an entity as a white styled component. Because validation and
 * display both go through normalize, plates that differ only in case or spaces share one cache
 * entry.
 */
package com.zalnetec.genesisvehicles.service;

import com.zalnetec.genesisvehicles.api.VehicleRecord;
import com.zalnetec.genesisvehicles.config.GenesisVehiclesConfig;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public final class PlateService {
    private final GenesisVehiclesConfig config;
    private final Map<String, String> renderTextCache = new ConcurrentHashMap<>();

    public PlateService(GenesisVehiclesConfig config) {
        this.config = config;
    }

    /**
     * Null becomes the empty string; otherwise outer whitespace is trimmed, inner spaces are
     * removed and letters are upper-cased with the root locale, so " ab 12 c" becomes "AB12C".
     */
    public String normalize(String plate) {
        return plate == null ? "" : plate.trim().replace(" ", "").toUpperCase(Locale.ROOT);
    }

    /**
     * String.matches anchors both ends, so the configured pattern must match the whole normalized
     * plate.
     */
    public boolean isValid(String plate) {
        String normalized = normalize(plate);
        return !normalized.isBlank()
                && normalized.length() <= config.plates.maxLength
                && normalized.matches(config.plates.pattern);
    }

    public Optional<String> getVisualPlateText(VehicleRecord vehicle) {
        if (!config.plates.visualEnabled || vehicle.plate == null || vehicle.plate.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(renderTextCache.computeIfAbsent(normalize(vehicle.plate), key -> key));
    }

    public void invalidate(String plate) {
        renderTextCache.remove(normalize(plate));
    }

    public void apply(Object candidate, VehicleRecord vehicle) {
        if (!(candidate instanceof Entity entity)
                || !config.plates.visualEnabled
                || !config.plates.nameTagRenderer) {
            return;
        }
        getVisualPlateText(vehicle).ifPresent(text -> {
            Component name = Component.m_237113_(text)
                    .m_130938_(style -> style
                            .m_131140_(ChatFormatting.WHITE)
                            .m_131138_("genesisvehicles_plate"));
            entity.m_6593_(name);
            entity.m_20340_(true);
        });
    }
}
