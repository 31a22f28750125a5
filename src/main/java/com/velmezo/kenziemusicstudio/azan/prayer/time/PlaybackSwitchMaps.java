/*
 * Maps each constant of PlayOrder, PlaylistStatus, PlayerState and RepeatMode to a small case
 * number, so switch code can index an int array by ordinal instead of comparing constants. Each
 * array is sized to its enum's values(). The static block fills the arrays once, when the class is
 * first used.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

// Ordinal lookup tables for switches over the playback enums.
final class PlaybackSwitchMaps {
    /**
     * Each entry holds the 1-based case number for the constant whose ordinal equals its index,
     * and entries never set stay 0. For example, if SHUFFLE has ordinal 1, index 1 holds 2.
     */
    static final int[] $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlaylistStatus;
    static final int[] $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlayerState;
    static final int[] $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$RepeatMode;

    static {
        try {
            // Each assignment sits in its own try. If a constant no longer exists, the
            // NoSuchFieldError affects only that slot, which stays 0, while the rest are still
            // filled.
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // The other three arrays are created inside the static block, each just before it is
        // filled.
        $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
