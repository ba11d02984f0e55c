package com.sysaro.mod.stand;

import java.util.Optional;

/**
 * The Stands a player can own. The switch in StandManager.summonOwnedStand has no default, so a new
 * constant needs a case there.
 */
public enum StandType {
    /**
     * values() order is the order byId scans, so if two constants shared an id the first would
     * always win.
     */
    THE_WORLD("the_world", "The World"),
    TUSK("tusk", "Tusk");

    private final String id;
    private final String displayName;

    StandType(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    /**
     * The word /jojo stand give takes and suggests.
     */
    public String id() {
        return this.id;
    }

    /**
     * The name shown in chat.
     */
    public String displayName() {
        return this.displayName;
    }

    /**
     * Stored under PlayerPersisted as jojo.stand_type. It is the same word as id, so byId reads
     * both the stored value and the command argument.
     */
    public String serializedId() {
        return this.id;
    }

    /**
     * Empty for null, an empty string (a missing tag reads as one) or an unknown id.
     */
    public static Optional<StandType> byId(String id) {
        if (id == null || id.isEmpty()) {
            return Optional.empty();
        }
        for (StandType type : values()) {
            // The match is exact and case-sensitive, so "Tusk" or "TUSK" from a command or a
            // stored tag reads as empty.
            if (type.id.equals(id)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
