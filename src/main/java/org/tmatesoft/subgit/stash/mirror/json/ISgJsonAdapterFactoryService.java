package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.TypeAdapterFactory;

import java.util.Set;

/**
 * Supplies the type adapter factories that SgJsonService registers on both of its Gson instances.
 */
public interface ISgJsonAdapterFactoryService {

    Set<TypeAdapterFactory> getTypeAdapterFactories();
}
