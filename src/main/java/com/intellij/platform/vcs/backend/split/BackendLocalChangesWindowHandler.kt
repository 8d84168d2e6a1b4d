/*
 * Mirrors the project's local changes tree into a client-facing model for one session. Each
 * rebuild builds the changes tree from ChangeListManager with the session's grouping, flattens it
 * into numbered nodes, and sends only added and removed ids to model.tree. Change-list events go
 * through a merging queue, while grouping changes rebuild at once. A map from id to browser node
 * lets diff requests from the client resolve back to a Change. The companion keeps a string table
 * that decryptString decodes lazily.
 */
package com.intellij.platform.vcs.backend.split

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.vcs.VcsBundle
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeListAdapter
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.changes.ChangeListManagerImpl
import com.intellij.openapi.vcs.changes.actions.diff.ShowDiffAction
import com.intellij.openapi.vcs.changes.ui.ChangesBrowserNode
import com.intellij.openapi.vcs.changes.ui.ChangesGroupingSupport
import com.intellij.openapi.vcs.changes.ui.ChangesTree
import com.intellij.openapi.vcs.changes.ui.ChangesViewContentManager
import com.intellij.openapi.vcs.changes.ui.TreeModelBuilder
import com.intellij.util.ui.tree.TreeUtil
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.LocalChangesWindowModel
import com.jetbrains.rd.ide.model.RdLocalChangesItem
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeNode

