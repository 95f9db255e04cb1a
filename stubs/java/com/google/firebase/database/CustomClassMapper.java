// STAND-IN: Firebase Realtime Database's object mapping (firebase-database's CustomClassMapper, not served here).
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Objects to stored values and back, as Firebase maps them: an object's properties are its public
 * fields and public getters; null properties are not stored, so on reading an absent property keeps
 * what the no-arg constructor gave it, and unknown ones are skipped. Numbers are stored as Long (or
 * Double when not whole), enums as their names, lists as children "0", "1", ... .
 */
final class CustomClassMapper {
    private CustomClassMapper() {
    }

    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && !Double.isInfinite(number) ? (Object) (long) number : (Object) number;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        Map<String, Object> node = new TreeMap<>(Query.KEYS);
        try {
            if (value instanceof List) {
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    put(node, String.valueOf(i), list.get(i));
                }
            } else if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    put(node, (String) entry.getKey(), entry.getValue());
                }
            } else {
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                        put(node, field.getName(), field.get(value));
                    }
                }
                // Annotations are ignored here. Firebase's mapper leaves out members marked
                // @Exclude and renames those marked @PropertyName, both when writing and when
                // reading.
                for (Method method : value.getClass().getMethods()) {
                    String property = getterProperty(method);
                    if (property != null) {
                        put(node, property, method.invoke(value));
                    }
                }
            }
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new DatabaseException("Failed to serialize " + value.getClass().getName(), e);
        }
        return node.isEmpty() ? null : node;
    }

    private static void put(Map<String, Object> node, String key, Object value) {
        Object child = toNode(value);
        if (child != null) {
            node.put(key, child);
        }
    }

    private static String getterProperty(Method method) {
        String name = method.getName();
        int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
        if (prefix == 0 || name.length() == prefix || method.getParameterCount() != 0 || method.getReturnType() == void.class
                || Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class) {
            return null;
        }
        return Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
    }

    static Object convert(Object node, Type type) {
        if (node == null) {
            return null;
        }
        Class<?> target = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        try {
            if (target == String.class) {
                return (String) node;
            } else if (target == Boolean.class || target == boolean.class) {
                return (Boolean) node;
            } else if (target == Integer.class || target == int.class) {
                return ((Number) node).intValue();
            } else if (target == Long.class || target == long.class) {
                return ((Number) node).longValue();
            } else if (target == Double.class || target == double.class) {
                return ((Number) node).doubleValue();
            } else if (target == Float.class || target == float.class) {
                return ((Number) node).floatValue();
            } else if (target.isEnum()) {
                return Enum.valueOf(target.asSubclass(Enum.class), (String) node);
            }
            // Firebase's getValue also accepts a Map target and gives the raw value for Object.
            // Here a Map target throws DatabaseException, and Object is built like any other
            // class.
            Map<?, ?> children = (Map<?, ?>) node;
            if (List.class.isAssignableFrom(target)) {
                Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
                List<Object> list = new ArrayList<>();
                // Children are taken in key order with gaps closed up, so children "0" and "2"
                // give a list of two. Firebase puts null at a missing index.
                for (Object child : children.values()) {
                    list.add(convert(child, element));
                }
                return list;
            }
            Constructor<?> constructor = target.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            for (Map.Entry<?, ?> child : children.entrySet()) {
                // Only public fields are set here. Firebase's mapper also uses public setters, so
                // a setter-only property keeps its constructor value in this stub.
                Field field = field(target, (String) child.getKey());
                if (field != null) {
                    field.set(object, convert(child.getValue(), field.getGenericType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new DatabaseException("Failed to convert a value of type " + node.getClass().getName() + " to " + target.getName(), e);
        }
    }

    private static Field field(Class<?> type, String name) {
        try {
            Field field = type.getField(name);
            int modifiers = field.getModifiers();
            return Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || Modifier.isTransient(modifiers) ? null : field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }
}
