/*
 * Routes the IDE's action-update hooks on the frontend client. When
 * FrontendActionUpdateInterceptor reports the new update mode, every hook forwards to that
 * interceptor; otherwise the legacy path runs. In the legacy path, group expansion first unwraps
 * wrapper groups, then asks ActionGroupExpansionStrategy whether the group is delegated. A
 * delegated group with a registered id is expanded through FrontendAsyncActionHost for the current
 * app session. The nested Listener tells the shared strategy when action models are registered.
 * The registry key and place names compared here come from companion helpers that unpack and
 * decode packed text on first use and cache the result per slot.
 */
package com.jetbrains.thinclient.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionGroupWrapper
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUpdaterInterceptor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.ide.model.ActionBaseModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.platform.util.getFrontendAppSession
import com.jetbrains.rd.ui.bindable.views.utils.LiveActionGroup
import com.jetbrains.rdclient.actions.base.FrontendActionUpdateInterceptor
import com.jetbrains.rdclient.actions.cwm.FrontendActionRegistrationListener
import com.jetbrains.rdclient.actions.cwm.FrontendAsyncActionHost
import com.jetbrains.thinclient.editors.gutter.TextAnnotationPopupExpansionInterceptor

@Suppress("UnstableApiUsage")
class ThinClientActionUpdaterInterceptor : ActionUpdaterInterceptor {
  /**
   * Decides which groups are delegated. The nested Listener reaches this same instance through
   * getInstance, so registration events change later fast-update and expansion decisions.
   */
  private val strategy = ActionGroupExpansionStrategy()
  /**
   * Receives every hook while the new update mode is enabled; otherwise it is not used.
   */
  private val newInterceptor = FrontendActionUpdateInterceptor()

  /**
   * The checks run in order and the first match wins: new mode gives true, a disabled registry
   * flag gives false, and a null project gives true. Otherwise the result is false only when the
   * unwrapped group is delegated and the place is a popup or menu. For example, a delegated group
   * in a popup place returns false.
   */
  override fun allowsFastUpdate(project: Project?, group: ActionGroup, place: String): Boolean {
    if (FrontendActionUpdateInterceptor.isNewActionUpdateEnabled()) return true
    if (!Registry.`is`(instanceString(56491170 - 41767, -56491170 + 58077, 118008577856586L.toInt()), false)) return false
    if (project == null) return true
    return !strategy.isDelegating(group.getOriginalGroup()) || !isPopupOrMenu(place)
  }

  /**
   * Default groups are treated as dynamic only in the new update mode.
   */
  override fun treatDefaultActionGroupAsDynamic(): Boolean {
    return FrontendActionUpdateInterceptor.isNewActionUpdateEnabled()
  }

  override suspend fun getGroupChildren(
    group: ActionGroup,
    event: AnActionEvent,
    original: suspend () -> Array<AnAction>?
  ): Array<AnAction>? {
    // In legacy mode the interface's default implementation supplies the children.
    if (FrontendActionUpdateInterceptor.isNewActionUpdateEnabled()) {
      return newInterceptor.getGroupChildren(group, event, original)
    }
    return super.getGroupChildren(group, event, original)
  }

  override suspend fun expandActionGroup(
    presentationFactory: PresentationFactory,
    context: DataContext,
    place: String,
    group: ActionGroup,
    isToolbarAction: Boolean,
    updateSession: SuspendingUpdateSession,
    original: suspend () -> List<AnAction>
  ): List<AnAction> {
    if (FrontendActionUpdateInterceptor.isNewActionUpdateEnabled()) {
      return newInterceptor.expandActionGroup(presentationFactory, context, place, group, isToolbarAction, updateSession, original)
    }
    // The session is fetched first but is needed only after annotation interception has had its
    // chance.
    val appSession = getFrontendAppSession(context)
    // A non-null annotation list wins even when there is no frontend session.
    val annotationsList = TextAnnotationPopupExpansionInterceptor.tryIntercept(context, place, group)
    if (annotationsList != null) {
      return annotationsList
    }
    if (appSession == null) {
      return original()
    }
    // Unwrap one level so that the strategy check and the id lookup both see the wrapped delegate.
    val actualGroup = group.getOriginalGroup()

    if (!strategy.isDelegating(actualGroup)) return original()
    val actionId = ActionProvider.getId(actualGroup)
    // With an id, the host performs the expansion, and original is handed over as a lambda for it
    // to call.
    if (actionId != null) {
      val host = FrontendAsyncActionHost.getInstance(appSession)
      return host.expandActionGroupAsync(presentationFactory, context, place, actionId, isToolbarAction, { original() })
    }
    // Without an id, live groups or popup/menu places compute the children once and wait on each
    // child's pending host requests. original() is then called a second time to produce the
    // returned list.
    if (allowsSlowUpdate(group, place)) {
      original().let { waitForUpdateAsync(appSession, place, it) }
    }
    return original()
  }

