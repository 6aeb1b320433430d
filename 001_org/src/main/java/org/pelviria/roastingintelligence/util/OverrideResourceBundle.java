package org.pelviria.roastingintelligence.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wraps a bundle and lets single keys be given other texts. Keys without an override come from
 * the wrapped bundle.
 */
public class OverrideResourceBundle extends ResourceBundle {

    private final Map<String, String> _overrides = new ConcurrentHashMap<String, String>();

    public OverrideResourceBundle(ResourceBundle parent) {
        setParent(parent);
    }

    /**
     * Gives the key the text; a later override of the same key replaces the earlier one.
     */
    public void override(String key, String text) {
        _overrides.put(key, text);
    }

    @Override
    protected Object handleGetObject(String key) {
        // null lets ResourceBundle.getObject fall back to the parent
        return _overrides.get(key);
    }

    @Override
    public Enumeration<String> getKeys() {
        final Set<String> keys = new LinkedHashSet<String>(_overrides.keySet());
        if (parent != null) {
            keys.addAll(Collections.list(parent.getKeys()));
        }
        return Collections.enumeration(keys);
    }
}
