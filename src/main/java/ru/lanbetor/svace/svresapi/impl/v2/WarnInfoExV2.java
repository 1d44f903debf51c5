/*
 * Carries the extended part of one warning: its id for matching, the z-rate, the role traces and
 * the user attributes. convertFrom is the only way to build one. It copies the traces into a new
 * list and the attributes into a TreeMap, so the attributes are held sorted by key.
 */
package ru.lanbetor.svace.svresapi.impl.v2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.lanbetor.svace.svresapi.ISvaceSerializable;
import ru.lanbetor.svace.svresapi.RoleTraceInfo;
import ru.lanbetor.svace.svresapi.Warning;

public class WarnInfoExV2 implements ISvaceSerializable {
    private static final long serialVersionUID = -5440848616509249080L;

    private final long id;
    private final double zRate;
    private final List<RoleTraceInfo> traces = new ArrayList<RoleTraceInfo>();
    private final Map<String, String> userAttributes = new TreeMap<String, String>();

    private WarnInfoExV2(long id, double zRate) {
        this.id = id;
        this.zRate = zRate;
    }

    public long getId() {
        return id;
    }

    public double getZRate() {
        return zRate;
    }

    /**
     * Returns the field itself rather than a copy; SvResResultsEx passes it straight to
     * Warning.extend.
     */
    public Map<String, String> getUserAttributes() {
        return userAttributes;
    }

    public List<RoleTraceInfo> getTraces() {
        return traces;
    }


    public static WarnInfoExV2 convertFrom(Warning warn) {
        WarnInfoExV2 res = new WarnInfoExV2(warn.getId(), warn.getZRate());
        res.traces.addAll(warn.getTraces());
        res.userAttributes.putAll(warn.getUserAttributes());
        return res;
    }
}
