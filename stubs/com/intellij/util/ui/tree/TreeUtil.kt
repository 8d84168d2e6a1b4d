// Host platform stand-in.
package com.intellij.util.ui.tree

import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeNode

object TreeUtil {
  class Traverser(private val root: DefaultMutableTreeNode) {
    /**
     * Builds the whole preorder list at once, unlike the platform traverser, whose
     * preOrderDfsTraversal returns a lazily evaluated iterable.
     */
    fun preOrderDfsTraversal(): List<TreeNode> = root.preorderEnumeration().toList()
  }

  fun treeNodeTraverser(root: DefaultMutableTreeNode) = Traverser(root)
}
