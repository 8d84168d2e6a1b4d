/*
 * Runs a tooltip action chosen on the frontend against the matching backend inline completion
 * session. The editor and alive session are resolved as in the other remote API entry points. The
 * action is then found again in the provider's presentation by index, checked by name, and
 * performed inside coroutineToIndicator with a data context built by the outer API. The companion
 * holds a table of encoded strings: init splits two encoded blobs into table entries, and
 * decryptString decodes one entry the first time it is asked for and caches it.
 */
package com.intellij.codeInsight.inline.completion.backend.split

import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.InlineCompletionTooltipAction
import com.intellij.codeInsight.inline.completion.split.getActionsOrEmpty
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.progress.coroutineToIndicator
import kotlinx.coroutines.CoroutineScope

internal class BackendInlineCompletionRemoteApiImplInvokeTooltipAction(
  private val outer: BackendInlineCompletionRemoteApiImpl,
  private val editorId: EditorId,
  private val sessionId: InlineCompletionSessionId,
  private val action: InlineCompletionTooltipAction,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    if (!BackendInlineCompletionHandler.shouldProceed()) return
    val editor = outer.findEditorOrNullLogging(editorId) ?: return
    val session = with(outer) { InlineCompletionSession.getAliveSessionWithIdOrNullLogging(editor, sessionId) } ?: return
    val info = session.provider.providerPresentation
    // The action is looked up by its index in the tooltip, so the order of actions has to be the same on the frontend and the backend.
    // The name check discards the action if they don't match.
    val action = info.getActionsOrEmpty(session.request.file.project)
      .getOrNull(this.action.index)
      ?.takeIf { it.templateText == this.action.name }
      ?: return
    // coroutineToIndicator lets the blocking actionPerformed call run from this suspend function
    // under a progress indicator tied to the coroutine.
    coroutineToIndicator {
      // The event gets a data context built by outer from the session, no input event, a place
      // string returned by decryptString, and POPUP as its UI kind.
      val event = AnActionEvent.createEvent(action, outer.constructDataContextForAction(session), null,
                                            decryptString(343403400 + (-30197).toChar().code, -343403400 - 14006, 3638180734642L.toInt()),
                                            ActionUiKind.POPUP, null)
      action.actionPerformed(event)
    }
  }

  private companion object {
    /**
     * Combined with each blob's key and cycled by character index (index % 7) to unmask the blobs
     * in init.
     */
    private val CHUNK_KEYS = intArrayOf(71, 47, 84, 85, 15, 57, 75)

    /**
     * Indexed by the low byte of an entry's first character. The value found is subtracted,
     * wrapping modulo 256, from both starting key bytes in decryptString, and its 256 entries
     * cover every possible byte.
     */
    private val SHIFTS = intArrayOf(
      123, 59, 146, 234, 254, 32, 166, 111, 227, 131,
      1, 199, 37, 137, 184, 15, 188, 157, 178, 3,
      51, 246, 219, 74, 159, 198, 133, 12, 120, 126,
      163, 73, 213, 24, 4, 253, 164, 63, 232, 100,
      130, 102, 70, 176, 185, 239, 31, 60, 92, 14,
      207, 255, 127, 231, 69, 52, 41, 87, 61, 192,
      243, 210, 72, 22, 240, 97, 141, 16, 13, 10,
      125, 62, 230, 200, 33, 238, 165, 177, 36, 183,
      85, 235, 251, 144, 118, 34, 211, 162, 226, 26,
      89, 113, 66, 187, 189, 53, 221, 20, 56, 91,
      38, 220, 58, 86, 68, 96, 236, 149, 78, 224,
      218, 75, 228, 173, 29, 212, 209, 27, 79, 19,
      107, 152, 45, 40, 112, 170, 172, 216, 161, 197,
      215, 237, 114, 35, 30, 122, 134, 181, 244, 98,
      67, 147, 191, 182, 169, 248, 55, 21, 175, 121,
      229, 11, 80, 148, 46, 128, 150, 23, 8, 77,
      81, 143, 84, 203, 195, 64, 0, 6, 28, 154,
      54, 201, 222, 93, 90, 156, 106, 167, 233, 250,
      153, 83, 242, 194, 7, 17, 129, 214, 104, 110,
      82, 99, 174, 223, 115, 196, 109, 94, 252, 135,
      108, 95, 139, 116, 50, 132, 190, 171, 136, 151,
      186, 119, 18, 138, 2, 140, 103, 57, 117, 217,
      168, 208, 76, 155, 5, 205, 179, 180, 43, 160,
      105, 48, 44, 145, 101, 245, 9, 142, 47, 25,
      71, 249, 193, 158, 88, 65, 206, 204, 241, 124,
      39, 247, 225, 42, 202, 49,
    )

    /**
     * Entries still in encoded form, filled once by init and only read after that.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache parallel to encryptedStrings, where a null slot means that entry has not been decoded
     * yet.
     */
    private val decryptedStrings: Array<String?>

    // Splits two length-prefixed blobs into the string table read by decryptString.
    init {
      val strings = arrayOfNulls<String>(4)
      var count = 0
      var blob = "---------------\u0000"
      var blobLength = blob.length
      var chunkLength = '\u000f'.code
      var key = 107
      // Starts at -1 because each pass increments it first, which lands on 0 for the first chunk
      // and steps over the length character before every later chunk.
      var position = -1
      var secondBlob = false
      while (true) {
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        for (index in chars.indices) {
          // Each character is XORed with the blob key mixed with CHUNK_KEYS[index % 7], and index
          // restarts at 0 for every chunk.
          chars[index] = (chars[index].code xor (key xor CHUNK_KEYS[index % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        // If characters remain, the one at position gives the next chunk's length; otherwise the
        // current blob is used up.
        if (position < blobLength) {
          chunkLength = blob[position].code
          continue
        }
        // The second time a blob runs out, the loop ends. The first time, it switches to the
        // second blob with its own first chunk length and key, and position goes back to -1.
        if (secondBlob) break
        secondBlob = true
        blob = "\u009f\u0083\u0015Å:H\u008c\u008b'¬\u0003\u0000"
        blobLength = blob.length
        chunkLength = '\u000b'.code
        key = 46
        position = -1
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(4)
    }

    // Decodes the table entry selected by index and key, caching the result.
    fun decryptString(index: Int, seed: Int, key: Int): String {
      // The three arguments XOR with a fixed constant to pick the slot. Masking to 16 bits keeps
      // the slot non-negative, but it must still fall inside the four-entry table.
      val slot = (index xor key xor 0x1323) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val shift = SHIFTS[chars[0].code and 0xff]
        // seed XOR key gives two starting bytes: bits 0–7 for even positions and bits 8–15 for odd
        // ones. Each is reduced by shift and wrapped into 0..255; for example, a low byte of 10
        // with a shift of 20 gives -10, which wraps to 246.
        val mixed = seed xor key
        var low = (mixed and 0xff) - shift
        if (low < 0) {
          low += 256
        }
        var high = ((mixed and 0xffff) ushr 8) - shift
        if (high < 0) {
          high += 256
        }
        // Even and odd characters use separate running keys. After a character is decoded, its key
        // is rotated right by 3 within a byte and XORed with that decoded character, so each
        // output depends on all earlier characters of the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor low).toChar()
            low = (((low ushr 3) or (low shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor high).toChar()
            high = (((high ushr 3) or (high shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and stored so that later calls for the same slot return the cached string
        // without decoding it again.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
