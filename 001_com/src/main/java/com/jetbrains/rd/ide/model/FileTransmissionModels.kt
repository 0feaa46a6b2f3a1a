package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.RdBindableBase
import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

/** A file that one side asks the other to send, by its name and a unique id. */
data class FileTransmissionRequest(val name: String, val uuid: String)

/** A piece of a file's bytes; the last one says whether the whole file came, or the error that stopped it. */
class FileTransmissionChunk(val bytes: ByteArray, val eof: Boolean, val error: String?)

/** One file on its way: its chunks, and the receiver's acknowledgements. */
class FileTransmissionSession : RdBindableBase() {
  val chunk: Signal<FileTransmissionChunk> = Signal()
  val ack: Signal<Unit> = Signal()
  val ackLength: IOptProperty<Long> = OptProperty()
}

/** The files on their way between the two sides, and their transfer settings. */
class FileTransmissionModel : RdBindableBase() {
  val sessions: ViewableMap<FileTransmissionRequest, FileTransmissionSession> = ViewableMap()
  val experimentalMode: IOptProperty<Boolean> = OptProperty()
  val chunkSizeKB: IOptProperty<Int> = OptProperty()
  val packetSizeKB: IOptProperty<Int> = OptProperty()
  val ackSizeKB: IOptProperty<Int> = OptProperty()
  val fetchFile: RdCall<String, FileTransmissionRequest?> = RdCall()
}
