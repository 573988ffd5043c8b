/*
 * Maps query operator keys such as "$gt" or "$in" to two-argument predicates. Numbers compare by
 * their double values, strings through VersionString ordering, and membership through
 * List.contains. select picks the predicate family from the operand's type. The negative operators
 * are built by wrapping a positive one with negate rather than being written out.
 */
package app.filter;

import java.util.Arrays;
import java.util.List;

abstract class QueryOperators {
  interface Predicate {
    boolean accept(Object a, Object b);
  }

  /**
   * Logical keys that name no comparison and have no case in select.
   */
  private static final List<String> reservedWords =
      Arrays.asList("$and,$or,$not".split(","));

  static boolean isReservedWord(String word) {
    return reservedWords.contains(word);
  }

  private static boolean negate(Predicate p, Object a, Object b) {
    return !p.accept(a, b);
  }

  private static boolean listContains(String value, List list) {
    return list.contains(value);
  }

  private static boolean stringGreaterThan(String a, String b) {
    return new VersionString(a).greaterThan(new VersionString(b));
  }

  private static boolean stringLessThan(String a, String b) {
    return new VersionString(a).lessThan(new VersionString(b));
  }

  private static boolean stringBetween(String value, String[] range) {
    VersionString v = new VersionString(value);
    // A range that does not have exactly two bounds is rejected; otherwise both ends are inclusive
    // in VersionString order.
    return range.length == 2 &&
        !v.lessThan(new VersionString(range[0])) &&
        v.lessOrEqual(new VersionString(range[1]));
  }

  private static boolean valuesEqual(Object a, Object b) {
    // The same reference, including two nulls, counts as equal; otherwise equals decides, so a
    // null a against a non-null b is false.
    return a == b || (a != null && a.equals(b));
  }

  private static boolean numberInList(Number value, List list) {
    // List.contains uses equals, so Integer 3 does not match Long 3 or Double 3.0 in the list,
    // unlike the double-based comparisons.
    return list.contains(value);
  }
  private static boolean numberGreaterThan(Number value, Number reference) {
    return value.doubleValue() > reference.doubleValue();
  }
  private static boolean numberGreaterOrEqual(Number value, Number reference) {
    return value.doubleValue() >= reference.doubleValue();
  }
  private static boolean numberBetween(Number value, Number[] bounds) {
    // Inclusive at both ends and compared as doubles: value 3 with bounds {1, 3.0} gives 1 <= 3
    // and 3 <= 3, so true.
    return bounds[0].doubleValue() <= value.doubleValue() &&
        value.doubleValue() <= bounds[1].doubleValue();
  }

  static final Predicate inNumbers = (a, b) ->
      numberInList((Number) a, (List) b);
  static final Predicate notInNumbers = negate(inNumbers);

  static final Predicate greaterThan = (a, b) ->
      numberGreaterThan((Number) a, (Number) b);
  static final Predicate greaterOrEqual = (a, b) ->
      numberGreaterOrEqual((Number) a, (Number) b);
  /**
   * Derived by negation: lessThan(2, 5) is !(2 >= 5), which is true.
   */
  static final Predicate lessThan = negate(greaterOrEqual);
  static final Predicate lessOrEqual = negate(greaterThan);
  static final Predicate between = (a, b) ->
      numberBetween((Number) a, (Number[]) b);

  static final Predicate inStrings = (a, b) ->
      listContains((String) a, (List) b);
  static final Predicate notInStrings = negate(inStrings);

  static final Predicate greaterThanString = (a, b) ->
      stringGreaterThan((String) a, (String) b);
  /**
   * "Not less than" in VersionString order gives greater-or-equal without a separate comparison.
   */
  static final Predicate greaterOrEqualString = (a, b) ->
      !stringLessThan((String) a, (String) b);
  static final Predicate lessThanString = negate(greaterOrEqualString);
  static final Predicate lessOrEqualString = negate(greaterThanString);
  static final Predicate betweenStrings = (a, b) ->
      stringBetween((String) a, (String[]) b);

  static final Predicate equal = (a, b) -> valuesEqual(a, b);
  static final Predicate notEqual = negate(equal);

  /**
   * A Number operand picks the numeric predicate and anything else picks the string one. For
   * example, ("$gt", 5) gives greaterThan and ("$gt", "1.2") gives greaterThanString. Keys not
   * listed here, reserved words included, fall back to equal.
   */
  static Predicate select(String key, Object operand) {
    switch (key) {
      case "$in":
        return operand instanceof Number ? inNumbers : inStrings;
      case "$notIn":
        return operand instanceof Number ? notInNumbers : notInStrings;
      case "$gt":
        return operand instanceof Number ? greaterThan : greaterThanString;
      case "$gte":
        return operand instanceof Number
            ? greaterOrEqual
            : greaterOrEqualString;
      case "$lt":
        return operand instanceof Number ? lessThan : lessThanString;
      case "$lte":
        return operand instanceof Number ? lessOrEqual : lessOrEqualString;
      case "$between":
        return operand instanceof Number ? between : betweenStrings;
      case "$ne":
        return notEqual;
      default:
        return equal;
    }
  }

  /**
   * Wraps p so each call returns the opposite of p's answer for the same arguments.
   */
  static Predicate negate(Predicate p) {
    return (a, b) -> negate(p, a, b);
  }
}
