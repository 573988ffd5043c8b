/*
 * Contract for looking up the Serializer that goes with a class reference.
 */
package serial.internal;

import serialization.Serializer;
import types.ClassReference;

public interface SerializerProvider {
    public abstract Serializer serializerFor(ClassReference classRef) ;
}
