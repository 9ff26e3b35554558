/*
 * The wire codec: turns the API request records into JSON and the panel's answers back into
 * records, on one shared Gson. Fields are named exactly as the record components are, and null
 * components are left out of the JSON; on reading, a missing field arrives as null (0/false for
 * primitives) and the records' own constructors supply their defaults. A SyncEvent carries its
 * kind as a "type" field holding its type token (join, info, quit), written first, and is read
 * back into the variant that token names. Nothing here throws: a value that cannot be written or
 * a body that cannot be read gives null, with one debug line through the sink KordonCore installs.
 */
package com.rallavel.plugin.common.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.rallavel.plugin.common.api.dto.SyncEvent;

import java.io.IOException;
import java.util.Map;
import java.util.function.Consumer;

/**
 * JSON for the {@code common.api.dto} records (and any other plain record).
 *
 * <pre>{"type":"quit","sid":"s1","ago":1500,"reason":"kicked"}</pre>
 */
public final class Json {

    /** The field that names a sync event's kind. */
    static final String TYPE = "type";

    /**
     * Thread-safe and shared. HTML escaping is off: the JSON goes to the panel and to debug
     * lines, never into a page, and "&" and "=" read better as themselves.
     */
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .registerTypeAdapterFactory(new SyncEvents())
            .create();

    /** Where failures are told; null until KordonCore installs its console, and after stop. */
    private static volatile Consumer<String> debug;

    private Json() {
    }

    /**
     * Installs the sink for debug lines, or removes it with {@code null}.
     */
    public static void debugLog(Consumer<String> sink) {
        debug = sink;
    }

    /**
     * @return the JSON text of {@code value}, or {@code null} when it cannot be written
     */
    public static String toJson(Object value) {
        try {
            return GSON.toJson(value);
        } catch (RuntimeException e) {
            tell("not written: " + name(value == null ? null : value.getClass()), e);
            return null;
        }
    }

    /**
     * @return the {@code type} read from {@code json}, or {@code null} for a null or blank body
     *         and for one that does not read as that type
     */
    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            // The body itself is not repeated: it may carry addresses, and the caller logs it
            // masked when it wants it.
            tell("not read as " + name(type), e);
            return null;
        }
    }

    private static void tell(String what, RuntimeException e) {
        Consumer<String> sink = debug;
        if (sink == null) {
            return;
        }
        try {
            // Gson's messages end in a second line with a troubleshooting link: one line is enough.
            String message = String.valueOf(e.getMessage()).lines().findFirst().orElse("");
            sink.accept("json: " + what + ": " + e.getClass().getSimpleName() + ": " + message);
        } catch (RuntimeException ignored) {
            // A failing log sink must not turn a null answer into a throw.
        }
    }

    private static String name(Class<?> type) {
        return type == null ? "null" : type.getSimpleName();
    }

    /**
     * The SyncEvent hierarchy: written as the variant's own fields after a {@code "type"} token,
     * read by that token. Serves the interface and each variant alike, so a variant written on
     * its own carries its token too.
     */
    private static final class SyncEvents implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> raw = type.getRawType();
            if (!SyncEvent.class.isAssignableFrom(raw)) {
                return null;
            }
            // The plain record adapters, skipping this factory so they don't come back here.
            Map<String, TypeAdapter<?>> variants = Map.of(
                    SyncEvent.JOIN, gson.getDelegateAdapter(this, TypeToken.get(SyncEvent.Join.class)),
                    SyncEvent.INFO, gson.getDelegateAdapter(this, TypeToken.get(SyncEvent.Info.class)),
                    SyncEvent.QUIT, gson.getDelegateAdapter(this, TypeToken.get(SyncEvent.Quit.class)));
            TypeAdapter<JsonElement> tree = gson.getAdapter(JsonElement.class);

            TypeAdapter<SyncEvent> adapter = new TypeAdapter<>() {
                @Override
                public void write(JsonWriter out, SyncEvent event) throws IOException {
                    if (event == null) {
                        out.nullValue();
                        return;
                    }
                    JsonObject object = new JsonObject();
                    object.addProperty(TYPE, event.type());
                    JsonObject fields = variant(event.type()).toJsonTree(event).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
                        object.add(field.getKey(), field.getValue());
                    }
                    // Nulls in the tree are dropped here, by the writer, like everywhere else.
                    tree.write(out, object);
                }

                @Override
                public SyncEvent read(JsonReader in) throws IOException {
                    JsonElement element = tree.read(in);
                    if (element == null || element.isJsonNull()) {
                        return null;
                    }
                    if (!element.isJsonObject()) {
                        throw new JsonParseException("a sync event is an object");
                    }
                    JsonElement token = element.getAsJsonObject().get(TYPE);
                    String kind = token != null && token.isJsonPrimitive() ? token.getAsString() : null;
                    if (kind == null || !variants.containsKey(kind)) {
                        throw new JsonParseException("unknown sync event type: " + kind);
                    }
                    // The "type" field has no component to land in and is skipped by the record adapter.
                    SyncEvent event = variant(kind).fromJsonTree(element);
                    if (!raw.isInstance(event)) {
                        throw new JsonParseException("a " + kind + " event where a " + raw.getSimpleName() + " was expected");
                    }
                    return event;
                }

                @SuppressWarnings("unchecked")
                private TypeAdapter<SyncEvent> variant(String kind) {
                    // Keyed by the token each variant reports, so the cast holds.
                    return (TypeAdapter<SyncEvent>) variants.get(kind);
                }
            };
            @SuppressWarnings("unchecked")
            TypeAdapter<T> typed = (TypeAdapter<T>) adapter;
            return typed;
        }
    }
}
