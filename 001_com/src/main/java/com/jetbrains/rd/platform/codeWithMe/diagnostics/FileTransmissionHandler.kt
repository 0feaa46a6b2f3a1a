/*
 * Transfers files in both directions over an rd protocol model, keyed by FileTransmissionRequest.
 * sendFileAsync and receiveFileAsync register a future in filesToSend or filesToReceive. When a
 * session for that request appears in transmissionModel.sessions, the init block removes the entry
 * and starts the matching sender or receiver. The default mode sends one chunk per ack. The
 * experimental mode streams packets on a single-thread IO scheduler, and the shared ackLength
 * property gives it flow control. Receivers write to a temp file and complete their future with
 * it, or fail it with the chunk error or with a cancellation when the session lifetime ends.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.diagnostic.Logger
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
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rd.util.threading.asRdScheduler
import com.jetbrains.rdserver.clipboard.sanitiseRemoteFileNameSegment
import kotlinx.coroutines.future.await
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

/**
 * lifetime bounds the sessions view set up in init and the fetchFile calls started by fetchFile.
 */
class FileTransmissionHandler(private val lifetime: Lifetime,
                              private val transmissionModel: FileTransmissionModel) : FileTransmission {
  /**
   * Futures for files this side expects to receive. receiveFileAsync puts an entry, and it is
   * removed when its session appears or by cleanUpTransmissionMetadata.
   */
  private val filesToReceive = ConcurrentHashMap<FileTransmissionRequest, CompletableFuture<File>>()
  /**
   * Files waiting to be sent, each paired with the future to complete. An entry is removed as soon
   * as the session for its request appears.
   */
  private val filesToSend = ConcurrentHashMap<FileTransmissionRequest, Pair<File, CompletableFuture<Unit>>>()

  /**
   * The executor has zero core threads and at most one thread, which ends after a minute idle.
   * Sequential order makes queued reads and writes run one at a time, in queue order.
   */
  private val ioScheduler: IScheduler by lazy {
    ThreadPoolExecutor(0, 1, 1L, TimeUnit.MINUTES, LinkedBlockingQueue()).asRdScheduler(ExecutionOrder.Sequential)
  }

  init {
    // view runs the lambda for each session put under a request, with a lifetime that ends when
    // that entry is removed or replaced. Receives are checked first, so if a request is in both
    // maps it is treated as a receive.
    transmissionModel.sessions.view(lifetime) { createSessionLt, request, session ->
      filesToReceive.remove(request)?.let { receivedFile ->
        if (isExperimentalMode()) {
          handleReceiveExperimental(createSessionLt, session, request, receivedFile)
        }
        else {
          handleReceive(createSessionLt, session, request, receivedFile)
        }
        // Returning here keeps a request already handled as a receive from also being looked up in
        // filesToSend.
        return@view
      }

      (filesToSend.remove(request) ?: run {
        // A session whose request is in neither map is only logged as an error and gets no
        // handler.
        val salt = 5330062800479L.toInt()
        LOG.error(decodeString(8388480 - 24595, -8388480 - -14321, salt) + request.name +
                  decodeString(8388480 - 24594, -8388480 - -8228, salt) + request.uuid)
        return@view
      }).let { (fileToSend, onFileSent) ->
        if (isExperimentalMode()) {
          handleSendExperimental(createSessionLt, session, fileToSend, onFileSent)
        }
        else {
          handleSend(createSessionLt, session, request, fileToSend, onFileSent)
        }
      }
    }
  }

  /**
   * An unset or false experimentalMode selects the default chunk/ack path.
   */
  private fun isExperimentalMode(): Boolean = transmissionModel.experimentalMode.valueOrNull == true

  /**
   * KB value defaulting to 512 and clamped to 1..1024 before converting to bytes: 512 gives
   * 524288, while 0 gives 1024 and 5000 gives 1048576.
   */
  private fun getChunkSize(): Int =
    (transmissionModel.chunkSizeKB.valueOrNull ?: 512).coerceIn(1, 1024) * 1024

  /**
   * Same clamping as the chunk size, with a default of 16 KB, which is 16384 bytes.
   */
  private fun getPacketSize(): Int =
    (transmissionModel.packetSizeKB.valueOrNull ?: 16).coerceIn(1, 1024) * 1024

  /**
   * The clamp is 128..16384 KB and the result is widened to Long before multiplying. The default
   * of 1024 KB gives 1048576 bytes.
   */
  private fun getAckSize(): Long =
    (transmissionModel.ackSizeKB.valueOrNull ?: 1024).coerceIn(128, 16*1024).toLong() * 1024

  /**
   * Symmetric to [handleReceive].
   */
  private fun handleSend(sessionLt: Lifetime,
                         session: FileTransmissionSession,
                         request: FileTransmissionRequest,
                         fileToSend: File,
                         onFileSent: CompletableFuture<Unit>
  ) {
    // The stream is opened inside the catch helper, so a missing or unreadable file sends an eof
    // chunk with the error and fails onFileSent. closeStream is empty because no stream exists
    // yet. Registering the stream with sessionLt closes it when the session ends.
    val stream = session.handleSendCatchAndTerminateSession(onFileSent, {
      val stream = FileInputStream(fileToSend)
      sessionLt.onTermination(stream)
      stream
    }, {})
    if (stream == null) return

    // One buffer is reused for every read, which is why each chunk carries a copy trimmed to the
    // bytes read.
    val buffer = ByteArray(getChunkSize())
    // The first chunk goes out at once, and each later chunk only when the receiver fires ack. If
    // the first call already reached end of file or failed, no ack subscription is made.
    val sending = handleSendNext(stream, buffer, session, onFileSent)
    if (sending) {
      session.ack.advise(sessionLt) {
        handleSendNext(stream, buffer, session, onFileSent)
      }
    }

    sessionLt.onTermination {
      val salt = 54347141118578L.toInt()
      LOG.debug(decodeString(-1375055370 - 15997, -1375055370 - -845, salt) + request +
                decodeString(-1375055370 - 15998, -1375055370 - 1521, salt) + fileToSend)
    }
  }

  /**
   * Symmetric to [handleSend].
   */
  private fun handleReceive(sessionLt: Lifetime,
                            session: FileTransmissionSession,
                            request: FileTransmissionRequest,
                            onFileReceived: CompletableFuture<File>
  ) {
    // The temp file prefix comes from the sanitised request name. The third argument asks for the
    // file to be deleted on JVM exit.
    val tempFile = FileUtil.createTempFile(sanitiseFileName(request.name),
                                           decodeString(171177420 - (-13709).toChar().code, 171177420 - 31509,
                                                        112287796118128L.toInt()), true)
    // The stream is not tied to sessionLt. The termination handler below closes it.
    val stream = FileOutputStream(tempFile)
    // Chunks are handled on the dispatcher's background scheduler rather than on the protocol
    // thread. Every chunk's bytes are written, including the eof chunk's, before it is inspected.
    session.chunk.adviseOn(sessionLt, session.protocolOrThrow.scheduler.asRdDispatcher.backgroundScheduler) { chunk ->
        val salt = 112359332368470L.toInt()
        stream.write(chunk.bytes)
        if (chunk.eof) {
          val error = chunk.error
          LOG.debug(decodeString(-1307030040 + -(-27510).toChar().code, -1307030040 - 23015, salt) + error)
          if (error == null) {
            // The stream is still open at this point. It is closed by the termination handler once
            // the session removal below ends sessionLt.
            onFileReceived.complete(tempFile)
          }
          else {
            // The failed temp file is deleted on the common pool, and a delete error is only
            // logged.
            CompletableFuture.runAsync {
              logErrors({
                decodeString(1653316980 + (-22280).toChar().code, 1653316980 + (-9715).toChar().code,
                             67260841209689L.toInt())
              }) { tempFile.delete() }
            }
            onFileReceived.completeExceptionally(IllegalStateException(
              decodeString(-1307030040 + -(-27505).toChar().code, 1307030040 + 21605, salt) + error))
          }
          // Removing the session ends sessionLt, which runs the handler below. Because the future
          // is already complete, the CancellationException there has no effect.
          transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
            transmissionModel.sessions.remove(request)
          }
        } else {
          // Each non-eof chunk is acknowledged, and that ack prompts handleSend's side to read and
          // fire the next chunk.
          session.ack.fire(Unit)
        }
    }

    // Closes the stream and fails the future with a cancellation when the session ends before an
    // eof chunk arrives. If the future is already complete, only the close matters.
    sessionLt.onTerminationOrNowSafe {
      val salt = 127078055544996L.toInt()
      LOG.debug(decodeString(-1436789340 - -3078, -1436789340 - 20486, salt) + request)
      logErrors({ decodeString(-1436789340 - -3053, -1436789340 - 1320, salt) }) { stream.close() }
      onFileReceived.completeExceptionally(CancellationException())
    }
  }

  /**
   * Only registers the file. Sending starts later, when a session for this request appears in the
   * model, and this side never creates that session.
   */
  override fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit> {
    val salt = 47484508815981L.toInt()
    LOG.info(decodeString(-649582920 - 31608, -649582920 + -(-24224).toChar().code, salt) + request.name + " " +
             request.uuid + decodeString(-649582920 - 31607, 649582920 + 12148, salt) + file +
             decodeString(-649582920 - 31594, 649582920 + 31809, salt))
    val onFileSent = CompletableFuture<Unit>()
    // handleAsync logs the outcome on the common pool. The future it returns is dropped, and
    // callers get onFileSent itself.
    onFileSent.handleAsync { _, exception ->
      val lambdaSalt = 63832690044279L.toInt()
      if (exception != null) {
        LOG.warn(decodeString(886033200 + (-1718).toChar().code, -886164270 - -(-5876).toChar().code, lambdaSalt) +
                 request.name + " " + request.uuid +
                 decodeString(886033200 + (-1717).toChar().code, 886033200 + (-14630).toChar().code, lambdaSalt) +
                 exception.message, exception)
      }
      else {
        LOG.info(decodeString(886033200 + (-1724).toChar().code, 886033200 + (-13794).toChar().code, lambdaSalt) +
                 request.name + " " + request.uuid +
                 decodeString(886033200 + (-1723).toChar().code, -886033200 + -(-1241).toChar().code, lambdaSalt))
      }
    }
    // Putting the same request key again replaces the earlier file and future pair.
    filesToSend[request] = Pair(file, onFileSent)
    return onFileSent
  }

  /**
   * Both the future and a fresh session are put in one task on the protocol scheduler. The map
   * entry is written first, so the view callback fired by adding the session finds it.
   */
  override fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File> {
    val salt = 31816257852662L.toInt()
    LOG.info(decodeString(-859819200 + -(-2711).toChar().code, -859819200 + -(-1163).toChar().code, salt) +
             request.name +
             decodeString(-859819200 + -(-2710).toChar().code, 859819200 + (-1648).toChar().code, salt))
    val onFileReceived = CompletableFuture<File>()
    onFileReceived.handleAsync { _, exception ->
      val lambdaSalt = 130159764983588L.toInt()
      if (exception != null) {
        LOG.warn(decodeString(781046130 + 21683, 781046130 + 19674, lambdaSalt) + request.name + " " + request.uuid +
                 decodeString(781046130 + 21682, -781046130 + -(-32344).toChar().code, lambdaSalt) +
                 exception.message, exception)
      }
      else {
        LOG.info(decodeString(781046130 + 21681, -781046130 - 30663, lambdaSalt) + request.name + " " +
                 request.uuid)
      }
    }
    transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
      filesToReceive[request] = onFileReceived
      transmissionModel.sessions[request] = FileTransmissionSession()
    }
    return onFileReceived
  }

  /**
   * On cancellation actively cleans up the data entries.
   */
  suspend fun receiveFileAsyncCancellable(request: FileTransmissionRequest): File? {
    // await throws CancellationException when the coroutine is cancelled or the future is
    // cancelled, for example by a session termination handler. That case removes the session and
    // entry and returns null, while other exceptions propagate.
    return try {
      receiveFileAsync(request).await()
    }
    catch (e: CancellationException) {
      cleanUpTransmissionMetadata(request)
      null
    }
  }

  /**
   * Starts a fetch call for the remote path, then awaits the transmission of the requested file.
   */
  override suspend fun fetchFile(remoteFileSystemIndependentPath: String): File? {
    val salt = 69348355934112L.toInt()
    // The remote side answers the fetch with a request describing the file it will send. A null
    // answer is only logged, and no transfer is waited for.
    val request = transmissionModel.fetchFile.startSuspending(lifetime, remoteFileSystemIndependentPath) ?: run {
      Logger.getInstance(FileTransmissionHandler::class.java).warn(
        decodeString(1814008800 - 9543, 1814008800 - (-28584).toChar().code, salt) + remoteFileSystemIndependentPath +
        decodeString(1814008800 - 9544, -1814008800 - -8410, salt))
      return null
    }
    // runCatching captures any failure of the receive, so the result holds either the temp file or
    // the exception.
    val receivedFileResult = runCatching { receiveFileAsync(request).await() }
    receivedFileResult.exceptionOrNull()?.let { exception ->
      Logger.getInstance(FileTransmissionHandler::class.java).debug(
        decodeString(1814008800 - 9563, 1814008800 - (-31041).toChar().code, salt) + remoteFileSystemIndependentPath,
        exception)
      // On failure the session and entry are removed, and the function then returns null.
      cleanUpTransmissionMetadata(request)
    }
    if (receivedFileResult.isSuccess) {
      val receivedFile = receivedFileResult.getOrNull()
      Logger.getInstance(FileTransmissionHandler::class.java).debug(
        decodeString(1814008800 - 9541, 1814008800 - 18767, salt) + remoteFileSystemIndependentPath +
        decodeString(1814008800 - 9542, -1814008800 - -31592, salt) + receivedFile)
      // Removing the session after success ends its lifetime. The completed future is unaffected,
      // and the temp file stays for the caller.
      cleanUpTransmissionMetadata(request)
    }
    return receivedFileResult.getOrNull()
  }

  /**
   * Removing the session ends its lifetime and so runs the receiver's termination handler. The
   * filesToReceive entry is removed directly, because the session may not have been picked up yet.
   */
  private fun cleanUpTransmissionMetadata(request: FileTransmissionRequest) {
    transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
      transmissionModel.sessions.remove(request)
    }
    filesToReceive.remove(request)
  }

  /**
   * Sends packets on the IO scheduler as long as the unacknowledged length does not exceed the ack size.
   */
  private fun handleSendExperimental(sessionLt: Lifetime,
                                     session: FileTransmissionSession,
                                     fileToSend: File,
                                     onFileSent: CompletableFuture<Unit>) {
    // Only IOException is handled. It fires a non-eof chunk with empty bytes and the error text,
    // which the experimental receiver treats as the end because it checks for empty bytes. Other
    // throwables propagate.
    fun <R> handleSendCatchRecoverable(block: () -> R): R? {
      try {
        return block()
      }
      catch (e: IOException) {
        session.chunk.fire(FileTransmissionChunk(ByteArray(0), false, e.toString()))
        onFileSent.completeExceptionally(e)
        return null
      }
    }

    val stream = handleSendCatchRecoverable { FileInputStream(fileToSend) } ?: return
    sessionLt.onTermination(stream)

    // sentLength counts bytes fired so far. ackPending records whether sending paused to wait for
    // the receiver's ackLength to catch up.
    val buffer = ByteArray(getPacketSize())
    var sentLength = 0L
    var ackPending = false
    // Returns true when a packet was fired. End of file fires an empty chunk with no error and
    // completes onFileSent. A read error returns false through the ?: fallback.
    fun sendPacket(): Boolean {
      return handleSendCatchRecoverable {
        val length = stream.read(buffer)
        if (length < 0) {
          session.chunk.fire(FileTransmissionChunk(ByteArray(0), false, null))
          onFileSent.complete(Unit)
          false
        }
        else {
          session.chunk.fire(FileTransmissionChunk(buffer.copyOf(length), false, null))
          sentLength += length
          true
        }
      } ?: false
    }
    // Worked example with the default window of 1048576: sentLength 1200000 and ackLength 100000
    // leave 1100000 unacknowledged, so sending pauses. Otherwise a single packet is read on
    // ioScheduler, and the next check is scheduled on the Swing event thread, so each cycle sends
    // exactly one packet.
    fun sendPacketIfPossible() {
      val unsentBytes = sentLength - session.ackLength.valueOrDefault(0L)
      ackPending = unsentBytes > getAckSize()
      if (!ackPending) {
        ioScheduler.queue {
          val isInProgress = sendPacket()
          if (isInProgress) {
            SwingUtilities.invokeLater(::sendPacketIfPossible)
          }
          else {
            // Once sendPacket returns false, at end of file or after a read error, the loop stops
            // and the stream is closed. Close errors are only logged.
            logErrors({ decodeString(-1645321710 - 20949, -1645321710 - 16450, 14962020743432L.toInt()) }) {
              stream.close()
            }
          }
        }
      }
    }
    // Restarts the loop only if it is paused. While it is running it reschedules itself, and
    // calling here too would start a second loop.
    session.ackLength.advise(sessionLt) {
      if (ackPending) sendPacketIfPossible()
    }
    sendPacketIfPossible()
  }

  private fun handleReceiveExperimental(sessionLt: Lifetime,
                                        session: FileTransmissionSession,
                                        request: FileTransmissionRequest,
                                        onFileReceived: CompletableFuture<File>) {
    // Removing the session ends sessionLt, so the termination handler below closes the stream and
    // cancels the future if it is not yet complete.
    fun terminateSession() {
      transmissionModel.protocolOrThrow.scheduler.queue {
        transmissionModel.sessions.remove(request)
      }
    }

    // Any IOException ends the session and fails the future, and the caller stops when it gets
    // null.
    fun <R> handleReceiveExperimentalCatchAndReportFailure(block: () -> R): R? {
      try {
        return block()
      }
      catch (e: IOException) {
        terminateSession()
        onFileReceived.completeExceptionally(e)
        return null
      }
    }

    // Failing to create the temp file fails the future before any chunk is subscribed.
    val tempFile = handleReceiveExperimentalCatchAndReportFailure {
      FileUtil.createTempFile(sanitiseFileName(request.name), decodeString(-1465493670 - 22171, 1465493670 + 6155,
                                                         60016407505338L.toInt()), true)
    } ?: return

    val stream = handleReceiveExperimentalCatchAndReportFailure { FileOutputStream(tempFile) } ?: return
    // Registered before the chunk subscription, so ending the session early still closes the
    // stream and cancels the future.
    sessionLt.onTerminationOrNowSafe {
      logErrors({ decodeString(-1436789340 - -3053, -1436789340 - 1320, 127078055544996L.toInt()) }) { stream.close() }
      onFileReceived.completeExceptionally(CancellationException())
    }

    // Only touched by chunk handlers on the sequential ioScheduler, so the updates run one at a
    // time.
    var totalLength = 0L
    session.chunk.adviseOn(sessionLt, ioScheduler) { chunk ->
      val salt = 107803014979774L.toInt()
      // An empty chunk marks the end, matching handleSendExperimental, which fires empty bytes
      // both at end of file and on a read error.
      if (chunk.bytes.isEmpty()) {
        // The stream is closed before completing, so the file is fully written when the caller
        // gets it. A close failure fails the future instead.
        handleReceiveExperimentalCatchAndReportFailure { stream.close() } ?: return@adviseOn
        terminateSession()
        if (chunk.error == null) {
          onFileReceived.complete(tempFile)
        }
        else {
          logErrors({ decodeString(-664131690 + -(-25077).toChar().code, -664131690 - 28464, salt) }) {
            tempFile.delete()
          }
          onFileReceived.completeExceptionally(IllegalStateException(
            decodeString(-664131690 + -(-25103).toChar().code, 664131690 + (-30042).toChar().code, salt) + chunk.error))
        }
        return@adviseOn
      }
      handleReceiveExperimentalCatchAndReportFailure { stream.write(chunk.bytes) } ?: return@adviseOn
      totalLength += chunk.bytes.size
      // Acks are batched. With the default window the half is 524288, so with 16384-byte packets
      // ackLength is set after 32 packets, when the difference reaches 524288. That happens well
      // before the sender's pause threshold of more than 1048576.
      if ((totalLength - session.ackLength.valueOrDefault(0L)) < getAckSize() / 2) {
        return@adviseOn
      }
      session.ackLength.set(totalLength)
    }
  }

  /**
   * The base name and the extension are each passed through sanitiseRemoteFileNameSegment and then
   * joined, and the result is used only as the temp file prefix.
   */
  private fun sanitiseFileName(receivedFileName: String): String {
    val baseName = FileUtilRt.getNameWithoutExtension(receivedFileName)
    val extension = FileUtilRt.getExtension(receivedFileName)
    return baseName.sanitiseRemoteFileNameSegment() + "" + extension.sanitiseRemoteFileNameSegment()
  }

  /**
   * Catches any Throwable from block. It closes the stream, fires an eof chunk whose error text is
   * the exception class name joined to its message, fails onFileSent, and returns null.
   */
  private fun <R> FileTransmissionSession.handleSendCatchAndTerminateSession(onFileSent: CompletableFuture<Unit>,
                                                                             block: () -> R, closeStream: () -> Unit): R? {
    try {
      return block()
    }
    catch (e: Throwable) {
      closeStream()
      chunk.fire(FileTransmissionChunk(
        ByteArray(0), true,
        e.javaClass.name + decodeString(576445860 + (-28168).toChar().code, -576445860 - 10433,
                                        132689296098988L.toInt()) + e.message
      ))
      onFileSent.completeExceptionally(e)
      return null
    }
  }

  /**
   * Reads one buffer and fires one chunk, then returns true when more may follow. At end of file
   * it fires an empty eof chunk, closes the stream, completes onFileSent, and returns false. A
   * failure also returns false after the helper reports it.
   */
  private fun handleSendNext(stream: FileInputStream,
                             buffer: ByteArray,
                             session: FileTransmissionSession,
                             onFileSent: CompletableFuture<Unit>): Boolean {
    return session.handleSendCatchAndTerminateSession(onFileSent, {
      val length = stream.read(buffer)
      if (length < 0) {
        session.chunk.fire(FileTransmissionChunk(ByteArray(0), true, null))
        logErrors({ decodeString(-501473820 - 4181, -501473820 - -8611, 114052355089592L.toInt()) }) {
          stream.close()
        }
        onFileSent.complete(Unit)
        return@handleSendCatchAndTerminateSession false
      }
      session.chunk.fire(FileTransmissionChunk(buffer.copyOf(length), false, null))
      return@handleSendCatchAndTerminateSession true
    }, {
      logErrors({ decodeString(1824494400 - 15536, 1824494400 - 11203, 69296826826661L.toInt()) }) {
        stream.close()
      }
    }) ?: false
  }

  /**
   * Runs [action] and reports a thrown error to the default rd error logger.
   */
  private inline fun logErrors(prefix: () -> String, action: () -> Unit) {
    // Because the function is inline, prefix is evaluated only when action throws, so message text
    // is built only for errors.
    val logger = RdDefaultErrorLoggerHolder.getDefaultErrorLogger()
    try {
      action()
    }
    catch (e: Throwable) {
      logger.error(prefix() + "${e.javaClass.name} ${e.message}", e)
    }
  }

  private companion object {
    /**
     * The table holds 49 entries, filled once by the init block. The cache holds the results
     * decodeString produces from those entries, filled lazily.
     */
    private val stringTable: Array<String?> = arrayOfNulls(49)
    private val stringCache: Array<String?> = arrayOfNulls(49)

    // Unpacks the encoded string table: each segment holds length-prefixed entries masked with a rolling key.
    init {
      var index = 0
      for ((data, firstLength, seed) in listOf(Triple("", 8, 76), Triple("", 5, 9))) {
        var position = -1
        var length = firstLength
        while (true) {
          position++
          val chars = data.substring(position, position + length).toCharArray()
          var i = 0
          do {
            val mask = when (i % 7) {
              0 -> 118; 1 -> 101; 2 -> 119; 3 -> 55; 4 -> 67; 5 -> 95
              else -> 91
            }
            chars[i] = (chars[i].code xor (seed xor mask)).toChar()
            i++
          } while (i < chars.size)
          stringTable[index++] = String(chars).intern()
          position += length
          if (position >= data.length) break
          // After each entry, the next char in data gives the length of the following entry.
          length = data[position].code
        }
      }
    }

    /**
     * Looks up table entries by index and decodes each entry once, then returns the cached string
     * on later calls.
     */
    fun decodeString(id: Int, key: Int, salt: Int): String {
      // The index is id xor salt xor 0x692b, keeping the low 16 bits. It must fall within 0..48,
      // or the array access throws.
      val index = (id xor salt xor 0x692b) and 0xffff
      if (stringCache[index] == null) {
        val chars = stringTable[index]!!.toCharArray()
        // shift is picked by the lookup table from the low byte of the entry's first char.
        val shift = when (chars[0].code and 0xff) {
          0 -> 1; 1 -> 11; 2 -> 216; 3 -> 17; 4 -> 235; 5 -> 83; 6 -> 184; 7 -> 188
          8 -> 60; 9 -> 174; 10 -> 15; 11 -> 178; 12 -> 163; 13 -> 181; 14 -> 44; 15 -> 46
          16 -> 237; 17 -> 198; 18 -> 225; 19 -> 74; 20 -> 48; 21 -> 135; 22 -> 218; 23 -> 222
          24 -> 89; 25 -> 114; 26 -> 66; 27 -> 122; 28 -> 87; 29 -> 194; 30 -> 97; 31 -> 12
          32 -> 141; 33 -> 19; 34 -> 26; 35 -> 70; 36 -> 18; 37 -> 168; 38 -> 189; 39 -> 145
          40 -> 80; 41 -> 132; 42 -> 196; 43 -> 7; 44 -> 100; 45 -> 101; 46 -> 75; 47 -> 137
          48 -> 204; 49 -> 128; 50 -> 58; 51 -> 62; 52 -> 230; 53 -> 57; 54 -> 117; 55 -> 106
          56 -> 157; 57 -> 190; 58 -> 42; 59 -> 162; 60 -> 236; 61 -> 88; 62 -> 232; 63 -> 208
          64 -> 38; 65 -> 206; 66 -> 2; 67 -> 243; 68 -> 175; 69 -> 63; 70 -> 45; 71 -> 103
          72 -> 29; 73 -> 112; 74 -> 31; 75 -> 139; 76 -> 156; 77 -> 84; 78 -> 220; 79 -> 193
          80 -> 93; 81 -> 176; 82 -> 43; 83 -> 0; 84 -> 170; 85 -> 102; 86 -> 154; 87 -> 148
          88 -> 33; 89 -> 28; 90 -> 159; 91 -> 71; 92 -> 202; 93 -> 98; 94 -> 244; 95 -> 252
          96 -> 240; 97 -> 200; 98 -> 246; 99 -> 185; 100 -> 110; 101 -> 251; 102 -> 92; 103 -> 217
          104 -> 39; 105 -> 227; 106 -> 91; 107 -> 245; 108 -> 40; 109 -> 214; 110 -> 153; 111 -> 50
          112 -> 64; 113 -> 143; 114 -> 167; 115 -> 130; 116 -> 79; 117 -> 127; 118 -> 249; 119 -> 49
          120 -> 131; 121 -> 4; 122 -> 172; 123 -> 239; 124 -> 226; 125 -> 109; 126 -> 121; 127 -> 253
          128 -> 209; 129 -> 229; 130 -> 125; 131 -> 37; 132 -> 224; 133 -> 124; 134 -> 85; 135 -> 54
          136 -> 68; 137 -> 149; 138 -> 52; 139 -> 113; 140 -> 5; 141 -> 118; 142 -> 14; 143 -> 158
          144 -> 152; 145 -> 56; 146 -> 13; 147 -> 90; 148 -> 51; 149 -> 47; 150 -> 136; 151 -> 61
          152 -> 238; 153 -> 16; 154 -> 119; 155 -> 86; 156 -> 233; 157 -> 77; 158 -> 105; 159 -> 41
          160 -> 134; 161 -> 187; 162 -> 72; 163 -> 203; 164 -> 171; 165 -> 53; 166 -> 234; 167 -> 219
          168 -> 107; 169 -> 32; 170 -> 111; 171 -> 138; 172 -> 142; 173 -> 144; 174 -> 195; 175 -> 231
          176 -> 82; 177 -> 254; 178 -> 21; 179 -> 242; 180 -> 197; 181 -> 20; 182 -> 169; 183 -> 177
          184 -> 164; 185 -> 151; 186 -> 73; 187 -> 223; 188 -> 228; 189 -> 123; 190 -> 221; 191 -> 146
          192 -> 35; 193 -> 99; 194 -> 199; 195 -> 81; 196 -> 9; 197 -> 155; 198 -> 36; 199 -> 34
          200 -> 180; 201 -> 215; 202 -> 116; 203 -> 183; 204 -> 69; 205 -> 161; 206 -> 210; 207 -> 248
          208 -> 182; 209 -> 255; 210 -> 192; 211 -> 211; 212 -> 23; 213 -> 8; 214 -> 96; 215 -> 115
          216 -> 150; 217 -> 30; 218 -> 247; 219 -> 120; 220 -> 186; 221 -> 95; 222 -> 201; 223 -> 250
          224 -> 76; 225 -> 67; 226 -> 147; 227 -> 22; 228 -> 24; 229 -> 213; 230 -> 25; 231 -> 94
          232 -> 10; 233 -> 133; 234 -> 173; 235 -> 165; 236 -> 191; 237 -> 241; 238 -> 65; 239 -> 3
          240 -> 207; 241 -> 108; 242 -> 212; 243 -> 55; 244 -> 104; 245 -> 160; 246 -> 179; 247 -> 78
          248 -> 205; 249 -> 59; 250 -> 27; 251 -> 166; 252 -> 129; 253 -> 140; 254 -> 126
          else -> 6
        }
        // The low byte of key xor salt seeds the even positions and the next byte seeds the odd
        // ones, each reduced by shift and wrapped into 0..255. For example, low byte 10 with shift
        // 17 gives -7, which becomes 249.
        val mixed = key xor salt
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // After each char is XORed, its key is rotated right by 3 within 8 bits and XORed with the
        // decoded char. Each position therefore depends on the chars before it of the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        stringCache[index] = String(chars).intern()
      }
      return stringCache[index]!!
    }
  }
}
