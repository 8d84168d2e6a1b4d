/*
 * Tree nodes for the local changes view as sent to the frontend, each with a numeric id, a
 * presentation and children. After a rebuild, the two reuse functions copy ids from the old tree
 * into the new one wherever a node shows the same, so nodes the frontend already knows keep their
 * ids. tryReuseOldIds matches siblings level by level and only when the child ids line up.
 * tryReuseOldLeafNodes then matches the remaining leaves across the whole tree, so a leaf that
 * moved to another parent keeps its id.
 */
package com.intellij.platform.vcs.backend.split

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ui.ChangesBrowserNode
import java.awt.Color
import javax.swing.Icon

/**
 * nodeId is mutable because the reuse functions overwrite it.
 */
class Node(var nodeId: Int, val presentation: NodePresentationModel) {
  val children: MutableList<Node> = mutableListOf()
}

data class NodePresentationModel(val text: String, val icon: Icon?, val isHelperNode: Boolean, val backgroundColor: Color?)

class NodeModelRenderer(val project: Project)

// A helper node only groups others under a plain tag.
fun ChangesBrowserNode<*>.toPresentationModel(renderer: NodeModelRenderer) =
  NodePresentationModel(getTextPresentation(), getIcon(), userObject is String, getBackgroundColor(renderer.project))

// A node keeps the id of the first unused old sibling that shows the same if its children kept that one's children's ids, in order.
fun tryReuseOldIds(oldRoots: List<Node>, newRoots: List<Node>) {
  /**
   * Each old node is removed once matched, so equal siblings cannot share an id. Old [1, 2] and
   * new [3, 4, 5], all equal, give 3→1 and 4→2, and 5 stays 5.
   */
  val unused = oldRoots.toMutableList()
  for (node in newRoots) {
    val old = unused.firstOrNull { it.presentation == node.presentation } ?: continue
    unused.remove(old)
    // Children are handled first, so the comparison below sees their reused ids. For example, old
    // parent 1 with child [2] and new parent 9 with child [8]: if 8 becomes 2, then 9 becomes 1.
    tryReuseOldIds(old.children, node.children)
    if (old.children.map { it.nodeId } == node.children.map { it.nodeId }) node.nodeId = old.nodeId
  }
}

// A leaf with a new id takes the id of an unused old leaf anywhere that shows the same.
fun tryReuseOldLeafNodes(oldRoots: List<Node>, newRoots: List<Node>) {
  val oldNodes = oldRoots.flatMap(::subtree)
  val newNodes = newRoots.flatMap(::subtree)
  val oldIds = oldNodes.mapTo(HashSet()) { it.nodeId }
  val usedIds = newNodes.mapTo(HashSet()) { it.nodeId }
  // Old leaves whose ids already occur in the new tree are excluded, so no id is handed out twice.
  val unusedLeaves = oldNodes.filterTo(mutableListOf()) { it.children.isEmpty() && it.nodeId !in usedIds }
  for (leaf in newNodes) {
    // Inner nodes are skipped, as are new leaves whose id already exists in the old tree, such as
    // ids kept by tryReuseOldIds.
    if (leaf.children.isNotEmpty() || leaf.nodeId in oldIds) continue
    val old = unusedLeaves.firstOrNull { it.presentation == leaf.presentation } ?: continue
    unusedLeaves.remove(old)
    leaf.nodeId = old.nodeId
  }
}

/**
 * Pre-order list: the node itself, then each child's subtree in order.
 */
private fun subtree(node: Node): List<Node> = listOf(node) + node.children.flatMap(::subtree)
