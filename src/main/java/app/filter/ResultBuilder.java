/*
 * Builds a list of result cells from a DataAccess, choosing one of five strategies according to
 * DataState. With no entries it emits one key/long pair per pair index. With entries but no pairs
 * it emits column values when sorted, or an empty list. With pairs, the mixed strategy interleaves
 * pairs with single values, and the tail strategy adds the remaining column values when full.
 */
package app.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ResultBuilder {
  interface DataAccess {
    int pairCount();

    int keyAt(int index);

    long readLong(int index);

    int offset(int index);

    boolean isNull(int index);

    int mixedValue(int index);

    int columnValue(int index);

    int count();
  }

  /**
   * Each strategy holds no data of its own and reads the builder's access field when results()
   * runs.
   */
  private ResultSource pairs = new PairStrategy();
  private ResultSource columns = new ColumnStrategy();
  private ResultSource empty = new EmptyStrategy();
  private ResultSource mixed = new MixedStrategy();
  private ResultSource tail = new TailStrategy();

  interface DataState {
    boolean isFull();

    boolean isSorted();

    boolean hasEntries();
  }

  private DataAccess access;
  private DataState state;

  ResultBuilder(DataAccess access, DataState state) {
    this.access = access;
    this.state = state;
  }

  /**
   * Example: entries present, pairCount 0 and not sorted gives empty; entries present, pairCount 3
   * and full gives tail; no entries gives pairs whatever the other flags say.
   */
  private ResultSource chooseStrategy() {
    if (state.hasEntries()) {
      if (access.pairCount() == 0) {
        return state.isSorted() ? columns : empty;
      }
      return state.isFull() ? tail : mixed;
    }
    return pairs;
  }

  List build() {
    return chooseStrategy().results();
  }

  private interface ResultSource {
    List results();
  }

  private class TailStrategy implements ResultSource {
    private MixedStrategy mixed = new MixedStrategy();

    TailStrategy() {
    }

    @Override
    public List results() {
      List result = mixed.results();

      int pairCount = access.pairCount();
      // Column values are appended from offset(pairCount) up to count(), after the cells the mixed
      // walk produced.
      int start = access.offset(pairCount);
      for (int i = start; i < access.count(); i++) {
        result.add(ResultCells.single(access.columnValue(i)));
      }

      return result;
    }
  }

  private class MixedStrategy implements ResultSource {
    @Override
    public List results() {
      List result;

      int pairCount = access.pairCount();
      int offsetStart = pairCount;
      // Upper bound of positions to walk: for example, pairCount 2 and offset(2) 3 give 5
      // positions.
      int totalNeeded = pairCount + access.offset(offsetStart);
      result = new ArrayList(totalNeeded);
      int pairIndex = 0;

      for (int i = 0; i < totalNeeded; i++) {
        // A null position takes a single value from mixedValue; every other position consumes the
        // next key/long pair in order.
        if (access.isNull(i)) {
          result.add(ResultCells.single(access.mixedValue(i)));
        } else {
          if (pairIndex >= access.pairCount()) {
            break;
          }
          try {
            result.add(
                ResultCells.pair(access.keyAt(pairIndex), access.readLong(pairIndex)));
            pairIndex++;
            // Stops once every pair is used, so null positions after the last pair are not added.
            if (pairIndex >= pairCount) {
              break;
            }
          } catch (Exception e) {
            // A failed read keeps the cells gathered so far and ends the walk.
            e.printStackTrace();
            break;
          }
        }
      }

      return result;
    }
  }

  private class EmptyStrategy implements ResultSource {
    @Override
    public List results() {
      // Returns the shared immutable empty list, so callers cannot add to this result.
      return Collections.EMPTY_LIST;
    }
  }

  private class ColumnStrategy implements ResultSource {
    @Override
    public List results() {
      List column = new ArrayList(access.count());
      for (int i = 0; i < access.count(); i++) {
        column.add(ResultCells.single(access.columnValue(i)));
      }
      return column;
    }
  }

  private class PairStrategy implements ResultSource {
    @Override
    public List results() {
      List list = new ArrayList(access.pairCount());
      for (int i = 0; i < access.pairCount(); i++) {
        list.add(ResultCells.pair(access.keyAt(i), access.readLong(i)));
      }
      return list;
    }
  }
}
