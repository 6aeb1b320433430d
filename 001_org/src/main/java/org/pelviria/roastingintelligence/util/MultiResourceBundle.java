/*
 * Chains resource bundles so lookups search them in array order. The key set is the union of all
 * keys, so no bundle has to hold every translation.
 */
package org.pelviria.roastingintelligence.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Looks a key up in several bundles in turn; the first bundle holding the key wins.
 */
public class MultiResourceBundle extends ResourceBundle {

    private final ResourceBundle[] _bundles;

    public MultiResourceBundle(ResourceBundle... bundles) {
        _bundles = bundles;
    }

    @Override
    protected Object handleGetObject(String key) {
        for (ResourceBundle bundle : _bundles) {
            // Checking containsKey first avoids the MissingResourceException that getObject throws
            // for a missing key, letting the search move on to the next bundle.
            if (bundle.containsKey(key)) {
                return bundle.getObject(key);
            }
        }
        // Returning null makes ResourceBundle.getObject try this bundle's parent, if any, and
        // throw MissingResourceException otherwise.
        return null;
    }

    @Override
    public Enumeration<String> getKeys() {
        final Set<String> keys = new LinkedHashSet<String>();
        for (ResourceBundle bundle : _bundles) {
            // The LinkedHashSet lists a key found in several bundles once, in the order first
            // seen.
            keys.addAll(Collections.list(bundle.getKeys()));
        }
        return Collections.enumeration(keys);
    }
}
