/*
 * Wraps another warning class and appends a fixed suffix to both its internal and its user name,
 * while every flag comes from the wrapped class. getMainWarningClass exposes the wrapped class,
 * and equality and hashing rest only on the combined name.
 */
package ru.lanbetor.svace.warning;

import ru.lanbetor.svace.util.debug.DebugSerializable;

public class WarningClassWithSuffix implements WarningClass, DebugSerializable {
    private final WarningClass mainClass;
    private final String suffix;

    public WarningClassWithSuffix(WarningClass mainClass, String suffix) {
        this.mainClass = mainClass;
        this.suffix = suffix;
    }

    @Override
    public String getName() {
        return mainClass.getName() + suffix;
    }

    @Override
    public String getUserName() {
        return mainClass.getUserName() + suffix;
    }

    @Override
    public boolean isTestWarning() {
        return mainClass.isTestWarning();
    }

    @Override
    public boolean isTestStatusWarning() {
        return mainClass.isTestStatusWarning();
    }

    @Override
    public boolean isDebugWarning() {
        return mainClass.isDebugWarning();
    }

    @Override
    public boolean isStatistic() {
        return mainClass.isStatistic();
    }

    @Override
    public boolean isExternal() {
        return mainClass.isExternal();
    }

    @Override
    public WarningClass getMainWarningClass() {
        return mainClass;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
          return true;
        }

        if (!(o instanceof WarningClassWithSuffix)) {
          return false;
        }

        WarningClassWithSuffix that = (WarningClassWithSuffix)o;
        // Only the concatenated name counts: a wrapper of "AB" with suffix "C" equals a wrapper of
        // "A" with suffix "BC", yet a class named "ABC" that is not a wrapper is never equal to
        // either.
        return this.getName().equals(that.getName());
    }

    @Override
    public int hashCode() {
        // Hashes the same combined name that equals compares, so equal wrappers share a hash code.
        return getName().hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
