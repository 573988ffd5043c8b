package serial.internal;

public abstract class CapacityBuffer {
    public abstract int getCapacity();

    public abstract void setCapacity(int capacity);

    public abstract Object getBuffer();

    /**
     * Bit 0 of defaults replaces capacity with the current capacity plus one, so a capacity of 10
     * becomes 11. A non-null superCall always throws.
     */
    public static void ensureCapacity(CapacityBuffer capacityBuffer, int capacity, int defaults, Object superCall) {
        if (superCall != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: ensureCapacity");
        }
        if ((defaults & 1) != 0) {
            capacity = capacityBuffer.getCapacity() + 1;
        }
        capacityBuffer.setCapacity(capacity);
    }
}
