package serial.internal;

public abstract class CapacityBuffer {
    public abstract int getCapacity();

    public abstract void setCapacity(int i);

    public abstract Object getBuffer();

    /**
     * Bit 0 of i2 replaces i with capacity plus one, so a capacity of 10 becomes 11. A non-null
     * obj always throws.
     */
    public static void ensureCapacity(CapacityBuffer capacityBuffer, int i, int i2, Object obj) {
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: ensureCapacity");
        }
        if ((i2 & 1) != 0) {
            i = capacityBuffer.getCapacity() + 1;
        }
        capacityBuffer.setCapacity(i);
    }
}
