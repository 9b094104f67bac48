package unnamed;

/**
 * A collection of float values keyed by {@link SelectionKey}.
 */
public interface SelectionState {

  boolean contains(SelectionKey key);

  int size();

  void clear();

  SelectionKey keyAt(int index);

  void insert(SelectionKey key, float mockValue, boolean placeValue);

  void trim();

  float valueAt(int index);

  float getValueOrDefault(SelectionKey key, boolean selectedOnly);

  float getValue(SelectionKey key);

  float computeValue(ValueComputer computer, boolean selectedOnly);

  void setValue(SelectionKey key, float value);

  void setScale(float scale);
}
