/*
 * A string-to-integer map option stored as comma-separated text alternating keys and values, such
 * as "a,1,b,2". An empty map counts as the default and is stored as the empty string. Lookups
 * return MaybeVal, which is nothing for a missing key; the several-key form returns the first key
 * found, in argument order.
 */
package ru.lanbetor.svace.settings;

import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.MaybeVal;

public class MapStringToIntProp extends OptionProperty implements MapPropI {
    private static final long serialVersionUID = 6822736963899431955L;
    protected final Map<String, Integer> map = CollectionUtils.createHashMap();

    public MapStringToIntProp(String ... comment) {
        super(comment);
    }

    @Override
    public boolean isDefault() {
        return map.isEmpty();
    }

    @Override
    public String storeVal() {
        // Entries come out in the hash map's iteration order, so the stored text has no fixed key
        // order.
        StringBuilder res= new StringBuilder();
        final Set<String> keys = map.keySet();
        for (final String key : keys) {
            res.append(key)
                    .append(",")
                    .append(map.get(key))
                    .append(",");
        }
        // Drops the trailing comma. The max keeps an empty map's text at length zero instead of
        // going negative.
        res.setLength(Math.max(res.length() - 1, 0));
        return res.toString();
    }

    @Override
    public String storeDefaultVal() {
        return "";
    }

    @Override
    public String possibleValuesHint() {
        return "map";
    }

    @Override
    public boolean loadVal(String strVal) {
        // Cleared first, so a failed load leaves the map empty or partly filled rather than
        // holding its old contents.
        map.clear();
        if (strVal.isEmpty()) {
            return true;
        }
        // String.split drops trailing empty strings, so "a,1," splits into two items and loads.
        String[] split = strVal.split(",");
        // An odd count means a key without a value. An empty string, which means an empty map, is
        // accepted above.
        if (split.length % 2 != 0) {
            return false;
        }
        try {
            for (int i = 0; i < split.length; i += 2) {
                // For a duplicate key the last value wins; for example, "a,1,a,2" maps a to 2.
                final int value = Integer.parseInt(split[i+1]);
                map.put(split[i], value);
            }
            return true;
        } catch (final NumberFormatException e) {
            return false;
        }
    }

    @Override
    public void copy(Property orig) {
        final MapStringToIntProp prop = (MapStringToIntProp) orig;
        // The current map is replaced by the entries of the original.
        map.clear();
        map.putAll(prop.map);
    }

    @Override
    public MaybeVal<Integer> getValueIfKeyExists(String key) {
        final Integer res = map.get(key);
        if (res == null) {
            return MaybeVal.nothing();
        } else {
            return MaybeVal.just(res);
        }
    }

    @Override
    public MaybeVal<Integer> getValueIfSomeKeyExists(final String ...keys) {
        // With no keys given, the loop is skipped and nothing is returned.
        MaybeVal<Integer> value = MaybeVal.nothing();
        for (final String key : keys) {
            value = getValueIfKeyExists(key);
            if (!value.isNothing()) {
                return value;
            }
        }
        return value;
    }
}