  override suspend fun updateAction(
    action: AnAction,
    event: AnActionEvent,
    original: suspend () -> Boolean?
  ): Boolean? {
    // In legacy mode the interface default decides the update result.
    if (FrontendActionUpdateInterceptor.isNewActionUpdateEnabled()) {
      return newInterceptor.updateAction(action, event, original)
    }
    return super.updateAction(action, event, original)
  }

  override suspend fun <R> runUpdateSessionForInputEvent(
    actions: List<AnAction>,
    place: String,
    context: DataContext,
    updateSession: SuspendingUpdateSession,
    original: suspend (List<AnAction>) -> R
  ): R {
    if (FrontendActionUpdateInterceptor.isNewActionUpdateEnabled()) {
      return newInterceptor.runUpdateSessionForInputEvent(actions, place, context, updateSession, original)
    }
    // In legacy mode the given actions are ignored and original runs on an empty list.
    return original(emptyList())
  }

  companion object {
    /**
     * Seven keys, indexed by j % 7 in unpackStrings, so the array length must stay seven.
     */
    private val INSTANCE_UNPACK_KEYS = intArrayOf(9, 38, 10, 69, 98, 125, 87)
    /**
     * A 256-entry table indexed by the low byte of a part's first char in decodeString, so every
     * byte value has an entry.
     */
    private val INSTANCE_STRING_KEYS = intArrayOf(
      229, 140, 248, 52, 22, 239, 141, 209, 169, 179, 159, 220, 69, 201, 145, 195,
      247, 162, 75, 227, 188, 15, 134, 82, 142, 143, 251, 67, 48, 216, 154, 183,
      120, 232, 185, 204, 73, 180, 113, 225, 100, 117, 97, 230, 150, 35, 166, 1,
      56, 72, 13, 87, 194, 160, 115, 253, 181, 33, 89, 30, 130, 93, 20, 202,
      37, 148, 242, 108, 85, 246, 107, 60, 217, 156, 63, 99, 70, 57, 158, 255,
      254, 192, 105, 27, 16, 86, 78, 49, 58, 41, 182, 186, 50, 126, 243, 205,
      234, 106, 31, 206, 110, 228, 127, 94, 121, 10, 74, 4, 91, 64, 44, 203,
      102, 211, 46, 135, 190, 18, 92, 43, 6, 104, 19, 54, 25, 71, 5, 231,
      164, 53, 199, 83, 55, 77, 51, 212, 12, 26, 119, 125, 131, 45, 8, 21,
      133, 151, 210, 198, 68, 200, 11, 65, 123, 219, 177, 79, 193, 28, 32, 29,
      138, 178, 176, 215, 153, 7, 139, 17, 163, 42, 191, 233, 109, 168, 197, 238,
      38, 34, 170, 122, 47, 118, 250, 167, 84, 224, 80, 172, 136, 213, 146, 236,
      24, 214, 175, 226, 161, 3, 14, 66, 36, 2, 196, 155, 128, 112, 39, 152,
      208, 189, 88, 223, 62, 245, 9, 114, 171, 90, 187, 244, 241, 249, 124, 116,
      235, 76, 147, 111, 137, 40, 237, 149, 184, 240, 207, 98, 95, 221, 132, 61,
      157, 0, 218, 222, 252, 59, 144, 101, 129, 173, 103, 174, 81, 23, 96, 165
    )
    /**
     * Both packed sources are unpacked once, when the class initializes, into at most five parts.
     */
    private val instanceStrings = unpackStrings("", 5, 75, "", 47, 5, INSTANCE_UNPACK_KEYS)
    /**
     * One cache cell per unpacked part; a filled cell is returned without decoding again.
     */
    private val instanceStringCache = arrayOfNulls<String>(5)

    private val COMPANION_UNPACK_KEYS = intArrayOf(36, 8, 63, 16, 25, 54, 67)
    private val COMPANION_STRING_KEYS = intArrayOf(
      151, 38, 169, 200, 207, 206, 227, 214, 65, 10, 133, 194, 18, 0, 252, 219,
      19, 221, 83, 63, 126, 70, 196, 162, 11, 31, 192, 50, 39, 122, 173, 13,
      190, 28, 9, 198, 54, 155, 250, 230, 130, 93, 107, 213, 129, 89, 161, 132,
      222, 98, 104, 116, 14, 217, 225, 251, 148, 223, 22, 51, 69, 242, 193, 199,
      231, 208, 62, 143, 43, 246, 189, 187, 16, 106, 153, 82, 111, 118, 99, 211,
      58, 49, 241, 228, 203, 59, 205, 33, 215, 191, 37, 240, 170, 137, 46, 30,
      113, 181, 229, 101, 226, 5, 3, 23, 102, 47, 79, 186, 147, 146, 77, 96,
      105, 66, 236, 248, 7, 157, 6, 4, 76, 156, 152, 20, 144, 110, 212, 209,
      182, 255, 44, 165, 135, 136, 61, 88, 185, 1, 127, 52, 131, 75, 53, 238,
      164, 140, 85, 29, 138, 167, 2, 233, 12, 178, 243, 183, 109, 224, 117, 180,
      73, 87, 55, 142, 67, 172, 40, 179, 166, 210, 15, 237, 34, 247, 253, 78,
      249, 114, 72, 25, 204, 232, 42, 150, 71, 149, 202, 35, 171, 36, 244, 41,
      216, 139, 121, 74, 115, 60, 94, 184, 103, 174, 92, 245, 235, 177, 120, 21,
      68, 254, 97, 234, 125, 197, 239, 141, 124, 100, 17, 26, 188, 81, 134, 32,
      158, 45, 108, 56, 175, 159, 8, 95, 145, 195, 176, 220, 160, 201, 154, 27,
      80, 57, 86, 123, 24, 168, 128, 91, 119, 48, 64, 163, 112, 84, 90, 218
    )
    private val companionStrings = unpackStrings("", 8, 122, "", 14, 85, COMPANION_UNPACK_KEYS)
    private val companionStringCache = arrayOfNulls<String>(5)

    /**
     * Looks up the application-level service. If it is absent, the thrown message joins decoded
     * text with the interface name, its class loader and the current ClientId. The final cast
     * assumes the registered implementation is this class.
     */
    fun getInstance(): ThinClientActionUpdaterInterceptor {
      val service = ApplicationManager.getApplication().getService(ActionUpdaterInterceptor::class.java)
      if (service == null) {
        val serviceClass = ActionUpdaterInterceptor::class.java
        val seed = 138041247507642L.toInt()
        throw RuntimeException(companionString(-998622330 + 723, 998622330 + 3909, seed) + serviceClass.name +
                               companionString(-998622330 + 722, -998622330 + 2578, seed) + serviceClass.classLoader +
                               companionString(-998622330 + 729, 998622330 + 13101, seed) + ClientId.currentOrNull + ')')
      }
      return service as ThinClientActionUpdaterInterceptor
    }

    /**
     * Slow update applies to live groups in any place, and to any group in a popup or menu place.
     */
    private fun allowsSlowUpdate(group: ActionGroup, place: String): Boolean {
      return group is LiveActionGroup || isPopupOrMenu(place)
    }

    /**
     * True for places ActionPlaces treats as popups, and for two further places decoded from the
     * companion table.
     */
    private fun isPopupOrMenu(place: String): Boolean =
      ActionPlaces.isPopupPlace(place) ||
      place == companionString(-1684773780 - 8093, 1684773780 - 3163, 79029083037230L.toInt()) ||
      place == companionString(-1684773780 - 8094, 1684773780 + 25550, 79029083037230L.toInt())

    /**
     * Unwraps only one level; a wrapper nested inside a wrapper stays wrapped.
     */
    private fun ActionGroup.getOriginalGroup(): ActionGroup {
      return (this as? ActionGroupWrapper)?.delegate ?: this
    }

    /**
     * Awaits the children one at a time in list order; a child without a registered id is skipped.
     */
    private suspend fun waitForUpdateAsync(session: ClientAppSession, place: String, actions: List<AnAction>) {
      val hostService = FrontendAsyncActionHost.getInstance(session)
      actions
        .forEach {
          val actionId = ActionProvider.getId(it) ?: return@forEach
          hostService.awaitPendingRequests(actionId, place)
        }
    }

    /**
     * Differs from companionString only in the source arrays and the slot mask mixed into the slot
     * index.
     */
    private fun instanceString(slotCode: Int, keyCode: Int, seed: Int): String =
      decodeString(instanceStrings, instanceStringCache, INSTANCE_STRING_KEYS, 0x4d33, slotCode, keyCode, seed)

    private fun companionString(slotCode: Int, keyCode: Int, seed: Int): String =
      decodeString(companionStrings, companionStringCache, COMPANION_STRING_KEYS, 0xffff9ae1.toInt(), slotCode, keyCode, seed)

    // Splits the packed data into its length-prefixed parts and unmasks each part.
    private fun unpackStrings(
      first: String,
      firstChunk: Int,
      firstKey: Int,
      second: String,
      secondChunk: Int,
      secondKey: Int,
      unpackKeys: IntArray
    ): Array<String?> {
      // Holds at most five parts; a sixth part would run past the array.
      val strings = arrayOfNulls<String>(5)
      var count = 0
      var data = first
      var chunk = firstChunk
      var key = firstKey
      var pos = 0
      var onSecond = false
      while (true) {
        // Each char is XORed with the part key combined with unpackKeys[j % 7]. The char just
        // after a part gives the next part's length, and running out of data switches to the
        // second source with its own length and key.
        val chars = data.substring(pos, pos + chunk).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (key xor unpackKeys[j % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        pos += chunk
        if (pos < data.length) {
          chunk = data[pos].code
          pos++
          continue
        }
        // Returns once the second source is used up.
        if (onSecond) return strings
        data = second
        chunk = secondChunk
        key = secondKey
        pos = 0
        onSecond = true
      }
    }

    // Decodes one unpacked string on first use and caches the result.
    private fun decodeString(
      encoded: Array<String?>,
      decoded: Array<String?>,
      keys: IntArray,
      slotMask: Int,
      slotCode: Int,
      keyCode: Int,
      seed: Int
    ): String {
      // The slot mixes the code, the seed and the mask, keeping the low 16 bits. The result must
      // land in 0..4 to index both arrays.
      val slot = (slotCode xor seed xor slotMask) and 0xffff
      decoded[slot]?.let { return it }
      val chars = encoded[slot]!!.toCharArray()
      // The table key comes from the low byte of the first packed char and is read before any char
      // is decoded.
      val key = keys[chars[0].code and 0xff]
      val mixed = keyCode xor seed
      // Each starting key is a byte of mixed minus the table key, wrapped into 0..255. For
      // example, a low byte of 10 with a key of 200 gives -190, which becomes 66.
      var even = (mixed and 0xff) - key
      if (even < 0) even += 256
      var odd = ((mixed and 0xffff) ushr 8) - key
      if (odd < 0) odd += 256
      // Even and odd positions use separate running keys. After each char, its key is rotated
      // right by three bits within a byte and XORed with the decoded char, so each char depends on
      // the previous decoded char of the same parity.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor even).toChar()
          even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
        }
      }
      // The interned result is stored in the slot, so later calls with the same slot return it
      // directly.
      return String(chars).intern().also { decoded[slot] = it }
    }

  }

  /**
   * Reacts only to batches containing at least one ActionBaseModel, and then updates the strategy
   * held by the registered service instance.
   */
  internal class Listener : FrontendActionRegistrationListener {
    override fun afterActionRegistration(models: List<ActionRegistrationModel>) {
      if (models.any { it is ActionBaseModel }) {
        getInstance().strategy.afterActionRegistration()
      }
    }
  }
}
