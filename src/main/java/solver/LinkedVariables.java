/*
 * Stores the sparse coefficients of one SolverRow as (variable id, coefficient) pairs in three
 * parallel arrays, with slots chained through nextIndices into a list kept in ascending id order.
 * add accumulates a coefficient, put overwrites one, and remove unlinks one. Each of them keeps
 * the variable's usageCount and its row membership (addToRow/removeFromRow) in step with the list.
 * New slots come from the position after tail, then from a freed slot, and otherwise from doubling
 * the arrays. Positional readers walk the chain from head, so a loop over indices 0..size-1 costs
 * quadratic time.
 */
package solver;

import app.ui.FallbackUriHolder;

import java.util.Arrays;

/**
 * Sparse coefficient list of a solver row, stored in parallel arrays and
 * chained through {@code nextIndices}.
 */
public final class LinkedVariables {
    /**
     * Its value is read as a SolverVariable[] indexed by variable id, which maps stored ids back
     * to objects in clear, getVariable and toString.
     */
    public final FallbackUriHolder variables;
    /**
     * Owning row, passed to addToRow/removeFromRow so each variable knows which rows reference it.
     */
    public final SolverRow row;
    /**
     * Slot index of the first list node, or -1 when the list is empty.
     */
    public int head = -1;
    /**
     * While not full, tail is the highest slot filled by appends. Once full, it holds the most
     * recently freed slot as a reuse hint.
     */
    public int tail = -1;
    /**
     * Set when tail reaches the array end. From then on, new slots come from the tail hint or from
     * a scan for an id of -1.
     */
    public boolean full = false;
    /**
     * Number of live entries; every list walk also stops after this many steps.
     */
    public int size = 0;
    /**
     * Doubles each time the arrays grow: 8, 16, 32 and so on.
     */
    public int capacity = 8;
    public int[] variableIds = new int[capacity];
    public int[] nextIndices = new int[capacity];
    public float[] values = new float[capacity];

    public LinkedVariables(SolverRow solverRow, FallbackUriHolder cache) {
        row = solverRow;
        variables = cache;
    }

