package com.selvivia.bsparse.helpers

import com.selvivia.bsparse.vo.SelectionVO

/**
 * One row of a flattened selection tree. [parentPath] holds, per ancestor level from the root, whether
 * that ancestor was the last of its siblings.
 */
data class SelectionTreeNode(
    val selection: SelectionVO,
    val depth: Int,
    val isLastChild: Boolean,
    val parentPath: List<Boolean>,
)

/**
 * The tree lines drawn before a nested row: a bar for each ancestor below the root that has later
 * siblings, then the row's own branch.
 */
fun getTreePrefix(node: SelectionTreeNode): String =
    node.parentPath.drop(1).joinToString("") { if (it) "   " else "│  " } +
        if (node.isLastChild) "└─ " else "├─ "
