/*
 * Moves files in both directions over an rd protocol model. Callers register a pending send or
 * receive keyed by a FileTransmissionRequest, and the init block routes each new entry in the
 * model's sessions map to the matching sender or receiver. In the classic protocol the sender
 * fires one chunk and waits for an ack before reading the next. In the experimental protocol,
 * chosen per session by a model flag, packets are streamed on a single-thread scheduler while the
 * receiver reports its written byte count through ackLength, and the sender pauses once too many
 * bytes are unacknowledged. Received bytes go to a temp file whose future completes on the end
 * chunk, fails on an error chunk, or is cancelled when the session lifetime ends. Log text comes
 * from decodeString, which reads a table built once in the companion init.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.remoteDev.util.onTerminationOrNowSafe
import com.jetbrains.rd.framework.protocolOrThrow
import com.jetbrains.rd.ide.model.FileTransmissionChunk
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.FileTransmissionSession
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.util.RdDefaultErrorLoggerHolder
import com.jetbrains.rd.util.error
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rd.util.threading.asRdScheduler
import com.jetbrains.rdserver.clipboard.sanitiseRemoteFileNameSegment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlinx.coroutines.future.await

/**
 * Implements FileTransmission on top of one FileTransmissionModel; the lifetime bounds both the
 * sessions view and the fetchFile calls.
 */
internal class FileTransmissionHandler(private val lifetime: Lifetime, private val transmissionModel: FileTransmissionModel) : FileTransmission {
  /**
   * Receives waiting for their session entry, keyed by request equality; entries are removed when
   * the sessions view picks them up or by cleanUpTransmissionMetadata.
   */
  private val filesToReceive = ConcurrentHashMap<FileTransmissionRequest, CompletableFuture<File>>()
  /**
   * Sends waiting for their session entry, with the file to read and the future completed by the
   * sender.
   */
  private val filesToSend = ConcurrentHashMap<FileTransmissionRequest, Pair<File, CompletableFuture<Unit>>>()
  /**
   * Read on each access, so the protocol is chosen at the moment each session entry appears rather
   * than once per handler.
   */
  private val isExperimentalMode
    get() = transmissionModel.experimentalMode.valueOrNull == true
  // received files are downloaded in 512KiB chunks by default
  private val chunkSize
    get() = transmissionModel.chunkSizeKB.valueOrNull?.coerceIn(1, 1024)?.times(1024)
                                                         ?: (512 * 1024)
  /**
   * Experimental packet size: the KB value is clamped to 1..1024 and then scaled, so 2000 gives
   * 1048576 bytes and an unset value gives 16384.
   */
  private val packetSize
    get() = transmissionModel.packetSizeKB.valueOrNull?.coerceIn(1, 1024)?.times(1024)
                                                         ?: (16 * 1024)
  // an ack is sent after receiving 1MiB of data by default
  private val ackSize
    get() = transmissionModel.ackSizeKB.valueOrNull?.coerceIn(128, 16 * 1024)?.times(1024)?.toLong()
                                                             ?: (1024 * 1024L)
  /**
   * At most one thread, which is dropped after a minute idle, and sequential order, so
   * experimental packet reads and chunk writes run one at a time in queue order; lazy so
   * classic-only use never creates the pool.
   */
  private val ioScheduler by lazy { ThreadPoolExecutor(0, 1, 1L, TimeUnit.MINUTES, LinkedBlockingQueue()).asRdScheduler(ExecutionOrder.Sequential) }

