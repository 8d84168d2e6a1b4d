/*
 * Tests for the split backend, run against the stubs. InlineCompletionTest registers a provider
 * that reverses the editor text, then checks suggestions, hiding and tooltip actions through the
 * remote API. LocalChangesTest checks the published tree, id reuse across a rebuild, and that
 * updates stop with the lifetime. DiffTest checks chain extraction, navigatables and tab names.
 * The project and editor are top-level and shared, so state kept per editor carries across tests.
 */
import com.intellij.codeInsight.inline.completion.*
import com.intellij.codeInsight.inline.completion.backend.split.*
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker.ShownEvents.FinishType
import com.intellij.codeInsight.inline.completion.session.*
import com.intellij.codeInsight.inline.completion.split.*
import com.intellij.codeWithMe.ClientId
import com.intellij.diff.chains.*
import com.intellij.diff.editor.*
import com.intellij.diff.tools.util.side.*
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.*
import com.intellij.openapi.vcs.changes.ui.ChangesViewContentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.vcs.backend.split.*
import com.intellij.platform.vcs.backend.split.diff.*
import com.intellij.ui.content.Content
import com.jetbrains.rd.ide.model.LocalChangesWindowModel
import com.jetbrains.rd.ide.model.diffViewer.*
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import kotlin.test.*

val project = Project("p")
/**
 * "f((" reversed is "((f", which is the suggestion the first test expects.
 */
val editor = Editor(project, "f((")
/**
 * Each change has only an after revision for its path.
 */
fun changes(vararg paths: String) = paths.map { Change(null, ContentRevision(VirtualFile(it))) }

class InlineCompletionTest {
  val api = BackendInlineCompletionRemoteApiImpl()
  val id = InlineCompletionSessionId(7)
  var performed = ""

  init {
    // The provider list is global and the handler uses its first entry, so it is cleared before
    // each test instance registers its own provider.
    InlineCompletionProvider.providers.clear()
    InlineCompletionProvider.providers.add(object : InlineCompletionProvider {
      override val providerPresentation = InlineCompletionProviderPresentation {
        listOf(object : AnAction("Accept") {
          override fun actionPerformed(e: AnActionEvent) = run { performed = e.place + e.dataContext.getData("editor") }
        })
      }
      override fun getSuggestion(request: InlineCompletionRequest) = flowOf(request.editor.text.reversed())
    })
    // A new handler replaces the previous test's handler for the shared editor.
    BackendInlineCompletionHandler(editor)
  }

  suspend fun suggest(version: Int = editor.version) = api.getBackendSuggestion(editor.editorId, id, version).flow.toList()

  /**
   * With the flag set to "false" through a system property, both events and suggestions are
   * expected to be empty. A version one below the current one, and the unknown editor id -1, are
   * also expected to give nothing.
   */
  @Test fun `suggestions only for the expected editor version, a known editor and the split flag on`() = runBlocking {
    assertEquals(listOf(SignedInlineCompletionSuggestion(id, "((f")), suggest())
    System.setProperty("inline.completion.split.backend", "false")
    val results = api.getBackendEvents(editor.editorId).flow.toList() + suggest()
    // The property is cleared before the assertion, so the flag is on again even if the assertion
    // fails.
    System.clearProperty("inline.completion.split.backend")
    assertEquals(emptyList(), results + suggest(editor.version - 1) + api.getBackendEvents(EditorId(-1)).flow.toList())
  }

  @Test fun `hide emits an event and ends the session`() = runBlocking {
    suggest()
    // UNDISPATCHED subscribes the collector before hideFromFrontend emits. Without it the event
    // could be missed.
    val event = async(start = CoroutineStart.UNDISPATCHED) { api.getBackendEvents(editor.editorId).flow.first() }
    api.hideFromFrontend(editor.editorId, id, FinishType.SELECTED)
    // withTimeout bounds the wait if the event never arrives.
    assertEquals(InlineCompletionBackendEvent.Hide(id, FinishType.SELECTED), withTimeout(5000) { event.await() })
    assertNull(InlineCompletionSession.getOrNull(editor))
  }

  @Test fun `tooltip action runs only when index and name match`() = runBlocking {
    suggest()
    // The index matches but the name does not, so performed must stay empty.
    api.invokeTooltipAction(editor.editorId, id, InlineCompletionTooltipAction(0, "Reject"))
    assertEquals("", performed)
    api.invokeTooltipAction(editor.editorId, id, InlineCompletionTooltipAction(0, "Accept"))
    // Success shows the action received the "TooltipMenu" place and the editor from the data
    // context.
    assertEquals("TooltipMenu$editor", performed)
  }
}

class LocalChangesTest {
  val lists = ChangeListManagerImpl.getInstanceImpl(project)
  val model = LocalChangesWindowModel()

  /**
   * single fails the test if no node, or more than one, shows the given text.
   */
  fun ids(vararg texts: String) = texts.map { text -> model.tree.nodes.entries.single { it.value.text == text }.key }
  fun children(text: String) = model.tree.nodes[ids(text)[0]]!!.children
  fun update(vararg changeLists: LocalChangeList) {
    lists.changeLists = changeLists.toList()
    // The sleep of 700 ms gives the rebuild time to reach the model before the assertions run.
    repeat(2) { lists.fireChangeListsChanged() }
    Thread.sleep(700)
  }

