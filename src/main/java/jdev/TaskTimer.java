package jdev;

import java.util.Vector;

/**
 * Countdown-event tracker keyed by (categoryId, eventId).
 * <p>
 * Each entry is added with an array of phase lengths in ms. {@link #checkEntry}
 * returns the index of the phase the entry is currently in, or -1 once every
 * phase is over (at which point the entry is removed).
 * Pausing adds the time run since the last start to an accumulator, so the
 * effective running time is preserved across interruptions.
 */
public class TaskTimer {

    private static final int PHASE_NONE = 0;
    private static final int PHASE_RUNNING = 1;
    private static final int PHASE_PAUSED = 2;
    private static final int PHASE_DONE = 3;
    private static final int PHASE_FAILED = 4;
    private static final int FLAG_OFF = 0;
    private static final int FLAG_ON = 1;

    /**
     * Each entry is a long[2][]:
     * { { categoryId, eventId, accumulatedRunMs, pausedFlag(0/1), startMs }, phaseLengths }.
     */
    private Vector entries;

    /**
     * True once pauseAll has been called and neither resumeAll nor a retainEntries that emptied
     * the set has since.
     */
    private boolean paused = false;

    public TaskTimer() {
        entries = new Vector();
    }

    /**
     * Register a timer entry with the default "replace existing" behavior.
     * @param categoryId identifier of the owning subsystem.
     * @param eventId   timer/event id within that subsystem.
     * @param durations length of each phase in ms.
     */
    public void addTimer(long categoryId, long eventId, long[] durations) {
        addTimer(categoryId, eventId, durations, true);
    }

    /**
     * Register a timer entry.
     * @param replaceExisting if true and an existing entry matches (categoryId, eventId), remove it first.
     *                        If false, silently refuse to add a duplicate.
     */
    public void addTimer(long categoryId, long eventId, long[] durations, boolean replaceExisting) {
        // The header follows the layout in the entries comment: accumulated 0, running, start now.
        long[] header = new long[]{ categoryId, eventId, 0L, FLAG_OFF, System.currentTimeMillis() };
        long[][] entry = new long[2][];
        entry[0] = header;
        entry[1] = durations;
        long[][] existing = findEntry(categoryId, eventId);
        if (existing == null) {
            entries.addElement(entry);
        } else if (replaceExisting) {
            removeEntry(categoryId, eventId);
            entries.addElement(entry);
        }
    }

    /**
     * Locate a stored entry by (categoryId, eventId).
     * @return the whole entry or null if not found.
     */
    private long[][] findEntry(long categoryId, long eventId) {
        int n = entries.size();
        for (int i = 0; i < n; i++) {
            long[][] e = (long[][]) entries.elementAt(i);
            long[] header = e[0];
            if (header[0] == categoryId && header[1] == eventId) {
                return e;
            }
        }
        return null;
    }

    /**
     * Remove a timer entry matching the given filter values.
     * <ul>
     *     <li>A {@code categoryId} below -1 matches every categoryId.</li>
     *     <li>A negative {@code eventId} matches every eventId.</li>
     *     <li>When both match everything, the whole entries vector is cleared.</li>
     * </ul>
     * Only the first matching entry is removed.
     */
    public void removeEntry(long categoryId, long eventId) {
        // Falls through after clearing; the loop then finds nothing.
        if (categoryId < -1L && eventId < 0L) {
            entries.removeAllElements();
        }
        int n = entries.size();
        // Only the first match goes, even with wildcards; a full clear needs both wildcards.
        for (int i = 0; i < n; i++) {
            long[][] e = (long[][]) entries.elementAt(i);
            long[] header = e[0];
            boolean categoryMatch = (header[0] == categoryId) || categoryId < -1L;
            boolean eventMatch = (header[1] == eventId) || eventId < 0L;
            if (categoryMatch && eventMatch) {
                entries.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Query the current phase of a timer.
     * @return index of the current phase (0-based), -10 if the entry is unknown, or -1 once
     *         every phase is over (the entry is removed in that case).
     */
    public int checkEntry(long categoryId, long eventId) {
        long[][] entry = findEntry(categoryId, eventId);
        if (entry == null) {
            return -10;
        }
        long[] header = entry[0];
        long now = System.currentTimeMillis();
        long total = 0L;
        long[] durations = entry[1];
        for (int i = 0; i < durations.length; i++) {
            total += durations[i];
            // Elapsed time is run time since the last start plus the banked time. Phases 100 and
            // 200 at 250 ms give phase 1. A paused entry counts its banked time alone.
            if ((header[3] == FLAG_OFF ? now - header[4] : 0L) + header[2] < total) {
                return i;
            }
        }
        removeEntry(categoryId, eventId);
        return -1;
    }

    /**
     * Pause a single timer entry. Adds the time run since its last start to its
     * accumulated time and marks it paused.
     */
    public void pauseEntry(long categoryId, long eventId) {
        long now = System.currentTimeMillis();
        int n = entries.size();
        for (int i = 0; i < n; i++) {
            long[][] e = (long[][]) entries.elementAt(i);
            long[] header = e[0];
            // The paused-flag check keeps a paused entry from banking the same interval twice.
            if (header[0] == categoryId && header[1] == eventId && header[3] == FLAG_OFF) {
                header[2] += now - header[4];
                header[3] = FLAG_ON;
            }
        }
    }

    /** Pause every entry. No-op if already paused or the entry set is empty. */
    public void pauseAll() {
        if (paused) {
            return;
        }
        if (entries.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        int n = entries.size();
        for (int i = 0; i < n; i++) {
            long[][] e = (long[][]) entries.elementAt(i);
            long[] header = e[0];
            // An entry already paused by pauseEntry keeps its banked time untouched.
            if (header[3] == FLAG_OFF) {
                header[2] += now - header[4];
                header[3] = FLAG_ON;
            }
        }
        paused = true;
    }

    /** Resume every entry. No-op if not paused or the entry set is empty. */
    public void resumeAll() {
        if (!paused) {
            return;
        }
        // With no entries, paused stays true, so a later resumeAll can still act.
        if (entries.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        int n = entries.size();
        for (int i = 0; i < n; i++) {
            long[][] e = (long[][]) entries.elementAt(i);
            long[] header = e[0];
            if (header[3] == FLAG_ON) {
                // Resetting the start time keeps the paused gap out of the elapsed time.
                header[4] = now;
                header[3] = FLAG_OFF;
            }
        }
        paused = false;
    }

    /**
     * Remove entries whose categoryId is not in {@code keepList}.
     * @param keepList categoryIds to keep; null clears the entire set.
     */
    public void retainEntries(int[] keepList) {
        if (!entries.isEmpty()) {
            if (keepList == null) {
                entries.removeAllElements();
            } else {
                for (int i = 0; i < entries.size(); i++) {
                    long[][] e = (long[][]) entries.elementAt(i);
                    long[] header = e[0];
                    boolean keep = false;
                    for (int j = 0; j < keepList.length; j++) {
                        if (header[0] == keepList[j]) {
                            keep = true;
                        }
                    }
                    if (!keep) {
                        entries.removeElementAt(i);
                        --i;
                    }
                }
            }
        }
        // Kept entries stay paused until resumeAll.
        if (entries.isEmpty()) {
            paused = false;
        }
    }
}
