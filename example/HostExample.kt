// The start: plays the host and the frontend around the backend and prints what each job returns.
import com.intellij.codeInsight.inline.completion.*
import com.intellij.codeInsight.inline.completion.backend.split.*
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker.ShownEvents.FinishType
import com.intellij.codeInsight.inline.completion.session.*
import com.intellij.codeInsight.inline.completion.split.InlineCompletionTooltipAction
import com.intellij.codeWithMe.ClientId
import com.intellij.diff.chains.*
import com.intellij.diff.editor.*
import com.intellij.diff.tools.util.side.OnesideTextDiffViewer
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.*
import com.intellij.openapi.vcs.changes.ui.ChangesViewContentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.vcs.backend.split.BackendLocalChangesWindowHandler
import com.intellij.platform.vcs.backend.split.diff.*
import com.intellij.ui.content.Content
import com.jetbrains.rd.ide.model.LocalChangesWindowModel
import com.jetbrains.rd.ide.model.diffViewer.*
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

fun main() = runBlocking {
  // One project and an editor whose text "listOf(max(1, 2" has two '(' and no ')', which is what
  // the provider below reacts to.
  val project = Project("demo")
  val editor = Editor(project, "listOf(max(1, 2")
  InlineCompletionProvider.providers.add(object : InlineCompletionProvider {
    override val providerPresentation = InlineCompletionProviderPresentation {
      listOf(object : AnAction("Close") {
        // The "Close" action reads the editor from the data context under the key "editor" and
        // appends one ')' to its text.
        override fun actionPerformed(e: AnActionEvent) = run { (e.dataContext.getData("editor") as Editor).text += ")" }
      })
    }
    // The provider suggests as many ')' as there are unclosed '('. For "listOf(max(1, 2" that is 2
    // - 0 = 2, so the flow emits the single string "))".
    override fun getSuggestion(request: InlineCompletionRequest) = flowOf(request.editor.text.run { ")".repeat(count { it == '(' } - count { it == ')' }) })
  })
  // Constructing the handler registers it for this editor in the handler map. Without that
  // registration getBackendSuggestion finds no handler and returns an empty flow.
  BackendInlineCompletionHandler(editor)
  val api = BackendInlineCompletionRemoteApiImpl()
  // The session id 1 and the editor's version are captured once here. The stale-version call below
  // reuses the same version.
  val (id, session, version) = Triple(editor.editorId, InlineCompletionSessionId(1), editor.version)
  // UNDISPATCHED runs the collector on this thread up to its first suspension, so it is already
  // waiting before hideFromFrontend is called below. The handler's shared flow has no replay, so
  // the Hide event would be lost to a later subscriber.
  val event = async(start = CoroutineStart.UNDISPATCHED) { api.getBackendEvents(id).flow.first() }
  // With the current version, the provider's texts come back signed with session 1 and collected
  // into a list.
  println("suggestions for '${editor.text}': ${api.getBackendSuggestion(id, session, version).flow.toList()}")
  // Tooltip action 0 is tried first under a wrong name and then under its own name. The text
  // printed after each call shows which of the two calls changed the editor.
  for (name in listOf("Other", "Close")) {
    api.invokeTooltipAction(id, session, InlineCompletionTooltipAction(0, name))
    println("text after action 0 named $name: '${editor.text}'")
  }
  // The captured version is sent again with a different session id, showing what the backend
  // answers for that pair.
  println("suggestions for the stale version: ${api.getBackendSuggestion(id, InlineCompletionSessionId(2), version).flow.toList()}")
  // Hiding session 1 with ESCAPE_PRESSED. The print after it shows the event the collector
  // received and whether a session is still stored for the editor.
  api.hideFromFrontend(id, session, FinishType.ESCAPE_PRESSED)
  println("event: ${event.await()}, alive session: ${InlineCompletionSession.getOrNull(editor)}")

  // Two change lists feed the local changes handler: Default holds A and B, Feature holds C. One
  // unversioned file is added as well.
  val lists = ChangeListManagerImpl.getInstanceImpl(project)
  // Each Change has only an after revision for its path and no before revision.
  val (a, b, c) = listOf("/src/A.kt", "/src/B.kt", "/test/C.kt").map { Change(null, ContentRevision(VirtualFile(it))) }
  lists.changeLists = listOf(LocalChangeList("Default", listOf(a, b)), LocalChangeList("Feature", listOf(c)))
  lists.unversionedFilesPaths = listOf(VirtualFile("/notes.txt"))
  // The lifetime bounds the handler's updates. The model is what the handler fills and what
  // printModel reads.
  val (lifetime, model) = Lifetime() to LocalChangesWindowModel()
  val handler = BackendLocalChangesWindowHandler(ClientProjectSession(project, ClientId("frontend")), lifetime, model)
  // printModel prints the title, the root ids, and each node's id with its text and child ids.
  fun printModel(what: String) = println("$what: '${model.title.valueOrNull}', roots ${model.tree.roots.valueOrNull}, ${model.tree.nodes.map { (id, item) -> "$id ${item.text}${item.children}" }}")
  printModel("local changes")
  // The id of the node showing "B.kt" is passed to showDiff. The diff file it opened is then taken
  // as the file editor manager's last open file.
  model.showDiff(model.tree.nodes.entries.first { it.value.text == "B.kt" }.key)
  val diffFile = FileEditorManager.getInstance(project).openFiles.last() as DiffViewerVirtualFile
  println("showDiff of B.kt opened '$diffFile'")
  // A content named "Local Changes" supplies the title. B.kt then moves to Feature, a change event
  // is fired, and the 600 ms delay gives the rebuild time to reach the model before printing.
  ChangesViewContentManager.getInstance(project).contents.add(Content("Local Changes", "Changes (3)"))
  lists.changeLists = listOf(LocalChangeList("Default", listOf(a)), LocalChangeList("Feature", listOf(c, b)))
  lists.fireChangeListsChanged()
  delay(600)
  printModel("B.kt moved")
  // Turning off "directory" in the grouping map the handler returns regroups the tree without
  // directory nodes.
  handler.getGroupingSupport()["directory"] = false
  printModel("no directories")
  // After the lifetime ends, the lists are emptied and the event is fired again. The print shows
  // what the model still holds.
  lifetime.terminate()
  lists.changeLists = emptyList()
  lists.fireChangeListsChanged()
  delay(600)
  printModel("lists emptied after the lifetime ended")

  val request = DiffRequest("README")
  // The third file's provider is not chain-backed. canExtractRequestChain still says true for it,
  // but extractRequestChain gives null.
  for (file in listOf(diffFile, SimpleDiffVirtualFile(request), PreviewDiffVirtualFile(object : DiffPreviewProvider {}))) {
    println("chain of '$file' (${canExtractRequestChain(file)}): ${extractRequestChain(file)?.requests?.map { it.process().title }}")
  }
  val remote = DiffRequestRemoteEditor(diffFile)
  // The handler already set the index to 0. Adding a two-side viewer with state (1, 2) completes
  // what createDiffNavigatable needs for the remote editor.
  remote.handler?.chainModel?.run { viewer.set(TwoSideDiffViewerModel().apply { state.set(TwoSideState(1, 2)) }) }
  val processor = ChangeViewDiffRequestProcessor(listOf(a, b, c))
  processor.currentChange = b
  // A one-side viewer whose caret is at offset 1 becomes OneSideState(1) in the navigatable.
  processor.activeViewer = OnesideTextDiffViewer(Editor(project, "b").apply { caretModel.offset = 1 })
  for (editor in listOf(remote, DiffEditorViewerFileEditor(processor))) println("navigatable: ${createDiffNavigatable(project, diffFile, editor)}")
  // Tab name cases. "Diff: A.kt" is under 30 characters and is kept. The 36-character name is cut
  // at its first space, index 5, giving "Diff:". The 38-character name has no space and is
  // shortened to 30 characters.
  for (name in listOf("Diff: A.kt", "Diff: AVeryLongFileName.kt (Default)", "Diff:AVeryLongFileNameWithoutSpaces.kt")) {
    println("tab '$name' -> '${getDiffEditorTabName(name)}'")
  }
}
