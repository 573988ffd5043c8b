/*
 * Immutable holder for one Serializer reference, which is not checked for null.
 */
package serial.internal;

import serialization.Serializer;

final class SerializerHolder {
    public final Serializer serializer;

    public SerializerHolder(Serializer serializer) {
        this.serializer = serializer;
    }
}
