/*
 * Runs a suspending keep-alive loop for a TURN client: while the lifetime is alive it waits
 * refreshDelay, refreshes the active allocation when it needs it, and rebinds each channel whose
 * binding needs refreshing. Each step is logged with messages from KeepAliveStrings, which unpacks
 * its packed text once when the object is initialized and decodes each message on first request,
 * caching the result. An error in one round is logged and the next round proceeds. Interruption,
 * cancellation or any other escaping failure ends the loop with a log entry.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress
import kotlin.time.Duration

/**
 * Responsible for maintaining connection to TURN server: refreshing allocation, channel binding.
 */
internal class KeepAliveLoop(private val turnClient: TurnClient, private val lifetime: Lifetime, private val refreshDelay: Duration) {
	suspend operator fun invoke() {
		// toInt keeps only the low 32 bits of the literal. The same seed goes to every lookup,
		// where it is combined with each id to pick an index and with each key to start decoding.
		val seed = 27641310800048L.toInt()
		turnClient.isKeepAliveThreadRunning.set(true)
		TurnClient.logger.info(KeepAliveStrings.get(-1098759810 - -16851, -1098759810 - -42485, seed))
		try {
			while (lifetime.isAlive) {
				// The wait comes first, so the first refresh happens only after one full
				// refreshDelay. Cancelling the coroutine during the wait surfaces as the
				// CancellationException handled at the bottom.
				delay(refreshDelay)
				if (TurnClient.logger.isDebugEnabled) {
					TurnClient.logger.debug(KeepAliveStrings.get(-1098759810 - -16850, -1098759810 - -30770, seed))
				}
				val allocation = turnClient.getActiveAllocationOrNull()
				if (TurnClient.logger.isDebugEnabled) {
					TurnClient.logger.debug(
						KeepAliveStrings.get(-1098759810 - -16853, 1098759810 - 21385, seed) + allocation?.relayedAddress
					)
				}
				// A missing allocation skips only this round; the loop keeps waiting rather than
				// exiting.
				if (allocation == null) {
					TurnClient.logger.info(KeepAliveStrings.get(-1098759810 - -16852, 1098759810 - 22523, seed))
					continue
				}
				// An allocation whose own lifetime has ended is skipped the same way.
				if (allocation.lifetime.isNotAlive) {
					TurnClient.logger.info(KeepAliveStrings.get(-1098759810 - -16855, 1098759810 - 38387, seed))
					continue
				}
				// a failed refresh or bind is logged and retried on the next round
				try {
					if (allocation.isRefreshRequired) {
						turnClient.refreshAllocation()
					}
					if (TurnClient.logger.isDebugEnabled) {
						TurnClient.logger.debug(KeepAliveStrings.get(-1098759810 - -16854, 1098759810 - 16563, seed))
					}
					// Only channels flagged as needing a refresh are rebound; each peer address is
					// wrapped as a UDP transport address for the bind request.
					for (channelInfo in turnClient.socket.peersByChannel.values) {
						if (channelInfo.isRefreshRequired) {
							val channelNumber = channelInfo.channelNumber
							val peerAddress = channelInfo.peerAddress
							val peerTransportAddress = TransportAddress(peerAddress, Transport.UDP)
							turnClient.channelBind(channelNumber, peerTransportAddress)
						}
					}
				} catch (e: TurnError) {
					// TurnError is logged apart from other throwables, but both leave the loop
					// running.
					TurnClient.logger.error(
						KeepAliveStrings.get(-1098759810 - -16856, -1098759810 - -16021, seed) + e.message, e
					)
				} catch (e: Throwable) {
					TurnClient.logger.error(
						KeepAliveStrings.get(-1098759810 - -16859, 1098759810 - 25067, seed) + e.message, e
					)
				}
			}
			// Reached only when the lifetime stops being alive between rounds.
			TurnClient.logger.info(KeepAliveStrings.get(-1098759810 - -16858, 1098759810 - 24466, seed))
		} catch (e: InterruptedException) {
			TurnClient.logger.info(KeepAliveStrings.get(-1098759810 - -16861, -1098759810 - -35201, seed))
		} catch (e: CancellationException) {
			TurnClient.logger.info(KeepAliveStrings.get(-1098759810 - -16860, -1098759810 - -44725, seed))
		} catch (e: Throwable) {
			TurnClient.logger.error(
				KeepAliveStrings.get(-1098759810 - -16863, -1098759810 - -38146, seed) + e.message, e
			)
		}
	}
}

/**
 * Encoded log messages of [KeepAliveLoop], decoded lazily and cached.
 */
private object KeepAliveStrings {
	/**
	 * Seven entries, cycled by character position within each chunk during unpacking.
	 */
	private val CHUNK_MASK = intArrayOf(104, 126, 78, 104, 37, 25, 39)

