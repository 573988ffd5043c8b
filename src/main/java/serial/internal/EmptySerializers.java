/*
 * A shared zero-length Serializer array that can be reused wherever no serializers are needed.
 */
package serial.internal;

import serialization.Serializer;

public abstract class EmptySerializers {
    public static final Serializer[] EMPTY = new Serializer[0];
}
