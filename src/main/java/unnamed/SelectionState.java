/*
 * Contract for a map from SolverVariable keys to float values, readable by key or by index through
 * keyAt and valueAt, with insert, trim, clear and scaling, plus computeValue against an ArrayRow.
 */
package unnamed;

import androidx.constraintlayout.core.ArrayRow;
import androidx.constraintlayout.core.SolverVariable;
/**
 * A collection of float values keyed by {@link SelectionKey}.
 */
public interface SelectionState {

  boolean contains(SolverVariable key);

  int size();

  void clear();

  SolverVariable keyAt(int index);

  void insert(SolverVariable key, float mockValue, boolean placeValue);

  void trim();

  float valueAt(int index);

  float getValueOrDefault(SolverVariable key, boolean selectedOnly);

  float getValue(SolverVariable key);

  float computeValue(ArrayRow computer, boolean selectedOnly);

  void setValue(SolverVariable key, float value);

  void setScale(float scale);
}