  init {
    // The callback runs for each entry added to sessions, with a lifetime that ends when that
    // entry is removed or the outer lifetime ends. Receives are looked up before sends, so a
    // request present in both maps is served as a receive and its send stays pending.
    transmissionModel.sessions.view(lifetime) { sessionLt, request, session ->
      val onFileReceived = filesToReceive.remove(request)
      if (onFileReceived != null) {
        if (isExperimentalMode) {
          handleReceiveExperimental(sessionLt, session, request, onFileReceived)
        }
        else {
          handleReceive(sessionLt, session, request, onFileReceived)
        }
        // Skips the send lookup once the entry has been claimed as a receive.
        return@view
      }

      val toSend = filesToSend.remove(request)
      if (toSend != null) {
        val (file, onFileSent) = toSend
        if (isExperimentalMode) {
          handleSendExperimental(sessionLt, session, file, onFileSent)
        }
        else {
          handleSend(sessionLt, session, request, file, onFileSent)
        }
        return@view
      }

      // A session entry matching no pending request is only logged; both message pieces are
      // decoded with this seed, and toInt keeps the low 32 bits of the literal.
      val seed = 45800752072276L.toInt()
      LOG.error(decodeString(-779211150 + 39671, -779211150 + 21837, seed) + request.name +
                decodeString(-779211150 + 39672, 779211150 - 23518, seed) + request.uuid)
    }
  }

  private fun handleSend(sessionLt: Lifetime, session: FileTransmissionSession, request: FileTransmissionRequest, fileToSend: File, onFileSent: CompletableFuture<Unit>) {
    // Opening the file goes through the same failure path as reading, so an unreadable file fires
    // an error end chunk and fails onFileSent; the stream is closed when the session ends.
    val stream = catchAndTerminateSession(session, onFileSent, {
      fileToSend.inputStream().also { sessionLt.onTermination(it) }
    }) {} ?: return

    // One buffer is reused for every read; each fired chunk gets its own copyOf so later reads
    // cannot change data already handed to the protocol.
    val buffer = ByteArray(chunkSize)
    fun sendNext(): Boolean {
      // this function returns false once the complete file is sent or sending has failed
      return catchAndTerminateSession(session, onFileSent, {
        val bytesRead = stream.read(buffer)
        // End of stream: an empty chunk with eof true is fired, the stream is closed and the
        // future completes.
        if (bytesRead < 0) {
          session.chunk.fire(FileTransmissionChunk(ByteArray(0), true, null))
          catchAndLog(decodeString(-1578738150 - 1913, -1578738150 - 1488, 63237519727001L.toInt())) { stream.close() }
          onFileSent.complete(Unit)
          false
        }
        else {
          session.chunk.fire(FileTransmissionChunk(buffer.copyOf(bytesRead), false, null))
          true
        }
      }) {
        // Runs only on failure, so the stream is closed before the error chunk is fired.
        catchAndLog(decodeString(-916441440 + 30498, 916441440 - 45341, 32383136998136L.toInt())) { stream.close() }
      } ?: false
    }

    // The first chunk goes out at once and each ack sends exactly one more, so a 1.2 MiB file with
    // 512 KiB chunks needs three acks: chunk 1, ack, chunk 2, ack, chunk 3, ack, end chunk. An
    // empty file ends on the first read and no ack listener is added.
    if (sendNext()) {
      session.ack.advise(sessionLt) {
        sendNext()
      }
    }

    // Logs only that the session ended, whether the file was fully sent or not.
    sessionLt.onTermination {
      val seed = 7371616876218L.toInt()
      LOG.debug(decodeString(1453042020 - 44966, 1452910950 + 57600, seed) + request +
                decodeString(1453042020 - 44965, -1453042020 + 46670, seed) + fileToSend)
    }
  }

  private fun handleReceive(sessionLt: Lifetime, session: FileTransmissionSession, request: FileTransmissionRequest, onFileReceived: CompletableFuture<File>) {
    // The sanitised remote name is the temp file prefix, and the file is marked for deletion on
    // exit; a failure here is not caught inside this method.
    val tempFile = FileUtil.createTempFile(sanitiseFileName(request.name),
                                           decodeString(-174585240 - 7238, -174585240 - 34805, 12283431870724L.toInt()), true)
    val stream = FileOutputStream(tempFile)
    // Chunks are handled on the protocol's background scheduler, so file writes stay off the
    // protocol thread.
    session.chunk.adviseOn(sessionLt, session.protocolOrThrow.scheduler.asRdDispatcher.backgroundScheduler) { chunk ->
      onFileReceived.handleReceiveChunk(stream, tempFile, session, request, chunk)
    }
    // If the session has already ended, the handler runs at once; otherwise it runs on
    // termination, and that is where the output stream is closed.
    sessionLt.onTerminationOrNowSafe {
      onFileReceived.handleReceiveTerminated(request, stream)
    }
  }

