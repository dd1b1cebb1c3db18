/*
 * Keeps a two-level registry of view properties, keyed first by a class name and then by property
 * name. register() fills the map. registerAndBind() and bindMethod() also wrap a method in a
 * MethodInvocationHandler built from the CallbackHandler, register it with MethodHooks and record
 * the method on the property. Lookups walk a view's class chain from its runtime class up to
 * Object, so subclasses see properties registered for superclasses. collectPropertyValues() uses
 * the same upward walk to describe a view's properties as a JSON array.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps view class names and property names to ViewProperty objects.
 */
public class PropertyRegistry {
    public static final String className = PropertyRegistry.class.getSimpleName();

    /**
     * The outer key comes from Class.getName() and the inner key is the property name; registering
     * the same pair again replaces the earlier property.
     */
    private final Map<String, Map<String, ViewProperty<?, ?, ?>>> propertiesByClass = new HashMap<String, Map<String, ViewProperty<?, ?, ?>>>();
    private CallbackHandler callbackHandler;

    /**
     * Only logs: a property whose converter produces a Drawable or CustomDrawable but is not an
     * ImageCache image property gets an error, yet it is still registered.
     */
    private static void warnUnsupportedProperty(ViewProperty<?, ?, ?> property) {
        Class<?> type = property.getConverter().getTargetType();
        if (Drawable.class.isAssignableFrom(type) || CustomDrawable.class.isAssignableFrom(type)) {
            if (!ImageCache.isImageProperty(property.getName())) {
                ApptimizeLogger.error(className, MESSAGES[1] + property.getName() + MESSAGES[2]);
            }
        }
    }

    public ViewProperty register(ViewProperty<?, ?, ?> property) {
        boolean test = PersistenceType.enabled;

        // Keyed by the accessor's value type name, the same form lookups take from a view's class,
        // so the property is found for views of that type or its subclasses.
        String clazz = property.getAccessor().getValueType().getName();

        warnUnsupportedProperty(property);
        if (!propertiesByClass.containsKey(clazz)) {
            propertiesByClass.put(clazz, new HashMap<String, ViewProperty<?, ?, ?>>());
        }
        propertiesByClass.get(clazz).put(property.getName(), property);
        if (test) {
            Task.flag = !Task.flag;
        }
        return property;
    }

    /**
     * A null method is only logged at debug level. Otherwise the method is hooked and recorded
     * when a callback handler is set; with no handler nothing is hooked and an error is logged.
     */
    private void attachHandler(ViewProperty<?, ?, ?> property, Method method) {
        if (method == null) {
            ApptimizeLogger.debugQuiet(className, MESSAGES[6] + property);
        } else {
            if (callbackHandler != null) {
                MethodInvocationHandler handler = new MethodInvocationHandler(callbackHandler, property, method);
                MethodHooks.registerHookIfEnabled(method, handler);
                property.setMethod(method);
                if (!PersistenceType.enabled) {
                    return;
                }
            }
            ApptimizeLogger.error(className, MESSAGES[7]);
        }
    }

    /**
     * Registration comes first, so the property is findable even when the accessor has no such
     * method; that case is logged as a warning and the property is still returned.
     */
    public <S, T, V> ViewProperty<S, T, V> registerAndBind(ViewProperty<S, T, V> property) {
        register(property);
        try {
            attachHandler(property, property.getAccessor().getMethod());
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.warningThrowable(className, MESSAGES[0] + property.getName(), e);
        }
        return property;
    }

    public void bindMethod(ViewProperty<?, ?, ?> property, Method method) {
        attachHandler(property, method);
    }

    public ViewProperty<?, ?, ?> findProperty(Object view, String name) {
        return findPropertyInHierarchy(view.getClass(), name);
    }

    /**
     * The most derived class that registers the name wins, so a subclass registration shadows its
     * superclass. For a view of class B extends A with the name registered only under A, B misses
     * and the call recurses to A. Returns null once past Object.
     */
    private ViewProperty<?, ?, ?> findPropertyInHierarchy(Class<?> clazz, String name) {
        if (clazz == null) {
            return null;
        }
        Map<String, ViewProperty<?, ?, ?>> properties = propertiesByClass.get(clazz.getName());
        if (properties != null && properties.containsKey(name)) {
            return properties.get(name);
        } else {
            return findPropertyInHierarchy(clazz.getSuperclass(), name);
        }
    }

    /**
     * Appends one description per registered property at each class level, subclass first. A name
     * registered at two levels appears twice. A null description is logged and skipped.
     */
    public JSONArray collectPropertyValues(View view) {
        boolean test = PersistenceType.enabled;

        Class<?> clazz = view.getClass();
        JSONArray result = new JSONArray();
        while (clazz != null) {
            Map<String, ViewProperty<?, ?, ?>> properties = propertiesByClass.get(clazz.getName());
            if (properties != null || test) {
                for (ViewProperty<?, ?, ?> property : properties.values()) {
                    try {
                        JSONObject attr = property.describe(view);
                        if (attr == null) {
                            ApptimizeLogger.info(className, String.format(MESSAGES[5], property.getName(), view));
                            if (!test) {
                                continue;
                            }
                        }
                        result.put(attr);
                    } catch (PropertyException e) {
                        // unsupported properties are skipped silently unless in strict mode
                        if (e instanceof UnsupportedException && !DebugConfig.strict && !test) {
                            continue;
                        }
                        ApptimizeLogger.verboseThrowable(className, String.format(MESSAGES[4], property.getName(), view), e);
                    } catch (JSONException e) {
                        ApptimizeLogger.infoThrowable(className, String.format(MESSAGES[3], property.getName(), view), e);
                    }
                    if (test) {
                        break;
                    }
                }
            }
            clazz = clazz.getSuperclass();
            if (test) {
                break;
            }
        }
        return result;
    }

    /**
     * Must be set before binding for hooks to be attached; setting it later does not rebind
     * properties bound earlier.
     */
    public void setCallbackHandler(CallbackHandler handler) {
        this.callbackHandler = handler;
    }

    // strings are stored XOR-ed with a five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Decoded once when the class loads. Indices 3 to 5 are String.format patterns taking the
     * property name and the view.
     */
    private static final String[] MESSAGES = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
}
