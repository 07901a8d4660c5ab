/*
 * Holds one equation of the solver as a basic variable, a constant and a LinkedVariables list of
 * coefficients. The createRow helpers fill the coefficients for a relation between three variables
 * with an integer margin. pivot rewrites the row so a chosen variable becomes basic. substitute
 * and updateFromRow eliminate a variable whose value or defining row is known, setting empty and
 * the registry's dirty flag when no coefficients remain.
 */
package solver;

import app.ui.FallbackUriHolder;

import java.util.ArrayList;

/**
 * A solver row: {@code variable = constant + sum(coefficient * variable)}.
 */
public class SolverRow {
    /**
     * Created with this row as owner, so coefficient changes register the row on each variable.
     */
    public final LinkedVariables variables;
    /**
     * Basic variable on the left side; null until pivot assigns one.
     */
    public SolverVariable variable = null;
    public float constant = 0.0f;
    public final ArrayList pendingVariables = new ArrayList();
    /**
     * Set, together with resourceRegistry.dirty, when elimination leaves no coefficients.
     */
    public boolean empty = false;

    public SolverRow(FallbackUriHolder cache) {
        variables = new LinkedVariables(this, cache);
    }

    /**
     * put overwrites, so if both calls yield the same variable the final coefficient is -1.0.
     */
    public final void addBothSigns(ResourceRegistry registry, int i) {
        variables.put(registry.obtainVariable(i), 1.0f);
        variables.put(registry.obtainVariable(i), -1.0f);
    }

    /**
     * Pivot search with no variable excluded.
     */
    public SolverVariable pickPivot(boolean[] zArr) {
        return getPivotCandidate(zArr, null);
    }

    /**
     * Picks the variable with the most negative coefficient among those of type 3 or 4, not
     * flagged in zArr by id and not the excluded one; returns null if none qualify. Example:
     * coefficients -0.5, -2 and 3 pick the one at -2.
     */
    public final SolverVariable getPivotCandidate(boolean[] zArr, SolverVariable solverVariable) {
        int size = variables.size();
        SolverVariable solverVariable2 = null;
        float f = 0.0f;
        for (int i = 0; i < size; i++) {
            float valueAt = variables.getValueAt(i);
            if (valueAt < 0.0f) {
                SolverVariable variable = variables.getVariable(i);
                if ((zArr == null || !zArr[variable.id]) && variable != solverVariable && ((variable.type == 3 || variable.type == 4) && valueAt < f)) {
                    solverVariable2 = variable;
                    f = valueAt;
                }
            }
        }
        return solverVariable2;
    }

    /**
     * True only with no basic variable, a zero constant and no coefficients.
     */
    public boolean isEmpty() {
        return variable == null && constant == 0.0f && variables.size() == 0;
    }

    /**
     * Moves the current basic variable into the list with -1, removes the target and divides the
     * constant and every coefficient by the negated removed coefficient r. Example: 0 = 6 + 2x - y
     * pivoted on x gives r = -2, so x = -3 + 0.5y. When r is 1, dividing would change nothing, so
     * it returns early.
     */
    public final void pivot(SolverVariable solverVariable) {
        if (variable != null) {
            variables.put(variable, -1.0f);
            variable.index = -1;
            variable = null;
        }
        float remove = variables.remove(solverVariable, true) * -1.0f;
        variable = solverVariable;
        if (remove == 1.0f) {
            return;
        }
        constant /= remove;
        int i = variables.head;
        int i2 = 0;
        while (i != -1 && i2 < variables.size) {
            LinkedVariables linkedVariables = this.variables;
            linkedVariables.values[i] = linkedVariables.values[i] / remove;
            i = linkedVariables.nextIndices[i];
            i2++;
        }
    }

    /**
     * Acts only on restricted variables. The coefficient times the variable's value is folded into
     * the constant before the entry is removed. Example: coefficient 3 and value 2 add 6 to the
     * constant.
     */
    public final void substitute(ResourceRegistry resourceRegistry, SolverVariable solverVariable, boolean z) {
        if (solverVariable != null && solverVariable.restricted) {
            float variableValue = variables.getVariableValue(solverVariable);
            constant += solverVariable.value * variableValue;
            variables.remove(solverVariable, z);
            if (z) {
                solverVariable.removeFromRow(this);
            }
            if (variables.size() == 0) {
                empty = true;
                resourceRegistry.dirty = true;
            }
        }
    }

