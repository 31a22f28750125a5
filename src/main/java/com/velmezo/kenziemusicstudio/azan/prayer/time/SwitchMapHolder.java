/*
 * Builds four static lookup tables, one per enum, that give each listed constant a case number
 * counted from 1 in the order written here. Each table is indexed by ordinal() and sized by
 * values().length, so a slot for a constant not listed keeps 0. All four are filled once, when the
 * class is first initialized.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * Maps enum ordinals to fixed case numbers 1..n. Switches on PlayOrder, PlaylistStatus, PlayerState
 * and RepeatMode then keep working if the constants are reordered.
 */
final class SwitchMapHolder {
    /**
     * This table is created at its declaration; the other three are allocated inside the static
     * block, each just before its entries are written.
     */
    static final int[] $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlaylistStatus;
    static final int[] $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlayerState;
    static final int[] $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$RepeatMode;

    static {
        // Each write has its own try, so a constant missing from the enum at run time, which
        // raises NoSuchFieldError, leaves only its slot at 0 while the rest are still filled.
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // Example: if Paused were declared first, with ordinal 0, slot 0 would hold 4. The case
        // number follows the constant, not its position in the enum.
        $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        // OFF, ONE_TRACK and ALL_TRACKS get 1, 2 and 3; any other RepeatMode constant keeps 0.
        $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$kenzie$kenziemusicstudio$azan$prayer$time$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
