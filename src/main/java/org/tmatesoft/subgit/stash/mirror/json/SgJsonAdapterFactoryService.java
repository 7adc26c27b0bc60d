/*
 * Holds one immutable set of two factories, built once per instance and returned by
 * getTypeAdapterFactories. Each factory from TypeAdapters.newFactory matches only its exact class
 * and stores the value as a JSON string through byString.
 */
package org.tmatesoft.subgit.stash.mirror.json;

import ch.qos.logback.classic.Level;

import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.function.Function;

/**
 * Adapters for the setting values that Gson cannot bind by reflection: a file travels as its path
 * and a log level as its name.
 */
public class SgJsonAdapterFactoryService implements ISgJsonAdapterFactoryService {

    private final Set<TypeAdapterFactory> factories = Set.of(
            TypeAdapters.newFactory(File.class, byString(File::new)),
            TypeAdapters.newFactory(Level.class, byString(Level::toLevel)));

    @Override
    public Set<TypeAdapterFactory> getTypeAdapterFactories() {
        return factories;
    }

    /**
     * Writes toString() and reads by passing the string to parse; nullSafe maps null to JSON null
     * both ways. A File thus keeps its path as given, and Level.toLevel maps an unknown name to
     * DEBUG.
     */
    private static <T> TypeAdapter<T> byString(Function<String, T> parse) {
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                out.value(value.toString());
            }

            @Override
            public T read(JsonReader in) throws IOException {
                return parse.apply(in.nextString());
            }
        }.nullSafe();
    }
}