    /**
     * Adds f to the variable's coefficient. A missing variable gets a new node, and a node whose
     * sum falls within ±0.001 is unlinked. z decides whether that removal also detaches the
     * variable from the row. Example: existing 0.5 plus -0.5005 gives -0.0005, which is snapped to
     * 0 and removed.
     */
    public final void add(SolverVariable solverVariable, float f, boolean z) {
        // Magnitudes under 0.001 are ignored, so add never creates a near-zero entry.
        if (f > -0.001f && f < 0.001f) {
            return;
        }
        // An empty list always restarts at slot 0.
        if (head == -1) {
            head = 0;
            values[head] = f;
            variableIds[head] = solverVariable.id;
            nextIndices[head] = -1;
            solverVariable.usageCount++;
            solverVariable.addToRow(row);
            size++;
            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                    return;
                }
                return;
            }
            return;
        }
        int i = head;
        int previous = -1;
        // previous ends as the last node with a smaller id. In an ascending chain that is both the
        // match's predecessor and the insertion point for a new id.
        for (int i2 = 0; i != -1 && i2 < size; i2++) {
            if (variableIds[i] == solverVariable.id) {
                float[] fArr = values;
                float f2 = fArr[i] + f;
                if (f2 > -0.001f && f2 < 0.001f) {
                    f2 = 0.0f;
                }
                fArr[i] = f2;
                if (f2 == 0.0f) {
                    if (i == head) {
                        head = nextIndices[i];
                    } else {
                        nextIndices[previous] = nextIndices[i];
                    }
                    if (z) {
                        solverVariable.removeFromRow(row);
                    }
                    // When the arrays are full, the freed slot becomes the tail hint for the next
                    // insertion.
                    if (full) {
                        tail = i;
                    }
                    solverVariable.usageCount--;
                    size--;
                }
                return;
            }
            if (variableIds[i] < solverVariable.id) {
                previous = i;
            }
            i = nextIndices[i];
        }
        // Normally the next slot after tail is used. When full, the tail hint is reused only if
        // its id has been cleared to -1.
        int availableIndex = tail + 1;
        if (full) {
            if (variableIds[tail] != -1) {
                availableIndex = variableIds.length;
            } else {
                availableIndex = tail;
            }
        }
        // Past the end with fewer live entries than slots, the first slot whose id is -1 is taken
        // instead.
        if (availableIndex >= variableIds.length && size < variableIds.length) {
            for (int i3 = 0; i3 < variableIds.length; i3++) {
                if (variableIds[i3] == -1) {
                    availableIndex = i3;
                    break;
                }
            }
        }
        // Growth example: at length 8 the capacity becomes 16, the new entry goes in slot 8 and
        // tail is set to 7, then advanced to 8 below.
        if (availableIndex >= variableIds.length) {
            availableIndex = variableIds.length;
            capacity *= 2;
            full = false;
            tail = availableIndex - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }
        variableIds[availableIndex] = solverVariable.id;
        values[availableIndex] = f;
        // The new node is spliced after previous, or becomes the head when every existing id is
        // larger.
        if (previous != -1) {
            nextIndices[availableIndex] = nextIndices[previous];
            nextIndices[previous] = availableIndex;
        } else {
            nextIndices[availableIndex] = head;
            head = availableIndex;
        }
        solverVariable.usageCount++;
        solverVariable.addToRow(row);
        size++;
        // tail advances only while not full. Reaching the array length sets full and clamps tail
        // to the last slot.
        if (!full) {
            tail++;
        }
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    /**
     * Detaches the row from each listed variable without changing usageCount, then resets the
     * list. The array contents stay as they are, and head = -1 makes them unreachable.
     */
    public final void clear() {
        int i = head;
        int i2 = 0;
        while (i != -1 && i2 < size) {
            SolverVariable solverVariable = ((SolverVariable[]) variables.value)[variableIds[i]];
            if (solverVariable != null) {
                solverVariable.removeFromRow(row);
            }
            i = nextIndices[i];
            i2++;
        }
        head = -1;
        tail = -1;
        full = false;
        size = 0;
    }

    /**
     * Linear search from head; returns 0 when the variable is absent.
     */
    public final float getVariableValue(SolverVariable solverVariable) {
        int i = head;
        int i2 = 0;
        while (i != -1 && i2 < size) {
            if (variableIds[i] == solverVariable.id) {
                return values[i];
            }
            i = nextIndices[i];
            i2++;
        }
        return 0.0f;
    }

    public final int size() {
        return size;
    }

    /**
     * Walks i steps from head; an index outside 0..size-1 gives null.
     */
    public final SolverVariable getVariable(int i) {
        int i2 = head;
        int i3 = 0;
        while (i2 != -1 && i3 < size) {
            if (i3 == i) {
                return ((SolverVariable[]) variables.value)[variableIds[i2]];
            }
            i2 = nextIndices[i2];
            i3++;
        }
        return null;
    }

    /**
     * Same walk as getVariable; an index out of range gives 0.
     */
    public final float getValueAt(int i) {
        int i2 = head;
        int i3 = 0;
        while (i2 != -1 && i3 < size) {
            if (i3 == i) {
                return values[i2];
            }
            i2 = nextIndices[i2];
            i3++;
        }
        return 0.0f;
    }

    /**
     * Sets rather than accumulates, with no 0.001 threshold. Exactly 0 removes the entry and
     * detaches the variable. Overwriting an existing entry leaves usageCount untouched.
     */
    public final void put(SolverVariable solverVariable, float f) {
        if (f == 0.0f) {
            remove(solverVariable, true);
            return;
        }
        if (head == -1) {
            head = 0;
            values[head] = f;
            variableIds[head] = solverVariable.id;
            nextIndices[head] = -1;
            solverVariable.usageCount++;
            solverVariable.addToRow(row);
            size++;
            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                    return;
                }
                return;
            }
            return;
        }
        int i = head;
        int previous = -1;
        for (int i2 = 0; i != -1 && i2 < size; i2++) {
            if (variableIds[i] == solverVariable.id) {
                values[i] = f;
                return;
            }
            if (variableIds[i] < solverVariable.id) {
                previous = i;
            }
            i = nextIndices[i];
        }
        int availableIndex = tail + 1;
        if (full) {
            if (variableIds[tail] != -1) {
                availableIndex = variableIds.length;
            } else {
                availableIndex = tail;
            }
        }
        if (availableIndex >= variableIds.length && size < variableIds.length) {
            for (int i3 = 0; i3 < variableIds.length; i3++) {
                if (variableIds[i3] == -1) {
                    availableIndex = i3;
                    break;
                }
            }
        }
        if (availableIndex >= variableIds.length) {
            availableIndex = variableIds.length;
            capacity *= 2;
            full = false;
            tail = availableIndex - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }
        variableIds[availableIndex] = solverVariable.id;
        values[availableIndex] = f;
        if (previous != -1) {
            nextIndices[availableIndex] = nextIndices[previous];
            nextIndices[previous] = availableIndex;
        } else {
            nextIndices[availableIndex] = head;
            head = availableIndex;
        }
        solverVariable.usageCount++;
        solverVariable.addToRow(row);
        int i4 = size + 1;
        size = i4;
        if (!full) {
            tail++;
        }
        // size reaching the array length marks the list full even before tail does.
        if (i4 >= variableIds.length) {
            full = true;
        }
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    /**
     * Unlinks the variable and marks its slot -1 so later insertions can reuse it. Returns the
     * coefficient still held in that slot, or 0 when the variable is absent. Here previous tracks
     * the true predecessor at every step.
     */
    public final float remove(SolverVariable solverVariable, boolean z) {
        int i = head;
        if (i != -1) {
            int previous = -1;
            int i2 = 0;
            while (i != -1 && i2 < size) {
                if (variableIds[i] == solverVariable.id) {
                    if (i == head) {
                        head = nextIndices[i];
                    } else {
                        nextIndices[previous] = nextIndices[i];
                    }
                    if (z) {
                        solverVariable.removeFromRow(row);
                    }
                    solverVariable.usageCount--;
                    size--;
                    variableIds[i] = -1;
                    if (full) {
                        tail = i;
                    }
                    return values[i];
                }
                previous = i;
                i = nextIndices[i];
                i2++;
            }
        }
        return 0.0f;
    }

    /**
     * Emits one segment per live entry in chain order: a separator, the coefficient, then the
     * variable resolved through the id array.
     */
    @Override
    public final String toString() {
        int i = head;
        String str = "";
        int i2 = 0;
        while (i != -1 && i2 < size) {
            str = EncryptionMode.concat(str, " -> ");
            str = str + values[i] + " : ";
            str = str + ((SolverVariable[]) variables.value)[variableIds[i]];
            i = nextIndices[i];
            i2++;
        }
        return str;
    }
}