  @Test fun `publishes the tree, rebuilds it keeping ids, and stops with the lifetime`() {
    val (a, b, c) = changes("/d/a", "/d/b", "/e/c")
    lists.changeLists = listOf(LocalChangeList("L1", listOf(a, b)), LocalChangeList("L2", listOf(c)))
    lists.unversionedFilesPaths = listOf(VirtualFile("/u"))
    val lifetime = Lifetime()
    val handler = BackendLocalChangesWindowHandler(ClientProjectSession(project, ClientId("c")), lifetime, model)
    // With no content registered yet, the title is expected to be "Local Changes".
    assertEquals("Local Changes", model.title.valueOrNull)
    assertEquals(ids("L1", "L2", "Unversioned Files"), model.tree.roots.valueOrNull)
    // With directory grouping on, L1's only child is the "/d" directory node that holds a and b.
    assertEquals(ids("/d"), children("L1"))
    handler.getGroupingSupport()["directory"] = false
    assertEquals(ids("a", "b"), children("L1"))
    // The "Unversioned Files" root is expected to have no node behind its id.
    assertNull(handler.getNodeById(ids("Unversioned Files")[0]))
    model.showDiff(ids("b")[0])
    val diff = FileEditorManager.getInstance(project).openFiles.last() as ChainDiffVirtualFile
    assertEquals(listOf("b"), diff.getChain().requests.map { it.process().title })

    // Ids are captured before b moves. After the rebuild, a, b, c, Unversioned Files and /u keep
    // their ids. L1 and L2 both get new ids, because their child ids changed from [a, b] to [a]
    // and from [c] to [c, b].
    val kept = ids("a", "b", "c", "Unversioned Files", "/u")
    val (l1, l2) = ids("L1", "L2")
    ChangesViewContentManager.getInstance(project).contents.add(Content("Local Changes", "Changes: 3"))
    update(LocalChangeList("L1", listOf(a)), LocalChangeList("L2", listOf(c, b)))
    // The title now comes from the display name of the content named "Local Changes".
    assertEquals("Changes: 3", model.title.valueOrNull)
    assertEquals(kept, ids("a", "b", "c", "Unversioned Files", "/u"))
    assertEquals(ids("c", "b"), children("L2"))
    assertTrue(l1 !in model.tree.nodes && l2 !in model.tree.nodes)

    lifetime.terminate()
    val nodes = model.tree.nodes.toMap()
    // After terminate, a further update is expected to leave the nodes exactly as they were.
    update()
    assertEquals(nodes, model.tree.nodes)
  }

  @Test fun `equal siblings never share an id`() {
    fun nodes(vararg ids: Int) = ids.map { Node(it, NodePresentationModel("x", null, false, null)) }
    val new = nodes(3, 4, 5)
    tryReuseOldIds(nodes(1, 2), new)
    tryReuseOldLeafNodes(nodes(1, 2), new)
    // Traced: the sibling pass gives 3→1 and 4→2, and no old node is left for 5. The leaf pass
    // skips 1 and 2 and finds no unused old leaf, so the result is [1, 2, 5].
    assertEquals(listOf(1, 2, 5), new.map { it.nodeId })
  }
}

class DiffTest {
  val request = DiffRequest("r")
  /**
   * Returns null when the file yields no chain.
   */
  fun titles(file: VirtualFile) = extractRequestChain(file)?.requests?.map { it.process().title }

  @Test fun `request chain of each kind of diff file`() {
    val chainBacked = object : ChainBackedDiffPreviewProvider {
      override fun createDiffRequestChain() = SimpleDiffRequestChain(request)
    }
    val withProducers = object : DiffViewerVirtualFile("p"), DiffVirtualFileWithProducers {
      override fun collectDiffProducers(selectedOnly: Boolean) = listOf(DiffRequestProducer { request })
    }
    val files = listOf(SimpleDiffVirtualFile(request), ChainDiffVirtualFile(SimpleDiffRequestChain(request), "c"), PreviewDiffVirtualFile(chainBacked),
                       PreviewDiffVirtualFile(object : DiffPreviewProvider {}), withProducers)
    // The plain preview provider passes canExtractRequestChain but yields null below. The
    // producers-only file fails the check yet still yields a chain.
    assertEquals(listOf(true, true, true, true, false), files.map(::canExtractRequestChain))
    assertEquals(listOf(listOf("r"), listOf("r"), listOf("r"), null, listOf("r")), files.map(::titles))
  }

  @Test fun `navigatable of a remote and of a local diff editor`() {
    val file = SimpleDiffVirtualFile(request)
    val remote = DiffRequestRemoteEditor(file)
    remote.handler!!.chainModel!!.viewer.set(OneSideDiffViewerModel().apply { state.set(OneSideState(3)) })
    // The index 0 comes from the handler's chain model, and OneSideState(3) from the viewer set
    // just above.
    assertEquals(BackendDiffFileEditorNavigatable(project, file, 0, OneSideState(3)), createDiffNavigatable(project, file, remote))

    val processor = ChangeViewDiffRequestProcessor(changes("/a", "/b"))
    processor.currentChange = processor.iterateAllChanges()[1]
    processor.activeViewer = TwosideTextDiffViewer(Side.RIGHT, Editor(project, "r").apply { caretModel.offset = 1 })
    // The second change gives index 1. The RIGHT side gives side index 1, and the caret offset is
    // 1, hence TwoSideState(1, 1).
    assertEquals(BackendDiffFileEditorNavigatable(project, file, 1, TwoSideState(1, 1)), createDiffNavigatable(project, file, DiffEditorViewerFileEditor(processor)))
  }

  @Test fun `tab names are kept, cut at a space, or shortened`() {
    assertEquals("Diff: a.kt", getDiffEditorTabName("Diff: a.kt"))
    assertEquals("Diff:", getDiffEditorTabName("Diff: a-rather-long-file-name.kt"))
    // Forty 'x' have no space, so the name is shortened with an ellipsis.
    assertEquals("x".repeat(29) + "…", getDiffEditorTabName("x".repeat(40)))
  }
}
