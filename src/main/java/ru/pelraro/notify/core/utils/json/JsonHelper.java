/*
 * Converts between Java objects and org.json values by reflection. write turns a value recursively
 * into a JSONObject, a JSONArray or a plain value. read walks a parsed value back against a
 * declared java.lang.reflect.Type and uses the type arguments of generic fields to choose element
 * types. Both directions visit fields from the concrete class up through its superclasses. Reading
 * builds objects through their no-arg constructor, so a class without one fails with a
 * NoSuchMethodException wrapped in JsonParseException.
 */
package ru.pelraro.notify.core.utils.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lanrabex.annotation.MemberLabel;

/**
 * Writes objects as JSON and reads them back, field by field: every field that is neither static
 * nor transient is a key named like the field. Null fields are left out when writing, and keys
 * without a field are skipped when reading. Enum constants are written as their MemberLabel, or
 * their name when they have none; a name that matches no constant is read as null.
 */
public final class JsonHelper {

    private JsonHelper() {
    }

    @NonNull
    public static String toJson(@Nullable Object object) throws JsonParseException {
        try {
            // String.valueOf gives compact JSON text for an object or array. A top-level String
            // comes back as the bare string, without quotes, and null comes back as the text null.
            return String.valueOf(write(object));
        } catch (JSONException | IllegalAccessException error) {
            throw new JsonParseException(error);
        }
    }

    @Nullable
    public static <T> T fromJson(@NonNull String json, @NonNull Class<T> type) throws JsonParseException {
        try {
            // nextValue accepts any top-level JSON value, so an array or a plain number can be
            // read as well as an object.
            return type.cast(read(new JSONTokener(json).nextValue(), type));
        } catch (JSONException | InstantiationException | IllegalAccessException
                | NoSuchMethodException | InvocationTargetException error) {
            throw new JsonParseException(error);
        }
    }