	/**
	 * 256 entries, indexed by the low byte of a message's first character to get the starting
	 * shift for decoding.
	 */
	private val SUBSTITUTION = intArrayOf(
		112, 57, 173, 114, 11, 104, 131, 25, 41, 231,
		37, 32, 122, 225, 129, 3, 5, 93, 55, 140,
		61, 151, 91, 96, 177, 133, 117, 53, 101, 18,
		152, 204, 210, 59, 200, 252, 189, 249, 224, 239,
		156, 222, 172, 227, 163, 161, 0, 203, 6, 43,
		195, 22, 139, 193, 255, 4, 7, 60, 74, 95,
		250, 199, 138, 13, 116, 27, 49, 142, 39, 247,
		127, 158, 206, 28, 245, 63, 170, 16, 251, 212,
		121, 105, 175, 185, 143, 248, 162, 197, 65, 194,
		244, 168, 186, 54, 29, 184, 86, 202, 70, 23,
		232, 141, 26, 110, 115, 229, 125, 216, 103, 123,
		12, 20, 120, 134, 113, 124, 52, 187, 135, 34,
		153, 36, 160, 94, 148, 73, 66, 84, 223, 31,
		46, 71, 191, 213, 218, 169, 144, 240, 178, 226,
		166, 254, 24, 164, 190, 228, 42, 76, 235, 30,
		130, 230, 77, 44, 176, 8, 98, 99, 137, 97,
		107, 209, 119, 242, 109, 149, 17, 35, 62, 40,
		108, 19, 92, 215, 237, 69, 45, 234, 154, 236,
		174, 58, 88, 89, 56, 182, 50, 67, 188, 214,
		118, 192, 180, 179, 146, 100, 102, 207, 10, 51,
		183, 238, 165, 47, 72, 64, 126, 136, 221, 68,
		82, 208, 220, 81, 171, 205, 243, 155, 167, 79,
		78, 21, 246, 159, 33, 85, 150, 90, 80, 211,
		241, 75, 132, 233, 157, 219, 15, 87, 1, 147,
		106, 111, 217, 128, 201, 2, 38, 48, 83, 14,
		181, 253, 198, 9, 196, 145
	)

	private val encoded: Array<String> = unpack()
	private val cache = arrayOfNulls<String>(14)

	// two packed blobs, each a run of length-prefixed chunks xor-ed with a per-blob key
	private fun unpack(): Array<String> {
		val result = arrayOfNulls<String>(14)
		var count = 0
		val blobs = arrayOf("", "")
		val firstLengths = charArrayOf('8', '=')
		val keys = intArrayOf(49, 15)
		for (blob in blobs.indices) {
			val data = blobs[blob]
			// The first chunk's length comes from firstLengths; every later length is read from
			// the character that follows the previous chunk.
			var length = firstLengths[blob].code
			var pos = 0
			while (true) {
				val chars = data.substring(pos, pos + length).toCharArray()
				for (j in chars.indices) {
					// The position j restarts at zero for each chunk, so the mask cycle starts
					// over with every chunk.
					chars[j] = (chars[j].code xor (keys[blob] xor CHUNK_MASK[j % 7])).toChar()
				}
				// count runs across both blobs, so the second blob's chunks take the slots after
				// the first's.
				result[count++] = String(chars).intern()
				pos += length
				if (pos >= data.length) break
				length = data[pos].code
				pos++
			}
		}
		// This throws if fewer than 14 chunks were produced.
		return result.requireNoNulls()
	}

	fun get(id: Int, key: Int, seed: Int): String {
		// The index is masked to 16 bits and must fall within 0..13, or the array access throws.
		val index = (id xor seed xor 0x6be1) and 0xffff
		cache[index]?.let { return it }
		val chars = encoded[index].toCharArray()
		val shift = SUBSTITUTION[chars[0].code and 0xff]
		val mixed = key xor seed
		// The starting key for even positions is the low byte of key xor seed minus the shift,
		// wrapped into 0..255. For example, a low byte of 10 with a shift of 30 gives -20, which
		// becomes 236.
		var even = (mixed and 0xff) - shift
		if (even < 0) {
			even += 256
		}
		// The starting key for odd positions is the second byte, reduced by the shift the same
		// way.
		var odd = ((mixed and 0xffff) ushr 8) - shift
		if (odd < 0) {
			odd += 256
		}
		for (j in chars.indices) {
			if (j % 2 == 0) {
				chars[j] = (chars[j].code xor even).toChar()
				// The key is rotated right by 3 within 8 bits and then xor-ed with the
				// just-decoded character, so each character's key depends on the earlier
				// characters of the same parity.
				even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
			} else {
				chars[j] = (chars[j].code xor odd).toChar()
				odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
			}
		}
		// Interning and caching mean that later calls for the same id return this same instance
		// without decoding again.
		val decoded = String(chars).intern()
		cache[index] = decoded
		return decoded
	}
}
