// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/** A world's game clock: day starts at sunrise (06:00) and daytime lasts twelve hours. */
public class WorldTimeResource {
    public static final int SECONDS_PER_DAY = 86400;
    public static final int SUNRISE_SECONDS = 6 * 3600;
    public static final int DAYTIME_SECONDS = 12 * 3600;
    /** Game seconds per real second. */
    public static final int TIME_SCALE = 60;
    private static final ResourceType<EntityStore, WorldTimeResource> TYPE = new ResourceType<>(store -> new WorldTimeResource());
    private Instant gameTime = LocalDateTime.of(1970, 1, 2, 8, 0).toInstant(ZoneOffset.UTC);

    public static ResourceType<EntityStore, WorldTimeResource> getResourceType() { return TYPE; }

    public Instant getGameTime() { return gameTime; }
    public LocalDateTime getGameDateTime() { return LocalDateTime.ofInstant(gameTime, ZoneOffset.UTC); }

    public void advance(float realSeconds) { gameTime = gameTime.plusMillis((long) (realSeconds * TIME_SCALE * 1000)); }

    /** Moves the clock forward to the next given hour of day. */
    public void setHour(double hour) {
        LocalDateTime now = getGameDateTime();
        LocalDateTime target = now.toLocalDate().atStartOfDay().plusSeconds((long) (hour * 3600));
        if (!target.isAfter(now)) target = target.plusDays(1);
        gameTime = target.toInstant(ZoneOffset.UTC);
    }
}