class BackendLocalChangesWindowHandler(
  private val session: ClientProjectSession,
  lifetime: Lifetime,
  val model: LocalChangesWindowModel,
) {
  /**
   * The queue and the change-list listener are registered on this disposable, so both stop when
   * the lifetime ends.
   */
  private val disposable: Disposable = lifetime.createNestedDisposable()
  /**
   * Updates queued within a 300 ms window are merged; the queue starts active and has no modality
   * component.
   */
  private val queue: MergingUpdateQueue = MergingUpdateQueue(decryptString(862100701, 862120389, 8979914519854L.toInt()), 300, true, null, disposable)

  private val groupingSupport = ChangesGroupingSupport(session.project, this, false)
  /**
   * Only ever pre-incremented, so ids handed out by rebuildTree are not repeated across rebuilds.
   */
  private var lastNodeId: Int = 0
  /**
   * Holds only non-helper nodes, so getNodeById and showDiffFor return null or nothing for helper
   * ids.
   */
  private var idToDataMap = emptyMap<Int, ChangesBrowserNode<*>>()
  private var roots = emptyList<Node>()

  fun getNodeById(id: Int): ChangesBrowserNode<*>? = idToDataMap[id]

  fun getGroupingSupport(): ChangesGroupingSupport = groupingSupport

  init {
    // The client asks for a diff by node id, which is resolved through idToDataMap.
    model.showDiff.set { showDiffFor(it) }

    groupingSupport.setGroupingKeysOrSkip(ChangesTree.DEFAULT_GROUPING_KEYS.toSet())
    // Grouping changes rebuild synchronously rather than through the queue, and the title is left
    // as is.
    groupingSupport.addPropertyChangeListener { rebuildTree() }

    val changeListManager = ChangeListManager.getInstance(session.project)
    changeListManager.addChangeListListener(object : ChangeListAdapter() {
      override fun changeListsChanged() {
        scheduleUpdate()
      }
    }, disposable)

    // The initial tree and title are published before any change-list event arrives.
    rebuildTree()
    updateTitle()
  }

  private fun scheduleUpdate() {
    // Each call creates an update with the same identity, so the queue collapses a burst of
    // change-list events into one rebuild and one title refresh.
    queue.queue(Update.create(decryptString(-100521414, -100506560, 132143359312847L.toInt())) {
      rebuildTree()
      updateTitle()
    })
  }

  private fun updateTitle() {
    val contentManager = ChangesViewContentManager.getInstance(session.project)
    // When no content with that name is registered, the title falls back to a bundle message.
    val content = contentManager.findContent(decryptString(1918406970, 1918434244, 136840034613452L.toInt()))
    model.title.set(content?.displayName ?: VcsBundle.message(decryptString(1918406971, 1918418211, 136840034613452L.toInt())))
  }

  private fun rebuildTree() {
    // Runs under the session's client id, so the managers it reads resolve for this client.
    ClientId.withClientId(session.clientId) {
      val changeListManager = ChangeListManagerImpl.getInstanceImpl(session.project)
      val treeModel = TreeModelBuilder(session.project, groupingSupport.grouping)
        .setChangeLists(changeListManager.changeLists, false, null)
        .setLocallyDeletedPaths(changeListManager.deletedFiles)
        .setModifiedWithoutEditing(changeListManager.modifiedWithoutEditing)
        .setSwitchedFiles(changeListManager.switchedFilesMap)
        .setSwitchedRoots(changeListManager.switchedRoots)
        .setLockedFolders(changeListManager.lockedFolders)
        .setLogicallyLockedFiles(changeListManager.logicallyLockedFolders)
        .setUnversioned(changeListManager.unversionedFilesPaths)
        .build()

      val newRoots = mutableListOf<Node>()
      val nodeToTreeNode = mutableMapOf<TreeNode, Node>()

      val idToNodeMap = mutableMapOf<Int, Node>()
      val renderer = NodeModelRenderer(session.project)
      // Pre-order traversal visits a parent before its children, so nodeToTreeNode[node.parent] is
      // already filled. Direct children of the skipped root find no entry and become roots.
      TreeUtil.treeNodeTraverser(treeModel.root as DefaultMutableTreeNode).preOrderDfsTraversal().forEach { node ->
        node as ChangesBrowserNode<*>
        if (node != treeModel.root) {
          val nodeId = ++lastNodeId
          val presentationModel = node.toPresentationModel(renderer)
          val treeNode = Node(nodeId, presentationModel)
          nodeToTreeNode[node] = treeNode
          idToNodeMap[nodeId] = treeNode
          val parent = nodeToTreeNode[node.parent]
          if (parent == null) {
            newRoots.add(treeNode)
          }
          else {
            parent.children.add(treeNode)
          }
        }
      }

      // Must run before roots is replaced, because it compares the previous roots with the new
      // ones.
      tryReuseOldIds(roots, newRoots)
      tryReuseOldLeafNodes(roots, newRoots)
      roots = newRoots

      val newIdToDataMap = mutableMapOf<Int, ChangesBrowserNode<*>>()
      // Reads treeNode.nodeId after the reuse step, so the map uses the final ids.
      for ((node, treeNode) in nodeToTreeNode) {
        // Helper nodes are not mapped to browser nodes
        if (treeNode.presentation.isHelperNode) continue
        val oldNode = newIdToDataMap.put(treeNode.nodeId, node as ChangesBrowserNode<*>)
        // Two browser nodes must never share an id.
        assert(oldNode == null) {
          decryptString(-1466503779, 1466506702, 105571762635875L.toInt()) + treeNode +
          decryptString(-1466503780, 1466519259, 105571762635875L.toInt()) + oldNode
        }
      }
      idToDataMap = newIdToDataMap

      // Only the difference is sent. For example, current ids {1,2,3} and new ids {2,3,4} remove 1
      // and put 4, and entries 2 and 3 are not resent.
      val newNodesIds = nodeToTreeNode.values.mapTo(LinkedHashSet()) { it.nodeId }
      val currentNodesIds = model.tree.nodes.keys
      currentNodesIds.minus(newNodesIds).forEach {
        model.tree.nodes.remove(it)
      }
      newNodesIds.minus(currentNodesIds).forEach { id ->
        val node = idToNodeMap[id]!!
        model.tree.nodes.put(node.nodeId,
                             RdLocalChangesItem(node.children.map { it.nodeId },
                                                node.presentation.text, node.presentation.icon, node.presentation.isHelperNode,
                                                node.presentation.backgroundColor))
      }
      // Roots are set after the node entries, so every root id already has an entry in
      // model.tree.nodes.
      model.tree.roots.set(roots.map { it.nodeId })
    }
  }

  private fun showDiffFor(nodeId: Int) {
    val node = idToDataMap[nodeId] ?: return
    // Nodes whose user object is not a Change, such as grouping nodes, open no diff.
    val change = node.userObject as? Change ?: return
    ShowDiffAction.showDiffForChange(session.project, listOf(change))
  }

  companion object {
    private val SEGMENT_MASKS = intArrayOf(121, 26, 16, 89, 89, 74, 9)

    private val KEY_SHIFTS = intArrayOf(
      193, 155, 32, 51, 159, 37, 38, 59, 223, 240, 215, 119, 253, 171, 6, 34,
      172, 214, 246, 85, 203, 227, 156, 27, 118, 23, 238, 132, 70, 20, 48, 82,
      122, 160, 9, 161, 145, 134, 29, 210, 163, 126, 174, 130, 46, 151, 33, 169,
      84, 157, 18, 255, 72, 187, 247, 183, 186, 228, 162, 65, 22, 113, 110, 241,
      221, 166, 131, 220, 180, 73, 60, 79, 78, 39, 244, 17, 152, 111, 100, 15,
      176, 105, 190, 197, 153, 57, 49, 58, 0, 93, 250, 83, 117, 189, 188, 235,
      86, 239, 191, 64, 94, 158, 12, 185, 68, 115, 218, 81, 141, 179, 202, 251,
      44, 149, 30, 31, 26, 173, 252, 170, 95, 21, 184, 104, 55, 116, 206, 123,
      41, 53, 77, 97, 142, 167, 80, 150, 3, 4, 61, 248, 225, 135, 76, 28,
      137, 96, 14, 231, 89, 91, 67, 146, 139, 192, 120, 42, 230, 212, 56, 233,
      219, 207, 198, 114, 2, 133, 50, 54, 243, 194, 87, 254, 24, 125, 236, 140,
      90, 245, 7, 71, 226, 66, 129, 40, 154, 106, 242, 63, 124, 181, 107, 16,
      164, 11, 175, 177, 69, 13, 138, 98, 74, 195, 168, 5, 75, 232, 8, 136,
      196, 112, 216, 101, 19, 213, 178, 45, 229, 208, 121, 1, 10, 92, 199, 102,
      35, 25, 88, 144, 182, 52, 128, 147, 234, 204, 165, 109, 201, 249, 36, 108,
      99, 237, 143, 224, 209, 217, 222, 148, 103, 211, 62, 43, 205, 200, 47, 127,
    )

    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    // Splits the length-prefixed blobs into the encoded string table
    init {
      // The table has 16 slots, and count fills them in order across both blobs.
      val strings = arrayOfNulls<String>(16)
      var count = 0
      // Each triple holds a blob, the length of its first segment and a byte key. Every char is
      // XORed with the key combined with a mask that cycles every 7 positions.
      for ((blob, firstLength, key) in listOf(Triple("-------\u0000\u0000\u0016`ï\u0084\u0015¹Ü\u008dð\u0090\u001aßñ\u0016bX?¹UæÅs±\u0000\u000bûç\u000fKì®\u008eAa½~\u000d3øî÷ôã\u000f\u0011\u0081\u0007\u0011lª\u0013Ìv5&\u008f×@XL.¨I\u009dýû\u0017ßÁ.\u0000\u0000\u0000\u0000\u0000\u0000", 7, 90), Triple("\u000bÅ\u0022ÕÈ\u0099Þ¸\u00082|\u0096é×\u0005¡\u001f\u0086°¶¿áë\u0016\u000b.ÿümâÍ8\u0002;Xh", 24, 109))) {
        var length = firstLength
        var offset = 0
        while (true) {
          val chars = blob.substring(offset, offset + length).toCharArray()
          for (i in chars.indices) {
            chars[i] = (chars[i].code xor (key xor SEGMENT_MASKS[i % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          offset += length
          if (offset >= blob.length) break
          // Each later segment is preceded by one char giving its length, and the loop skips past
          // that char.
          length = blob[offset].code
          offset++
        }
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(16)
    }

    // Decodes an entry of the string table on first use and caches it
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of index XOR key XOR a constant, so index alone does not pick
      // the entry.
      val slot = (index xor key xor 0xffffe9f0.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The first stored char's low byte selects a shift from KEY_SHIFTS, which both running
        // keys subtract.
        val shift = KEY_SHIFTS[chars[0].code and 0xff]
        val mixed = seed xor key
        // The even key starts from the low byte of seed XOR key, and the odd key starts from the
        // next byte. Each is reduced by the shift and wrapped into 0..255.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key rotates right by 3 within 8 bits and is XORed with the decoded char, so each
            // char depends on the chars before it at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The decoded string is cached, so each slot is decoded only on its first request.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
