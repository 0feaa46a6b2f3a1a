/*
 * Keeps one block-map index per directory under storagePath, in a subfolder named by getPathHash
 * of the directory path. Each subfolder holds the ProtoBuf-encoded DirBlockMap and a marker file
 * that stores the directory path as UTF-8. register reuses an index only when nothing under the
 * directory is newer than it; otherwise it rebuilds with createDirBlockMap and rewrites both
 * files. get and getAllIndexes run the same freshness check, and that check deletes stale index
 * files as a side effect. Messages and file names come from decodeString in the companion, which
 * unmasks stored text and caches it.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.outputStream

class IndexManager(private val storagePath: String) {
    /**
     * Creating the root up front means getAllIndexes can list it even before the first register.
     */
    init {
        // create storage if it doesn't exist
        val storage = Paths.get(storagePath)
        if (Files.notExists(storage)) {
            Files.createDirectories(storage)
        }
    }

    /**
     * A current index is read back through get; otherwise isBlockMapExists has already deleted any
     * stale file, and the map is rebuilt and written out again.
     */
    fun register(dir: String): DirBlockMap {
        // if blockmap already exist and up to date then return it
        if (isBlockMapExists(dir)) {
            return get(dir)
        }

        // The existence check comes after the cached path, and the message places dir between two
        // decoded fragments.
        if (Files.notExists(Paths.get(dir))) {
            throw RuntimeException(
                decodeString(1890029400 + 29091, 1890029400 + 37990, 118045286061973L.toInt()) + dir +
                    decodeString(1890029400 + 29088, 1890029400 + 40785, 118045286061973L.toInt())
            )
        }

        // update dir blockmap
        val blockMap = createDirBlockMap(dir)
        val pathToIndex = getPathToIndex(dir)

        // create index folder if it doesn't exist
        if (!Files.exists(pathToIndex.parent)) {
            Files.createDirectories(pathToIndex.parent)
        }
        // create index if it doesn't exist
        if (Files.notExists(pathToIndex)) {
            Files.createFile(pathToIndex)
        }

        // write block map to the file
        pathToIndex.outputStream().buffered().use { stream ->
            stream.write(ProtoBuf.encodeToByteArray(blockMap))
        }

        // store the indexed dir next to its block map
        val pathFile = pathToIndex.parent.resolve(
            decodeString(1890029400 + 29082, 1890029400 + 43782, 118045286061973L.toInt())
        )
        // The marker is what lets getAllIndexes map a hashed folder name back to its directory.
        if (Files.notExists(pathFile)) {
            Files.createFile(pathFile)
        }
        pathFile.outputStream().use { stream ->
            stream.write(dir.toByteArray(StandardCharsets.UTF_8))
        }

        return blockMap
    }

    /**
     * Dirs are handled in list order; a duplicate is registered twice, keeps one map entry, and
     * the second call normally takes the cached path.
     */
    fun register(dirs: List<String>): Map<String, DirBlockMap> {
        val indexes = mutableMapOf<String, DirBlockMap>()
        for (dir in dirs) {
            indexes[dir] = register(dir)
        }
        return indexes
    }


    /**
     * The freshness check runs again here, so an out-of-date index is deleted and this throws
     * instead of returning old data.
     */
    fun get(dir: String): DirBlockMap {
        if (isBlockMapExists(dir)) {
            val indexFile = getPathToIndex(dir).toFile()
            val blockMap =
                indexFile.inputStream().use {
                    it.readAllBytes()
                }
            return ProtoBuf.decodeFromByteArray(blockMap)
        } else {
            throw RuntimeException(decodeString(693622440 + 59136, 693622440 + 57518, 110547469560528L.toInt()) + dir)
        }
    }

    /**
     * Every subfolder of storagePath is expected to hold a marker file; each listed dir is passed
     * to register, so listing can rebuild stale indexes.
     */
    fun getAllIndexes(): Map<String, DirBlockMap> {
        return File(storagePath).list()?.map { path ->
            val file = File(
                File(storagePath, path),
                decodeString(1890029400 + 29082, 1890029400 + 43782, 118045286061973L.toInt())
            )
            val pathMarkerContent =
                file.inputStream().use { stream -> stream.readAllBytes() }
                    .decodeToString()

            pathMarkerContent to register(pathMarkerContent)
        }!!.toMap()
    }


    /**
     * walkTopDown yields dir itself and then every entry under it, and each entry's modification
     * time is compared with the index file's.
     */
    private fun isBlockMapExists(dir: String): Boolean {
        val pathToIndex = getPathToIndex(dir)
        if (!Files.exists(pathToIndex)) {
            return false
        }
        val indexModifiedTime = pathToIndex.getLastModifiedTime()

        // the index is stale if anything in the dir changed after it was written
        var isModified = false
        val dirPath = File(dir)
        for (file in dirPath.walkTopDown()) {
            val path = file.toPath()
            val modificationTime = Files.getLastModifiedTime(path)
            // Only a strictly newer time marks the index stale; a file stamped with exactly the
            // index's time counts as current.
            if (modificationTime > indexModifiedTime) {
                isModified = true
                break
            }
        }
        if (isModified) {
            // The stale index is removed here, so callers see it as absent and register rebuilds
            // it.
            Files.delete(pathToIndex)
        }
        return !isModified
    }

    /**
     * The result has the form storagePath/<hash of dir>/<decoded name>, and the marker file sits
     * in the same folder.
     */
    private fun getPathToIndex(dir: String): Path {
        val pathHash = getPathHash(dir)
        return Paths.get(storagePath, pathHash).resolve(
            decodeString(1386196320 - 45793, -1386065250 - 56165, 60695091686669L.toInt())
        )
    }

    companion object {
        /**
         * Seven values, cycled by character position in unpackSegments.
         */
        private val SEGMENT_MASKS = intArrayOf(6, 7, 89, 104, 56, 47, 42)

        /**
         * 256 entries, chosen by the low byte of a string's first encoded char in decodeString.
         */
        private val DECODE_OFFSETS = intArrayOf(
            203, 194, 149, 0, 172, 242, 255, 151, 244, 206,
            59, 186, 1, 162, 52, 176, 106, 129, 70, 237,
            123, 241, 191, 238, 64, 171, 135, 49, 51, 14,
            16, 80, 122, 168, 254, 188, 111, 99, 142, 215,
            152, 124, 9, 23, 34, 38, 42, 199, 103, 218,
            2, 112, 75, 248, 224, 232, 81, 249, 36, 209,
            193, 134, 250, 55, 143, 125, 138, 222, 155, 190,
            73, 29, 205, 28, 150, 231, 117, 127, 45, 108,
            201, 102, 175, 156, 13, 115, 230, 181, 204, 174,
            197, 121, 173, 159, 211, 163, 158, 40, 19, 82,
            66, 169, 187, 210, 148, 11, 118, 21, 226, 43,
            179, 87, 252, 140, 133, 91, 44, 83, 41, 132,
            137, 72, 167, 216, 165, 48, 20, 97, 65, 147,
            161, 131, 67, 5, 33, 220, 240, 225, 46, 166,
            18, 22, 25, 58, 189, 27, 110, 54, 141, 114,
            26, 100, 228, 185, 93, 234, 164, 207, 144, 180,
            195, 128, 94, 24, 101, 62, 136, 6, 50, 57,
            53, 184, 200, 153, 253, 182, 217, 107, 239, 116,
            37, 15, 221, 219, 31, 178, 233, 120, 246, 202,
            227, 79, 63, 104, 245, 235, 192, 95, 170, 251,
            196, 130, 32, 160, 84, 89, 177, 68, 208, 126,
            69, 39, 105, 154, 183, 119, 88, 71, 247, 47,
            12, 96, 243, 85, 7, 146, 109, 86, 4, 90,
            139, 78, 157, 74, 198, 145, 98, 223, 214, 3,
            229, 77, 35, 17, 236, 92, 213, 113, 60, 10,
            56, 8, 76, 30, 212, 61
        )

        /**
         * Two parallel arrays of 27 slots hold the masked text and a cache that fills lazily.
         */
        private val encodedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        init {
            val strings = arrayOfNulls<String>(27)
            val count = unpackSegments("", 11, 109, strings, 0)
            unpackSegments("", 15, 112, strings, count)
            encodedStrings = strings
            decodedStrings = arrayOfNulls(27)
        }

        // splits a blob into length-prefixed segments and unmasks each one
        private fun unpackSegments(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var offset = 0
            while (true) {
                val chars = blob.substring(offset, offset + length).toCharArray()
                var index = 0
                // The do-while form assumes that every segment has at least one char.
                do {
                    chars[index] = (chars[index].code xor (key xor SEGMENT_MASKS[index % 7])).toChar()
                    index++
                } while (index < chars.size)
                target[count++] = String(chars).intern()
                offset += length
                if (offset >= blob.length) {
                    return count
                }
                length = blob[offset].code
                offset++
            }
        }

        // decodes and caches the string stored in the slot selected by index and salt
        private fun decodeString(index: Int, keyBits: Int, salt: Int): String {
            // The slot is the low 16 bits of index xor salt xor a constant, and it must fall in
            // 0..26.
            val slot = (index xor salt xor 0xffffd76b.toInt()) and 0xffff
            if (decodedStrings[slot] == null) {
                val chars = encodedStrings[slot]!!.toCharArray()
                val offset = DECODE_OFFSETS[chars[0].code and 0xff]
                // Even and odd positions each get a running key, taken from the low and second
                // byte of keyBits xor salt minus the table offset and wrapped into 0..255; for
                // example, a byte of 10 with an offset of 30 gives -20 + 256 = 236.
                val mixed = keyBits xor salt
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // The key is rotated right by 3 within 8 bits and XORed with the char just
                        // decoded, so each char depends on all earlier chars of the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Caching means each slot is decoded only once, and later calls return the stored
                // string.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }

}
