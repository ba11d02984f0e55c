package com.sysaro.mod.race;

import java.util.Optional;

/**
 * The races a player can be given. RaceManager reads them from two separate flags (VampireData and
 * SpinData), so nothing is stored under these ids.
 */
public enum RaceType {
    /**
     * Ids must stay unique: byId returns the first exact, case-sensitive match.
     */
    VAMPIRE("vampire", "Vampire"),
    SPIN("spin", "Spin");

    private final String id;
    private final String displayName;

    RaceType(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    /**
     * The word /jojo race give takes and suggests.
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
     * Empty for null or an unknown id.
     */
    public static Optional<RaceType> byId(String id) {
        // Checked first so that equals is never reached with null. A differently cased id such as
        // "Vampire" also finds nothing.
        if (id == null) {
            return Optional.empty();
        }
        for (RaceType type : values()) {
            if (type.id.equals(id)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
