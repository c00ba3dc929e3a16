package net.braritor.lobby.gen;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import net.braritor.mobile.io.json.JSONWriter;

/**
 * Writes game values as JSON. Game objects that have an id are written as that id, so subclasses
 * say how ids are found.
 */
public abstract class JSONGameAccess {

    protected abstract Object getObjectId(Object object);

    protected abstract Object getObjetById(Object id, Class clas);

    /**
     * Writes the object as UTF-8 JSON and flushes. The stream stays open: the caller owns it.
     */
    public void save(OutputStream out, Object object) throws IOException {
        JSONWriter serializer = new JSONWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        saveObject(serializer, object);
        serializer.flush();
    }

    /**
     * Nested values go through saveObject again, so an override sees every one of them.
     */
    protected void saveObject(JSONWriter serializer, Object object) throws IOException {
        if (object == null) {
            serializer.nullValue();
        }
        else if (object instanceof String) {
            serializer.value((String) object);
        }
        else if (object instanceof Number) {
            serializer.value((Number) object);
        }
        else if (object instanceof Boolean) {
            serializer.value(((Boolean) object).booleanValue());
        }
        else if (object instanceof Map) {
            serializer.object();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                serializer.key(String.valueOf(entry.getKey()));
                saveObject(serializer, entry.getValue());
            }
            serializer.endObject();
        }
        else if (object instanceof Collection) {
            serializer.array();
            for (Object item : (Collection<?>) object) {
                saveObject(serializer, item);
            }
            serializer.endArray();
        }
        else if (object.getClass().isArray()) {
            serializer.array();
            for (int i = 0; i < Array.getLength(object); i++) {
                saveObject(serializer, Array.get(object, i));
            }
            serializer.endArray();
        }
        else {
            Object id = getObjectId(object);
            if (id != null) {
                saveObject(serializer, id);
            }
            else {
                saveFields(serializer, object);
            }
        }
    }

    private void saveFields(JSONWriter serializer, Object object) throws IOException {
        serializer.object();
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Synthetic fields, such as an inner class's outer instance, are not the object's own.
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || field.isSynthetic()) continue;
                field.setAccessible(true);
                serializer.key(field.getName());
                try {
                    saveObject(serializer, field.get(object));
                }
                catch (IllegalAccessException ex) {
                    throw new IOException(ex);
                }
            }
        }
        serializer.endObject();
    }
}