  private fun CompletableFuture<File>.handleReceiveChunk(stream: FileOutputStream,
                                                         file: File,
                                                         session: FileTransmissionSession,
                                                         request: FileTransmissionRequest,
                                                         chunk: FileTransmissionChunk
  ) {
    val seed = 34942455304194L.toInt()
    // Bytes are written before the eof check; the end chunk sent by handleSend carries no bytes,
    // so it writes nothing.
    stream.write(chunk.bytes)
    if (chunk.eof) {
      val error = chunk.error
      LOG.debug(decodeString(-1398647970 + 35751, 1398647970 - 31588, seed) + error)

      if (error == null) {
        // Completes while the stream is still open; the stream is closed by
        // handleReceiveTerminated once the session removal queued below ends the session lifetime.
        complete(file)
      }
      else {
        // Deletion of the partial file runs on the common pool and any failure is only logged.
        CompletableFuture.runAsync {
          catchAndLog(decodeString(-1477683180 + 1152, 1477683180 + 16681, 21499128599470L.toInt())) { file.delete() }
        }
        completeExceptionally(IllegalStateException(decodeString(-1398647970 + 35748, -1398647970 + 30207, seed) + error))
      }
      // This handler runs on a background thread, so removal of the session entry is handed to the
      // protocol scheduler; that removal ends sessionLt.
      transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
        transmissionModel.sessions.remove(request)
      }
    }
    else {
      // One ack for each data chunk drives the sender's next sendNext call.
      session.ack.fire(Unit)
    }
  }

  /**
   * Closes the output stream and cancels the future; if an eof chunk already completed the future,
   * completeExceptionally has no effect.
   */
  private fun CompletableFuture<File>.handleReceiveTerminated(request: FileTransmissionRequest, stream: FileOutputStream) {
    val seed = 102462609923424L.toInt()
    LOG.debug(decodeString(1870106760 + 473, 1870106760 + 21340, seed) + request)
    catchAndLog(decodeString(1870106760 + 466, -1870106760 - 18333, seed)) { stream.close() }
    completeExceptionally(CancellationException())
  }

  /**
   * Completion callback for sends: info when the future succeeded, warn with the cause otherwise.
   */
  private fun CompletableFuture<Unit>.sendFileAsyncCompleted(request: FileTransmissionRequest, unit: Unit, exception: Throwable?) {
    val seed = 66147472997032L.toInt()
    if (exception == null) {
      LOG.info(decodeString(681695070 - 25018, 681695070 - 41206, seed) + request.name + " " + request.uuid +
               decodeString(681695070 - 25017, 681695070 - 24510, seed))
    }
    else {
      LOG.warn(decodeString(681695070 - 25012, -681695070 + 28373, seed) + request.name + " " + request.uuid +
               decodeString(681695070 - 25011, -681695070 + 24887, seed) + exception.message, exception)
    }
  }

  private fun CompletableFuture<File>.receiveFileAsyncCompleted(request: FileTransmissionRequest, file: File?, exception: Throwable?) {
    val seed = 50665663142669L.toInt()
    if (exception == null) {
      LOG.info(decodeString(-2066056410 + 6367, -2066056410 + 30803, seed) + request.name + " " + request.uuid)
    }
    else {
      LOG.warn(decodeString(-2066056410 + 6365, -2066056410 + 19656, seed) + request.name + " " + request.uuid +
               decodeString(-2066056410 + 6364, -2066056410 + 26766, seed) + exception.message, exception)
    }
  }

  override fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit> {
    val seed = 81353762179086L.toInt()
    LOG.info(decodeString(-1508353560 + 11588, -1508353560 + 18510, seed) + request.name + " " + request.uuid +
             decodeString(-1508353560 + 11589, 1508353560 - 25094, seed) + file +
             decodeString(-1508353560 + 11578, -1508353560 + 29785, seed))
    val future = CompletableFuture<Unit>()
    // handleAsync runs the logging on the common pool after completion; its returned future is
    // discarded, so the caller gets the original future.
    future.handleAsync { unit, exception ->
      future.sendFileAsyncCompleted(request, unit, exception)
    }
    // Only registers the send; transfer begins once an entry for this request appears in
    // transmissionModel.sessions, which this method does not add.
    filesToSend[request] = Pair(file, future)
    return future
  }

  override fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File> {
    val seed = 9811882372835L.toInt()
    LOG.info(decodeString(-2117960130 + 58255, 2117960130 - 58937, seed) + request.name +
             decodeString(-2117960130 + 58254, -2117960130 + 35476, seed))
    val future = CompletableFuture<File>()
    future.handleAsync { file, exception ->
      future.receiveFileAsyncCompleted(request, file, exception)
    }
    // Both steps run together on the protocol scheduler, and the future is stored before the
    // session is added, so the sessions view finds it when the entry appears; invokeOrQueue runs
    // at once when already on that scheduler.
    transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
      filesToReceive[request] = future
      transmissionModel.sessions[request] = FileTransmissionSession()
    }
    return future
  }

  /**
   * A cancelled transfer, or cancellation of the calling coroutine, which throws the same
   * exception type, yields null after cleanup; other failures propagate to the caller.
   */
  suspend fun receiveFileAsyncCancellable(request: FileTransmissionRequest): File? {
    return try {
      receiveFileAsync(request).await()
    } catch (e: CancellationException) {
      cleanUpTransmissionMetadata(request)
      null
    }
  }

  /**
   * Asks the remote side for a request for the path, then receives it with the normal flow. A null
   * request gives null without starting a transfer. Because runCatching catches every Throwable,
   * any failure, coroutine cancellation included, also ends as null.
   */
  override suspend fun fetchFile(remoteFileSystemIndependentPath: String): File? {
    val seed = 105782240615580L.toInt()
    val request = transmissionModel.fetchFile.startSuspending(lifetime, remoteFileSystemIndependentPath)

    if(request == null) {
      Logger.getInstance(FileTransmissionHandler::class.java).warn(decodeString(1491052320 + 27786, 1491052320 + 24879, seed) +
                                                                   remoteFileSystemIndependentPath +
                                                                   decodeString(1491052320 + 27787, -1491052320 - 40212, seed))
      return null
    }

    val result = runCatching {
      receiveFileAsync(request).await()
    }
    val file = result.getOrNull()

    when {
      result.isSuccess -> {
        Logger.getInstance(FileTransmissionHandler::class.java).debug(decodeString(1491052320 + 27784, -1491052320 - 35002, seed) +
                                                                      remoteFileSystemIndependentPath +
                                                                      decodeString(1491052320 + 27785, 1491052320 + 28853, seed) + file)
        // Cleanup runs on both branches, removing the session entry and any remaining
        // filesToReceive entry.
        cleanUpTransmissionMetadata(request)
      }
      else -> {
        Logger.getInstance(FileTransmissionHandler::class.java).debug(decodeString(1491052320 + 27798, 1491052320 + 27223, seed) +
                                                                      remoteFileSystemIndependentPath, result.exceptionOrNull())
        cleanUpTransmissionMetadata(request)
      }
    }

    return file
  }

  /**
   * Session removal is queued on the protocol scheduler, while the pending map is cleared at once
   * on the calling thread.
   */
  private fun cleanUpTransmissionMetadata(request: FileTransmissionRequest) {
    transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
      transmissionModel.sessions.remove(request)
    }
    filesToReceive.remove(request)
  }

  private fun handleSendExperimental(sessionLt: Lifetime, session: FileTransmissionSession, fileToSend: File, onFileSent: CompletableFuture<Unit>) {
    // Only IOException is reported to the receiver here; other exceptions escape this method.
    val stream = catchAndTerminateSessionExperimental(session, onFileSent) { fileToSend.inputStream() } ?: return
    sessionLt.onTermination(stream)

    val buffer = ByteArray(packetSize)
    // Total bytes fired so far, compared against the receiver's ackLength to bound unacknowledged
    // data.
    var sentLength = 0L

    // an empty chunk marks the end of the file
    fun sendPacket() = catchAndTerminateSessionExperimental(session, onFileSent) {
      val bytesRead = stream.read(buffer)
      if (bytesRead < 0) {
        // An empty chunk with no error ends the file; the eof flag stays false because the
        // experimental receiver looks only at the empty bytes.
        session.chunk.fire(FileTransmissionChunk(ByteArray(0), false, null))
        onFileSent.complete(Unit)
        false
      }
      else {
        session.chunk.fire(FileTransmissionChunk(buffer.copyOf(bytesRead), false, null))
        sentLength += bytesRead
        true
      }
    } ?: false

    var ackPending = false
    fun sendPacketIfPossible() {
      // Pauses when more than ackSize bytes are unacknowledged. With a 1 MiB ackSize, 1258291
      // bytes sent and ackLength 0, the gap exceeds 1048576 and sending stops; once ackLength
      // reaches 524288 the gap is 734003, so sending resumes.
      ackPending = sentLength - session.ackLength.valueOrDefault(0L) > ackSize
      if (!ackPending) {
        // The read and fire run on ioScheduler, and the next window check is posted to the Swing
        // event thread, so the loop alternates between the two threads until sendPacket returns
        // false.
        ioScheduler.queue {
          if (sendPacket()) {
            SwingUtilities.invokeLater { sendPacketIfPossible() }
          }
          else {
            // Reached at the end of the file or after a failed read; the stream is also closed
            // when the session ends.
            catchAndLog(decodeString(-1283568510 + 11403, 1283568510 + 6414, 83823593158199L.toInt())) { stream.close() }
          }
        }
      }
    }

    // Each ackLength change restarts only a paused loop; a running loop reads the new value at its
    // next check.
    session.ackLength.advise(sessionLt) {
      if (ackPending) {
        sendPacketIfPossible()
      }
    }
    // Starts the loop; the first packet is sent when the receiver has acknowledged nothing yet.
    sendPacketIfPossible()
  }

  private fun handleReceiveExperimental(sessionLt: Lifetime, session: FileTransmissionSession, request: FileTransmissionRequest, onFileReceived: CompletableFuture<File>) {

    // Uses queue rather than invokeOrQueue, so the removal is always deferred to the protocol
    // scheduler, even when already running on it.
    fun terminateSession() {
      transmissionModel.protocolOrThrow.scheduler.queue {
        transmissionModel.sessions.remove(request)
      }
    }

    // Turns an IOException into a failed receive: the session is ended, the future fails, and null
    // tells the caller to stop. Other exceptions propagate.
    fun <R> catchAndReportFailure(block: () -> R): R? {
      return try {
        block()
      }
      catch (e: IOException) {
        terminateSession()
        onFileReceived.completeExceptionally(e)
        null
      }
    }

    val tempFile: File = catchAndReportFailure {
      FileUtil.createTempFile(sanitiseFileName(request.name), decodeString(-261877860 - 5762, 261877860 + 9721, 139616240006672L.toInt()), true)
    } ?: return
    val outputStream = catchAndReportFailure {
      tempFile.outputStream()
    } ?: return
    // Same termination handling as the classic receiver: the stream is closed and a future that is
    // still pending is cancelled.
    sessionLt.onTerminationOrNowSafe {
      onFileReceived.handleReceiveTerminated(request, outputStream)
    }

    // Bytes written so far; it is changed only inside the chunk handler, which runs sequentially
    // on ioScheduler.
    var filePosition: Long = 0
    session.chunk.adviseOn(sessionLt, ioScheduler) { chunk ->
      val seed = 135599491105583L.toInt()
      when {
        // an empty chunk marks the end of the file
        chunk.bytes.isEmpty() -> {
          catchAndReportFailure {
            outputStream.close()
          } ?: return@adviseOn
          terminateSession()

          // The file is already closed at this point, so a successful future hands over a complete
          // file; on error the partial file is deleted first.
          if (chunk.error == null) {
            onFileReceived.complete(tempFile)
          } else {
            catchAndLog(decodeString(-1216329600 - 31851, 1216329600 + 49684, seed)) { tempFile.delete() }
            onFileReceived.completeExceptionally(IllegalStateException(decodeString(-1216329600 - 31813, 1216329600 + 28151, seed) + chunk.error))
          }
        }
        else -> {
          catchAndReportFailure {
            outputStream.write(chunk.bytes)
          } ?: return@adviseOn

          filePosition += chunk.bytes.size

          // Reports progress once at least half of ackSize has been written since the last report.
          // With a 1 MiB ackSize and 16 KiB packets, that is every 32 packets, which keeps the
          // sender's 1 MiB window open.
          if (filePosition - session.ackLength.valueOrDefault(0L) >= ackSize / 2) {
            // Sending ack after half of ackSize
            session.ackLength.set(filePosition)
          }
        }
      }
    }
  }

  /**
   * The name and the extension are passed through sanitiseRemoteFileNameSegment separately and
   * then joined; the result is used only as a temp file prefix.
   */
  private fun sanitiseFileName(receivedFileName: String): String {
    val nameWithoutExtension = FileUtilRt.getNameWithoutExtension(receivedFileName)
    val extension = FileUtilRt.getExtension(receivedFileName)
    return sanitiseRemoteFileNameSegment(nameWithoutExtension) + "" + sanitiseRemoteFileNameSegment(extension)
  }

  /**
   * Catches every Throwable: it closes the stream, tells the receiver with an eof chunk whose
   * error text is the exception class and message, fails onFileSent, and returns null. Callers
   * treat null as the end of sending.
   */
  private fun <R> catchAndTerminateSession(session: FileTransmissionSession, onFileSent: CompletableFuture<Unit>, block: () -> R, closeStream: () -> Unit): R? {
    return try {
      block()
    }
    catch (e: Throwable) {
      closeStream()
      session.chunk.fire(FileTransmissionChunk(ByteArray(0), true,
                                               e.javaClass.name + decodeString(1012908960 - 50265, -1012908960 + 53142, 67152826527864L.toInt()) + e.message))
      onFileSent.completeExceptionally(e)
      null
    }
  }

  /**
   * Experimental variant: it catches only IOException, does not close the stream, and sends the
   * error as an empty chunk with eof false.
   */
  private fun <R> catchAndTerminateSessionExperimental(session: FileTransmissionSession, onFileSent: CompletableFuture<Unit>, block: () -> R): R? {
    return try {
      block()
    }
    catch (e: IOException) {
      session.chunk.fire(FileTransmissionChunk(ByteArray(0), false, e.toString()))
      onFileSent.completeExceptionally(e)
      null
    }
  }

  companion object {
    // Encoded string table, unpacked once when the class is loaded
    private val encodedStrings: Array<String?>
    /**
     * Per-index cache of decoded strings, filled on first use by decodeString.
     */
    private val decodedStrings: Array<String?>

    /**
     * Two unpack calls fill the 49 slots in sequence; the second starts at the index returned by
     * the first.
     */
    init {
      val strings = arrayOfNulls<String>(49)
      val count = unpackStrings("", 8, 24, strings, 0)
      unpackStrings("", 5, 105, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(49)
    }

    // Splits a blob of length-prefixed segments and unmasks each of them
    private fun unpackStrings(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      // The first segment's length is firstLength, and each later segment's length is read from
      // the character just before it. Each character is XORed with key xor a mask that cycles
      // through seven values by position.
      var count = start
      var offset = 0
      var length = firstLength
      while (true) {
        val chars = blob.substring(offset, offset + length).toCharArray()
        for (index in chars.indices) {
          val mask = when (index % 7) { 0 -> 50; 1 -> 68; 2 -> 53; 3 -> 82; 4 -> 33; 5 -> 80; else -> 108 }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        target[count++] = String(chars).intern()
        offset += length
        // Returns the next free index so a following call can continue the table.
        if (offset >= blob.length) {
          return count
        }
        length = blob[offset].code
        offset++
      }
    }

    private fun decodeString(id: Int, key: Int, seed: Int): String {
      // The slot is chosen from id xor seed xor a constant, cut to 16 bits, so callers pass id and
      // seed pairs that combine to a slot index.
      val index = (id xor seed xor 0xf24) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The low byte of the first encoded character selects a shift from a fixed 256-entry table.
      val shift = when (chars[0].code and 0xff) {
        0 -> 136; 1 -> 103; 2 -> 231; 3 -> 240; 4 -> 166; 5 -> 49; 6 -> 217; 7 -> 64
        8 -> 144; 9 -> 77; 10 -> 128; 11 -> 89; 12 -> 221; 13 -> 123; 14 -> 210; 15 -> 99
        16 -> 250; 17 -> 66; 18 -> 69; 19 -> 247; 20 -> 146; 21 -> 141; 22 -> 202; 23 -> 42
        24 -> 20; 25 -> 163; 26 -> 190; 27 -> 47; 28 -> 183; 29 -> 131; 30 -> 201; 31 -> 255
        32 -> 10; 33 -> 106; 34 -> 108; 35 -> 198; 36 -> 189; 37 -> 232; 38 -> 73; 39 -> 75
        40 -> 30; 41 -> 46; 42 -> 180; 43 -> 83; 44 -> 225; 45 -> 197; 46 -> 205; 47 -> 105
        48 -> 7; 49 -> 22; 50 -> 91; 51 -> 48; 52 -> 72; 53 -> 62; 54 -> 12; 55 -> 19
        56 -> 239; 57 -> 230; 58 -> 140; 59 -> 84; 60 -> 51; 61 -> 248; 62 -> 118; 63 -> 135
        64 -> 164; 65 -> 184; 66 -> 125; 67 -> 171; 68 -> 253; 69 -> 102; 70 -> 233; 71 -> 172
        72 -> 209; 73 -> 204; 74 -> 79; 75 -> 9; 76 -> 127; 77 -> 156; 78 -> 227; 79 -> 117
        80 -> 139; 81 -> 132; 82 -> 35; 83 -> 104; 84 -> 87; 85 -> 41; 86 -> 98; 87 -> 207
        88 -> 97; 89 -> 45; 90 -> 206; 91 -> 28; 92 -> 53; 93 -> 61; 94 -> 15; 95 -> 0
        96 -> 33; 97 -> 90; 98 -> 4; 99 -> 32; 100 -> 121; 101 -> 193; 102 -> 54; 103 -> 59
        104 -> 152; 105 -> 86; 106 -> 195; 107 -> 21; 108 -> 92; 109 -> 119; 110 -> 76; 111 -> 65
        112 -> 213; 113 -> 40; 114 -> 94; 115 -> 178; 116 -> 109; 117 -> 63; 118 -> 238; 119 -> 34
        120 -> 112; 121 -> 71; 122 -> 23; 123 -> 124; 124 -> 179; 125 -> 95; 126 -> 167; 127 -> 249
        128 -> 55; 129 -> 1; 130 -> 93; 131 -> 88; 132 -> 115; 133 -> 186; 134 -> 170; 135 -> 126
        136 -> 229; 137 -> 224; 138 -> 39; 139 -> 191; 140 -> 159; 141 -> 160; 142 -> 145; 143 -> 100
        144 -> 82; 145 -> 150; 146 -> 24; 147 -> 57; 148 -> 228; 149 -> 134; 150 -> 26; 151 -> 241
        152 -> 237; 153 -> 50; 154 -> 187; 155 -> 96; 156 -> 177; 157 -> 251; 158 -> 212; 159 -> 133
        160 -> 5; 161 -> 143; 162 -> 11; 163 -> 246; 164 -> 78; 165 -> 29; 166 -> 155; 167 -> 194
        168 -> 245; 169 -> 116; 170 -> 208; 171 -> 113; 172 -> 196; 173 -> 252; 174 -> 60; 175 -> 85
        176 -> 154; 177 -> 243; 178 -> 162; 179 -> 44; 180 -> 214; 181 -> 220; 182 -> 13; 183 -> 165
        184 -> 3; 185 -> 215; 186 -> 120; 187 -> 149; 188 -> 129; 189 -> 173; 190 -> 43; 191 -> 234
        192 -> 254; 193 -> 169; 194 -> 203; 195 -> 17; 196 -> 18; 197 -> 242; 198 -> 223; 199 -> 222
        200 -> 8; 201 -> 74; 202 -> 31; 203 -> 168; 204 -> 122; 205 -> 107; 206 -> 38; 207 -> 80
        208 -> 58; 209 -> 236; 210 -> 188; 211 -> 192; 212 -> 244; 213 -> 199; 214 -> 37; 215 -> 14
        216 -> 101; 217 -> 6; 218 -> 137; 219 -> 235; 220 -> 148; 221 -> 211; 222 -> 226; 223 -> 218
        224 -> 176; 225 -> 151; 226 -> 157; 227 -> 174; 228 -> 185; 229 -> 111; 230 -> 56; 231 -> 16
        232 -> 70; 233 -> 181; 234 -> 36; 235 -> 2; 236 -> 25; 237 -> 158; 238 -> 142; 239 -> 81
        240 -> 67; 241 -> 175; 242 -> 216; 243 -> 138; 244 -> 161; 245 -> 200; 246 -> 130; 247 -> 219
        248 -> 182; 249 -> 153; 250 -> 52; 251 -> 27; 252 -> 110; 253 -> 147; 254 -> 114
        else -> 68
      }
      // The even mask comes from the low byte of key xor seed and the odd mask from its second
      // byte; each has the shift subtracted and is wrapped into 0..255.
      val mixed = key xor seed
      var evenMask = (mixed and 0xff) - shift
      if (evenMask < 0) {
        evenMask += 256
      }
      var oddMask = ((mixed and 0xffff) ushr 8) - shift
      if (oddMask < 0) {
        oddMask += 256
      }
      // Even and odd positions use separate masks. After each character, its mask is rotated right
      // by 3 within 8 bits and XORed with the decoded character, so a mask of 1 first becomes 32.
      // Each output character therefore depends on the earlier ones at the same parity.
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenMask).toChar()
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddMask).toChar()
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[position].code) and 0xff
        }
      }
      // Interned and cached, so later calls for the same slot return the same instance without
      // decoding again.
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }

    // Runs the action and reports any failure to the default rd error logger
    private inline fun catchAndLog(prefix: String, action: () -> Unit) {
      // Any Throwable from the action is logged with the prefix, class name and message and is not
      // rethrown, so cleanup steps such as close or delete never abort the caller.
      val errorLogger = RdDefaultErrorLoggerHolder.defaultErrorLogger
      try {
        action()
      }
      catch (e: Throwable) {
        errorLogger.error(prefix + "${e.javaClass.name} ${e.message}", e)
      }
    }
  }
}

/**
 * File-level logger used by the handler's session, send and receive logging; fetchFile builds its
 * own Logger instance.
 */
private val LOG = logger<FileTransmissionHandler>()
