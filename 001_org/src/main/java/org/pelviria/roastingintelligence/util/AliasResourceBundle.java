package org.pelviria.roastingintelligence.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.collections4.iterators.EnumerationIterator;
import org.apache.commons.collections4.iterators.IteratorChain;
import org.apache.commons.collections4.iterators.IteratorEnumeration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An aliased resource bundle is an utility class that turns a key into another.
 */
public final class AliasResourceBundle extends ResourceBundle {
  private static final Log _log = LogFactory.getLog(AliasResourceBundle.class);

  private final Map<String, String> _aliases = new HashMap<String, String>();

  public AliasResourceBundle(ResourceBundle parent) {
    setParent(parent);
  }

  @Override
  protected Object handleGetObject(String key) {
    // An alias resolves through the parent when the parent has the target key; otherwise the
    // target string itself is returned as the value, so an alias can map straight to literal text.
    if (_aliases.containsKey(key)) {
      final String targetKey = _aliases.get(key);
      if (parent != null && parent.containsKey(targetKey)) {
        return parent.getObject(targetKey);
      }
      return targetKey;
    }
    // Non-alias keys return null so ResourceBundle.getObject falls back to the parent lookup.
    return null;
  }

  @Override
  public Enumeration<String> getKeys() {
    // Alias keys come first; a key present in both the aliases and the parent is listed twice.
    Iterator<String> it = _aliases.keySet().iterator();
    if (parent != null) {
      it = new IteratorChain<String>(it, new EnumerationIterator<String>(parent.getKeys()));
    }
    return new IteratorEnumeration<String>(it);
  }

  /**
   * Returns an alias builder based on the alias key.
   *
   * @param alias The key of the alias.
   *
   * @return a new alias builder object.
   */
  public Alias alias(String alias) {
    return new Alias(alias);
  }

  /**
   * Returns an alias builder based on the enum value.
   *
   * @param e The enum that will define the alias
   *
   * @return a new alias builder object.
   */
  public Alias alias(Enum<?> e) {
    return new Alias(e.name());
  }

  /**
   * To create aliases we require an alias key. This is a
   * helper object that defines the key of the alias and the
   * method of storing it in the main map.
   *
   */
  public final class Alias {
    private final String _alias;

    /**
     * A new alias.
     */
    private Alias(String alias) {
      if (alias == null) {
        throw new NullPointerException();
      }
      _alias = alias;
    }

    /**
     * This method defines the value of the alias and leaves the alias
     * mapped to that value.
     *
     * @param target The target of this alias.
     */
    public void to(String target) {
      if (target == null) {
        throw new NullPointerException();
      }
      // A later to() for the same alias replaces the earlier target.
      _aliases.put(_alias, target);
    }

    /**
     * Same as {@link #to(String)}. The name lets xgettext extract the target text.
     *
     * @param target The target of this alias.
     */
    public void m_(String target) {
      to(target);
    }
  }
}
