/*
 * Orders the ids of a child-to-parent map breadth-first from its roots.
 */
package kd.hr.haos.common.util.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 由 子-父 映射构成的树
 */
public class Tree {

    private final Map<Long, Long> childVsParent;

    public Tree(Map<Long, Long> childVsParent) {
        this.childVsParent = childVsParent;
    }

    /**
     * @return 按层遍历的节点（只含映射中的键）：上级不在映射中的为第一层，上级先于下级
     */
    public List<Long> levelTraverse() {
        List<Long> result = new ArrayList<>();
        // Roots are keys whose parent is not itself a key: {2→1, 3→2, 4→1} gives roots 2 and 4,
        // then 3.
        childVsParent.keySet().stream().filter(id -> !childVsParent.containsKey(childVsParent.get(id))).forEach(result::add);
        for (int i = 0; i < result.size(); i++) {
            Long parent = result.get(i);
            // Each step scans all entries for children of the current node; the contains check
            // keeps ids unique, and keys in a cycle with no root never appear.
            childVsParent.entrySet().stream().filter(entry -> Objects.equals(entry.getValue(), parent))
                .map(Map.Entry::getKey).filter(id -> !result.contains(id)).forEach(result::add);
        }
        return result;
    }
}