    /**
     * Replaces this row's occurrence of solverRow's basic variable with that row's definition.
     * With c as that occurrence's coefficient, each of its coefficients times c is accumulated
     * through add and c times its constant is added here. Example: 2y with y = 1 + 3x gives +6x
     * and +2.
     */
    public void updateFromRow(ResourceRegistry resourceRegistry, SolverRow solverRow, boolean z) {
        float variableValue = variables.getVariableValue(solverRow.variable);
        variables.remove(solverRow.variable, z);
        LinkedVariables linkedVariables = solverRow.variables;
        int size = linkedVariables.size();
        for (int i = 0; i < size; i++) {
            SolverVariable variable = linkedVariables.getVariable(i);
            // Going through add lets matching entries accumulate, and cancellations within ±0.001
            // drop out.
            this.variables.add(variable, linkedVariables.getVariableValue(variable) * variableValue, z);
        }
        constant += solverRow.constant * variableValue;
        if (z) {
            solverRow.variable.removeFromRow(this);
        }
        // Only a row with a basic variable is flagged empty.
        if (variable != null && variables.size() == 0) {
            empty = true;
            resourceRegistry.dirty = true;
        }
    }

    /**
     * Writes the left side as the variable (or 0) followed by " = ", then the constant if nonzero,
     * then each nonzero coefficient with a sign separator and its magnitude. A magnitude of 1
     * shows only the variable, and "0.0" is appended when nothing followed.
     */
    @Override
    public String toString() {
        String head;
        String str = "";
        head = EncryptionMode.concat(variable == null ? str + "0" : str + variable, " = ");
        float f = constant;
        boolean z = false;
        if (f != 0.0f) {
            str = head + constant;
            z = true;
        } else {
            str = head;
        }
        int size = variables.size();
        for (int i = 0; i < size; i++) {
            SolverVariable variable = variables.getVariable(i);
            if (variable != null) {
                float valueAt = variables.getValueAt(i);
                if (valueAt != 0.0f) {
                    String solverVariable = variable.toString();
                    if (z) {
                        if (valueAt > 0.0f) {
                            str = EncryptionMode.concat(str, " + ");
                        } else {
                            str = EncryptionMode.concat(str, " - ");
                            valueAt *= -1.0f;
                        }
                    } else if (valueAt < 0.0f) {
                        str = EncryptionMode.concat(str, "- ");
                        valueAt *= -1.0f;
                    }
                    if (valueAt == 1.0f) {
                        str = EncryptionMode.concat(str, solverVariable);
                    } else {
                        str = str + valueAt + " " + solverVariable;
                    }
                    z = true;
                }
            }
        }
        return !z ? EncryptionMode.concat(str, "0.0") : str;
    }

    /**
     * Stores the margin's magnitude as the constant. A negative margin gives coefficients +1, -1,
     * -1; otherwise -1, +1, +1. Example: i = -4 gives constant 4. A margin of 0 leaves the
     * constant unchanged.
     */
    public final void createRowGreaterThan(SolverVariable solverVariable, SolverVariable solverVariable2, SolverVariable solverVariable3, int i) {
        boolean z = false;
        if (i != 0) {
            if (i < 0) {
                constant = (float) (i * -1);
                z = true;
            } else {
                constant = (float) i;
            }
        }
        if (z) {
            variables.put(solverVariable, 1.0f);
            variables.put(solverVariable2, -1.0f);
            variables.put(solverVariable3, -1.0f);
            return;
        }
        variables.put(solverVariable, -1.0f);
        variables.put(solverVariable2, 1.0f);
        variables.put(solverVariable3, 1.0f);
    }

    /**
     * Same margin handling as createRowGreaterThan, with the third coefficient's sign flipped: +1,
     * -1, +1 for a negative margin, otherwise -1, +1, -1.
     */
    public final void createRowLowerThan(SolverVariable solverVariable, SolverVariable solverVariable2, SolverVariable solverVariable3, int i) {
        boolean z = false;
        if (i != 0) {
            if (i < 0) {
                constant = (float) (i * -1);
                z = true;
            } else {
                constant = (float) i;
            }
        }
        if (z) {
            variables.put(solverVariable, 1.0f);
            variables.put(solverVariable2, -1.0f);
            variables.put(solverVariable3, 1.0f);
            return;
        }
        variables.put(solverVariable, -1.0f);
        variables.put(solverVariable2, 1.0f);
        variables.put(solverVariable3, -1.0f);
    }
}
