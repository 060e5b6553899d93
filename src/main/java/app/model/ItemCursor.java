/*
 * Steps through a list of location entries and turns each into an ItemLocation tagged with this
 * item's source file and id. It can cycle back to a loop start so that callers never run out. The
 * other fields are fixed at construction and only exposed through getters.
 */
package app.model;

import java.util.List;

final class ItemCursor {

    private final String name;

    private final String sourceFile;

    private final int sourceId;

    private final List<LocationEntry> locations;

    /**
     * A negative value turns looping off; otherwise it is the position where iteration restarts.
     */
    private final int loopIndex;

    private final List values;

    private final boolean marked;

    private final boolean nested;

    /**
     * Position of the next entry to return. It starts at 0 and only nextLocation moves it.
     */
    private int index;

    public ItemCursor(String name, String sourceFile, int sourceId, List<LocationEntry> locations, int loopIndex, List values, boolean marked, boolean nested) {
        this.name = name;
        this.sourceFile = sourceFile;
        this.sourceId = sourceId;
        this.locations = locations;
        this.loopIndex = loopIndex;
        this.values = values;
        this.marked = marked;
        this.nested = nested;
    }

    public final String getName() {
        return this.name;
    }

    public final int getSourceId() {
        return this.sourceId;
    }

    public final List getValues() {
        return this.values;
    }

    public final String getSourceFile() {
        return this.sourceFile;
    }

    public final boolean isMarked() {
        return this.marked;
    }

    public final boolean isNested() {
        return this.nested;
    }

    // Returns the next location, restarting at loopIndex (if non-negative) once the list is exhausted.
    public final ItemLocation nextLocation() {
        // Example with three entries and loopIndex 1: indices 0, 1, 2, 1, 2, 1 and so on. With
        // loopIndex -1 it returns 0, 1, 2 and then null on every later call. A loopIndex at or
        // past the end also yields null.
        if (this.index >= this.locations.size() && this.loopIndex >= 0) {
            this.index = this.loopIndex;
        }
        if (this.index < this.locations.size()) {
            LocationEntry entry = this.locations.get(this.index);
            this.index++;
            Integer lineNumber = entry.getLineNumber();
            // A missing line, offset or length becomes -1 in the returned location.
            int line = lineNumber != null ? lineNumber.intValue() : -1;
            Integer offsetValue = entry.getOffset();
            int offset = offsetValue != null ? offsetValue.intValue() : -1;
            Integer lengthValue = entry.getLength();
            return new ItemLocation(line, offset, lengthValue != null ? lengthValue.intValue() : -1, this.sourceFile, this.sourceId);
        }
        return null;
    }
}
