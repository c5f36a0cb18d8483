/*
 * A package name paired with a tag, compared by string content so equal pairs match in hash-based
 * collections.
 */
package com.lorrovex;

import java.io.Serializable;

public class PackageKey implements Serializable {
    String packageName;
    String tag;

    public PackageKey(String packageName, String tag) {
        this.packageName = packageName;
        this.tag = tag;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PackageKey) {
            return packageName.contentEquals(((PackageKey) obj).packageName) && tag.contentEquals(((PackageKey) obj).tag);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal keys concatenate to the same string, so their hashes agree.
        return (packageName + tag).hashCode();
    }
}
