/*
 * Mutable margins in dp, used by the dialogs for container padding and window width. Every side
 * stays zero until set.
 */
package feedback.dialog;

import java.util.Objects;

final class Margins {
    public float left;
    public float top;
    public float right;
    public float bottom;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Margins margin = (Margins) o;
        // Each side must differ by less than 1e-7. For values of 1 or more, neighbouring floats
        // are further apart than that, so this works as exact equality.
        return Math.abs(margin.left - left) < 1e-7F &&
                Math.abs(margin.top - top) < 1e-7F &&
                Math.abs(margin.right - right) < 1e-7F &&
                Math.abs(margin.bottom - bottom) < 1e-7F;
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, top, right, bottom);
    }

    @Override
    public String toString() {
        return "Margin{" +
                "left=" + left +
                ", top=" + top +
                ", right=" + right +
                ", bottom=" + bottom +
                '}';
    }
}
