/*
 * Reports whether a path ends with one of a fixed set of libstdc++ container, algorithm, iterator
 * and string header names.
 */
package ru.lanbetor.svace.util;

public class CppUtils {

    /**
     * Matching is by plain suffix: "/usr/include/bits/stl_map.h" and "mybits/stl_map.h" both give
     * true, while "bits\stl_map.h" gives false because separators are not normalized.
     */
    public static boolean isLikelyStlPath(String path) {
        if (!path.endsWith("bits/stl_algo.h")
                && !path.endsWith("bits/stl_bvector.h")
                && !path.endsWith("bits/stl_heap.h")
                && !path.endsWith("bits/stl_multiset.h")
                && !path.endsWith("bits/stl_map.h")
                && !path.endsWith("bits/stl_multimap.h")
                && !path.endsWith("bits/stl_pair.h")
                && !path.endsWith("bits/stl_deque.h")
                && !path.endsWith("bits/stl_list.h")
                && !path.endsWith("bits/stl_set.h")
                && !path.endsWith("bits/stl_tree.h")
                && !path.endsWith("bits/stl_vector.h")
                && !path.endsWith("bits/stream_iterator.h")
                && !path.endsWith("bits/streambuf_iterator.h")
                && !path.endsWith("bits/basic_string.h")
                && !path.endsWith("bits/vector.tcc")
                && !path.endsWith("bits/deque.tcc")
                && !path.endsWith("tr1_impl/hashtable")) {
            return false;
        }
        return true;
    }
}