    private static Object write(Object value) throws JSONException, IllegalAccessException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof Enum) {
            return label((Enum<?>) value);
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Null map values are left out, as null fields are. Keys pass through
                // String.valueOf, so an Integer key 3 becomes "3".
                if (entry.getValue() != null) {
                    object.put(String.valueOf(entry.getKey()), write(entry.getValue()));
                }
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                // Unlike map values, null items stay in place as JSON null, so the positions of
                // the other items are kept.
                array.put(write(item));
            }
            return array;
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            // Array.get boxes primitive elements, so an int[] holding 1 and 2 becomes [1,2].
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(write(Array.get(value, i)));
            }
            return array;
        }
        JSONObject object = new JSONObject();
        // When a subclass and its superclass both declare a field id, the subclass field is
        // visited first and wins through object.has, but only when its value is non-null; a null
        // subclass field lets the superclass value through.
        for (Class<?> type = value.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (isSkipped(field) || object.has(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                Object fieldValue = field.get(value);
                if (fieldValue != null) {
                    object.put(field.getName(), write(fieldValue));
                }
            }
        }
        return object;
    }

    private static Object read(Object value, Type type) throws JSONException, InstantiationException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // A missing value or JSON null gives null for every type, including primitives, whose
        // fields the loop below then leaves untouched.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        Class<?> raw = rawType(type);
        // && binds tighter than ||, so a JSONObject target passes through only when the value is
        // an object; any other value falls through to the final object branch and fails there as a
        // mismatch.
        if (raw == Object.class || raw == JSONObject.class && value instanceof JSONObject) {
            return value;
        }
        if (raw == String.class) {
            // Scalars are accepted and turned into text, so 5 reads as "5" and true as "true";
            // objects and arrays are mismatches.
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                return value.toString();
            }
            throw mismatch(value, type);
        }
        if (raw == Boolean.class || raw == boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            throw mismatch(value, type);
        }
        if (raw == Integer.class || raw == int.class || raw == Long.class || raw == long.class) {
            Number number;
            if (value instanceof Number) {
                number = (Number) value;
            } else if (value instanceof String) {
                try {
                    // A numeric string is accepted too: "42" gives 42, while "4x" is a mismatch.
                    number = new BigDecimal((String) value);
                } catch (NumberFormatException error) {
                    throw mismatch(value, type);
                }
            } else {
                throw mismatch(value, type);
            }
            // intValue and longValue truncate and wrap rather than reject: 3.9 reads as 3, and
            // 4294967297 read into an int gives 1.
            return raw == Integer.class || raw == int.class ? (Object) number.intValue() : (Object) number.longValue();
        }
        if (raw.isEnum()) {
            if (!(value instanceof String)) {
                throw mismatch(value, type);
            }
            // Matching uses the same label that write produces, so a constant carrying a
            // MemberLabel is found only by that label, not by its name.
            for (Object constant : raw.getEnumConstants()) {
                if (label((Enum<?>) constant).equals(value)) {
                    return constant;
                }
            }
            return null;
        }
        if (Map.class.isAssignableFrom(raw)) {
            if (!(value instanceof JSONObject)) {
                throw mismatch(value, type);
            }
            JSONObject object = (JSONObject) value;
            @SuppressWarnings("unchecked")
            Map<String, Object> map = raw.isInterface() ? new LinkedHashMap<String, Object>() : (Map<String, Object>) create(raw);
            // Index 1 is V in Map<K, V>. Keys are always read as strings whatever K is, and a raw
            // Map reads its values as Object.
            Type valueType = typeArgument(type, 1);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, read(object.get(key), valueType));
            }
            return map;
        }
        if (Collection.class.isAssignableFrom(raw) || raw.isArray()) {
            if (!(value instanceof JSONArray)) {
                throw mismatch(value, type);
            }
            JSONArray array = (JSONArray) value;
            if (raw.isArray()) {
                // A generic array such as List<String>[] keeps its element type through
                // GenericArrayType; a plain array uses its component class.
                Type itemType = type instanceof GenericArrayType ? ((GenericArrayType) type).getGenericComponentType() : raw.getComponentType();
                Object result = Array.newInstance(rawType(itemType), array.length());
                for (int i = 0; i < array.length(); i++) {
                    Array.set(result, i, read(array.get(i), itemType));
                }
                return result;
            }
            @SuppressWarnings("unchecked")
            Collection<Object> collection = !raw.isInterface() ? (Collection<Object>) create(raw)
                    : Set.class.isAssignableFrom(raw) ? new LinkedHashSet<Object>() : new ArrayList<Object>();
            Type itemType = typeArgument(type, 0);
            for (int i = 0; i < array.length(); i++) {
                collection.add(read(array.get(i), itemType));
            }
            return collection;
        }
        if (!(value instanceof JSONObject)) {
            throw mismatch(value, type);
        }
        JSONObject object = (JSONObject) value;
        // Fields absent from the JSON keep whatever value the no-arg constructor gave them.
        Object result = create(raw);
        for (Class<?> owner = raw; owner != null && owner != Object.class; owner = owner.getSuperclass()) {
            for (Field field : owner.getDeclaredFields()) {
                // A name declared in both a class and its superclass is set on both fields from
                // the same key.
                if (isSkipped(field) || !object.has(field.getName())) {
                    continue;
                }
                Object fieldValue = read(object.get(field.getName()), field.getGenericType());
                // A null JSON value leaves a primitive field at its default.
                if (fieldValue != null || !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(result, fieldValue);
                }
            }
        }
        return result;
    }

    private static boolean isSkipped(Field field) {
        int modifiers = field.getModifiers();
        // Synthetic fields, such as the outer-instance reference of an inner class, are skipped as
        // well, so they are neither written nor read.
        return Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic();
    }

    private static String label(Enum<?> constant) {
        try {
            // getField finds the public static field behind each constant, where the annotation
            // sits; a constant with its own body still resolves through getDeclaringClass.
            MemberLabel label = constant.getDeclaringClass().getField(constant.name()).getAnnotation(MemberLabel.class);
            return label != null ? label.value() : constant.name();
        } catch (NoSuchFieldException error) {
            return constant.name();
        }
    }

    private static Object create(Class<?> type) throws NoSuchMethodException, InstantiationException,
            IllegalAccessException, InvocationTargetException {
        Constructor<?> constructor = type.getDeclaredConstructor();
        // setAccessible lets private and package-private no-arg constructors be used.
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static Class<?> rawType(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        // For a generic array type, an empty array of the element's raw type is created only to
        // obtain its Class.
        if (type instanceof GenericArrayType) {
            return Array.newInstance(rawType(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        }
        if (type instanceof WildcardType) {
            // ? extends Number maps to Number; ? super T has Object as its upper bound.
            return rawType(((WildcardType) type).getUpperBounds()[0]);
        }
        // Type variables end here as Object, so a field of type T receives the raw org.json value
        // unchanged.
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (index < arguments.length) {
                return arguments[index];
            }
        }
        // A raw type or an index out of range reads elements as Object, that is, as raw org.json
        // values.
        return Object.class;
    }

    private static JsonParseException mismatch(Object value, Type type) {
        // Reading "yes" into a Boolean gives: Expected class java.lang.Boolean but was String:
        // yes.
        return new JsonParseException("Expected " + type + " but was " + value.getClass().getSimpleName() + ": " + value);
    }
}
