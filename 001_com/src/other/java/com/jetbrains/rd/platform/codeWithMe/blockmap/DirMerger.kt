/*
 * Builds a target directory from a remote block map and local directories. merge downloads three
 * files in parallel and checks the sizes listing against its own hash. It then decompresses and
 * decodes the target block map and the remote chunk list. After that it runs three joined stages:
 * create every target file, fetch remote chunks for the files that need them, and copy chunks from
 * local files. Each stage prints its elapsed figure, and the download pool is shared by the first
 * downloads and the network stage.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.rd.platform.codeWithMe.blockmap.misc.decompress
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.file.Paths
import java.util.Base64
import java.util.concurrent.ForkJoinPool
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * netParallelism sizes the pool used for the three downloads and the network stage; file creation
 * uses twice writeParallelism threads, and the local copy stage uses writeParallelism.
 */
class DirMerger(private val localDirs: Map<String, DirBlockMap>,
                private val desiredVersion: DesiredVersion,
                private val outputPath: String,
                private val netParallelism: Int = 3,
                private val writeParallelism: Int = 5) {

    /**
     * Each stage submits all of its tasks and joins every one before the next stage starts. So all
     * target files exist before network tasks run, and network tasks finish before local copy
     * tasks begin.
     */
    fun merge() {
        // The same key goes to every resolveMethod call in merge and, cut to its low 32 bits by
        // toInt, to every decryptString call.
        val key = 31627240842769L
        // The Long from this resolved method is read again after each stage; each printed figure
        // is a later reading minus an earlier one, divided by 1000.0F.
        val startTime = invokeUnwrapped(ReflectiveCalls.resolveMethod(-6352189226328989204L, key), null, ReflectiveCalls.noArgs()) as Long

        val downloadPool = ForkJoinPool(netParallelism)

        // One getter serves all three downloads and the later network tasks; the three are
        // submitted back to back so they proceed together while this thread continues.
        val getter = ReleaseGetter(desiredVersion)
        val bytesFilesSizes = DownloadFile(decryptString(-898309589, 898305965, key.toInt()), getter)
        downloadPool.submit(bytesFilesSizes)
        val bytesFiles = DownloadFile(decryptString(-898309588, -898302640, key.toInt()), getter)
        downloadPool.submit(bytesFiles)
        val chunksSizes = DownloadFile(decryptString(-898309587, 898316216, key.toInt()), getter)
        downloadPool.submit(chunksSizes)
        // Runs on this thread while the downloads proceed, since nothing has waited on them yet.
        val localNetBm = createLocalBlockMaps(localDirs)
        // getSizes waits for the first download. Its first pair is checked against the bytesFiles
        // download and its second pair against the chunksSizes download. In each pair the second
        // number is the downloaded length and the first is the decompressed length.
        val (chunksBMSize, bytesFileSize) = getSizes(bytesFilesSizes)
        val bmBytes = bytesFiles.get()
        // For example, a sizes file starting "900;300" requires bmBytes to be exactly 300 bytes
        // and then allocates 900 bytes for decompression; any other length throws.
        val size = bmBytes.let {
            if (it.size == chunksBMSize.second) chunksBMSize.first
            else throw RuntimeException(decryptString(-898309586, -898308919, key.toInt()))
        }
        val uncBmBytes = ByteArray(size)
        decompress(bmBytes, uncBmBytes)

        // build targetBlockMap
        val targetBlockMapActual = ProtoBuf.decodeFromByteArray<DirBlockMap>(uncBmBytes)

        // build blocks NetFileTasks
        val remoteChunksByFile: MutableMap<FileInfo, List<Chunk>> = mutableMapOf<FileInfo, List<Chunk>>().apply {
            for (proposedFile in targetBlockMapActual.fileInfos) {
                // Runs before this file is created, so a name that resolves outside outputPath
                // stops the merge before a file is made for it.
                requireInsideOutput(proposedFile.name)
                val localFile = Paths.get(outputPath, proposedFile.name).toFile()
                if (!localFile.exists()) {
                    // createNewFile does not create parent directories, so missing ones are made
                    // first.
                    localFile.parentFile?.mkdirs()
                    localFile.createNewFile()
                }
                put(proposedFile, findRemoteChunks(targetBlockMapActual, proposedFile, localNetBm))
            }
        }

        // This download is waited on only after the file loop, so creating the empty files
        // overlaps it.
        val chunksDataBytes = chunksSizes.get()
        // Same rule as for the block map, using the second pair: the download length must equal
        // its second number, and its first number sizes the buffer.
        val uncChunksDataBytes = ByteArray(chunksDataBytes.let {
            if (it.size == bytesFileSize.second) bytesFileSize.first
            else throw RuntimeException(decryptString(-898309585, -898310730, key.toInt()))
        })
        decompress(chunksDataBytes, uncChunksDataBytes)
        val remoteChunks = ProtoBuf.decodeFromByteArray<List<Chunk>>(uncChunksDataBytes).associateBy { it.hash }
        val downloadedTime = invokeUnwrapped(ReflectiveCalls.resolveMethod(-6352189226328989204L, key), null, ReflectiveCalls.noArgs()) as Long
        println(decryptString(-898309600, -898322390, key.toInt()) + (downloadedTime - startTime) / 1000.0F)
        var stageStart = invokeUnwrapped(ReflectiveCalls.resolveMethod(-6352189226328989204L, key), null, ReflectiveCalls.noArgs()) as Long

        // create files/folders
        val fileSystemPool = ForkJoinPool(writeParallelism * 2)
        // All creation tasks are submitted before any is joined, so they run side by side.
        val toCreateItems = targetBlockMapActual.fileInfos.map {
            fileSystemPool.submit(CreateFileTask(it, outputPath))
        }
        toCreateItems.forEach {
            it.join()
        }
        fileSystemPool.shutdown()
        /// filesystem items were successfully unpacked
        val createdTime = invokeUnwrapped(ReflectiveCalls.resolveMethod(-6352189226328989204L, key), null, ReflectiveCalls.noArgs()) as Long
        println(decryptString(-898309599, 898308057, key.toInt()) + (createdTime - stageStart) / 1000.0F)
        stageStart = invokeUnwrapped(ReflectiveCalls.resolveMethod(-6352189226328989204L, key), null, ReflectiveCalls.noArgs()) as Long

        // merge files
        val filteredNet = remoteChunksByFile.filter { it.value.isNotEmpty() }
        // Each task gets one file, its remote chunk list, the whole hash-keyed chunk map and the
        // shared getter; files whose list is empty get no task.
        val jobs = filteredNet.map {
            val fInfo = it.key
            val chunks = it.value
            downloadPool.submit(NetFileTask(fInfo, chunks, remoteChunks, getter, outputPath))
        }
        jobs.forEach {
            it.join()
        }
        downloadPool.shutdown()
        val mergedTime = invokeUnwrapped(ReflectiveCalls.resolveMethod(-6352189226328989204L, key), null, ReflectiveCalls.noArgs()) as Long
        println(decryptString(-898309598, -898318583, key.toInt()) + (mergedTime - stageStart) / 1000.0F)
        stageStart = invokeUnwrapped(ReflectiveCalls.resolveMethod(-6352189226328989204L, key), null, ReflectiveCalls.noArgs()) as Long

        //local with local merges
        val copyPool = ForkJoinPool(writeParallelism)
        // Every target file gets a copy task, including files just filled from the network, with
        // all local directories and their block maps.
        val copyJobs = targetBlockMapActual.fileInfos.map { copyPool.submit(CopyChunksFromFileTask(localDirs, targetBlockMapActual, localNetBm, it, outputPath)) }
        copyJobs.forEach {
            it.join()
        }
        copyPool.shutdown()
        val copiedTime = invokeUnwrapped(ReflectiveCalls.resolveMethod(-6352189226328989204L, key), null, ReflectiveCalls.noArgs()) as Long
        println(decryptString(-898309597, 898312463, key.toInt()) + (copiedTime - stageStart) / 1000.0F)
    }

    /**
     * Both paths are made absolute and normalized, so ".." segments are resolved before the prefix
     * test. With outputPath "out", the name "a/../b" resolves to out/b and passes, while "../x"
     * resolves beside out and throws.
     */
    private fun requireInsideOutput(name: String) {
        val root = Paths.get(outputPath).toAbsolutePath().normalize()
        val target = Paths.get(outputPath, name).toAbsolutePath().normalize()
        if (!target.startsWith(root)) throw RuntimeException("File name points outside of the output directory: $name")
    }

    /**
     * Expects five ';'-separated fields. A digest, made by a resolved method from a name in the
     * string table, hashes the first four fields joined without separators, and its Base64 form
     * must equal the fifth field. For example, "900;300;5000;1200;h" hashes the text
     * "90030050001200".
     */
    private fun getSizes(bytesFileTask: DownloadFile): Pair<Pair<Int, Int>, Pair<Int, Int>> {
        val key = 106588394284835L
        val sizes = String(bytesFileTask.get()).split(';')
        if (sizes.size != 5) throw RuntimeException(decryptString(190882580, 190903244, key.toInt()))
        val raw = sizes[0] + sizes[1] + sizes[2] + sizes[3]
        val encoder = invokeUnwrapped(ReflectiveCalls.resolveMethod(-2017499695541724325L, key), null, ReflectiveCalls.noArgs()) as Base64.Encoder
        val digest = invokeUnwrapped(ReflectiveCalls.resolveMethod(-2017569303409463221L, key), null,
                ReflectiveCalls.argsOf(decryptString(190882581, -190903589, key.toInt())))
        val hash = invokeUnwrapped(ReflectiveCalls.resolveMethod(-2017337248271307940L, key), digest,
                ReflectiveCalls.argsOf(raw.toByteArray())) as ByteArray
        if (encoder.encodeToString(hash) != sizes[4]) throw RuntimeException(decryptString(190882571, 190902879, key.toInt()))
        // Fields are parsed only after the hash matches; a field that is not an integer then
        // throws NumberFormatException.
        val chunksBlockMapSize = sizes[0].toInt() to sizes[1].toInt()
        val bytesFileSize = sizes[2].toInt() to sizes[3].toInt()
        return chunksBlockMapSize to bytesFileSize
    }

    companion object {
        // Encrypted string table and its lazily decoded counterpart
        private val encryptedStrings: Array<String?>
        private val decryptedStrings: Array<String?>

        /**
         * Holds 256 entries, indexed by the low byte of a stored string's first char;
         * decryptString subtracts the entry from both starting keys.
         */
        private val SHIFTS = intArrayOf(
                235, 246, 72, 174, 170, 84, 20, 110, 229, 189,
                156, 213, 123, 91, 168, 240, 227, 122, 58, 33,
                1, 187, 73, 242, 41, 104, 182, 198, 195, 239,
                94, 184, 206, 57, 120, 116, 78, 221, 96, 139,
                31, 147, 111, 141, 89, 113, 61, 234, 16, 181,
                190, 4, 204, 70, 253, 188, 127, 211, 90, 25,
                237, 183, 108, 130, 169, 88, 52, 19, 200, 176,
                5, 186, 121, 143, 63, 158, 107, 80, 230, 34,
                133, 215, 126, 243, 146, 202, 117, 251, 255, 217,
                216, 43, 136, 36, 154, 148, 124, 3, 150, 166,
                82, 53, 178, 83, 134, 7, 250, 75, 93, 172,
                131, 86, 135, 37, 226, 129, 6, 11, 26, 254,
                203, 161, 17, 49, 152, 21, 76, 241, 79, 98,
                59, 40, 38, 55, 247, 45, 160, 105, 192, 201,
                167, 151, 244, 163, 97, 220, 77, 238, 9, 42,
                245, 171, 177, 223, 32, 173, 30, 132, 219, 155,
                109, 159, 194, 185, 218, 114, 66, 228, 209, 128,
                145, 44, 64, 193, 92, 222, 205, 101, 95, 0,
                236, 50, 51, 125, 35, 14, 142, 87, 208, 180,
                102, 46, 24, 144, 153, 138, 140, 22, 199, 18,
                54, 106, 149, 71, 12, 214, 179, 8, 48, 207,
                112, 15, 47, 191, 62, 60, 100, 99, 249, 74,
                210, 29, 165, 232, 196, 224, 103, 2, 27, 119,
                56, 118, 164, 13, 248, 65, 81, 28, 175, 115,
                231, 197, 225, 67, 10, 69, 162, 39, 157, 252,
                212, 85, 68, 137, 233, 23
        )

        /**
         * Fills 18 slots from two segments. In each segment, the char before a chunk gives that
         * chunk's length. Every char of the chunk is xored with the segment key combined with one
         * of seven masks chosen by position, and the interned result takes the next slot. When the
         * first segment runs out, the second starts with its own key and first length, and the
         * loop ends after it.
         */
        init {
            val strings = arrayOfNulls<String>(18)
            var count = 0
            var segment = ""
            var segmentLength = "".length
            // The first chunk's length is set here rather than read from a char; pos starts at -1
            // so the increment at the loop top makes it 0.
            var chunkLength = '\t'.code
            var pos = -1
            var segmentKey = 100
            var secondSegment = false
            while (true) {
                pos++
                val chars = segment.substring(pos, pos + chunkLength).toCharArray()
                var j = 0
                do {
                    val mask = when (j % 7) {
                        0 -> 35
                        1 -> 60
                        2 -> 39
                        3 -> 31
                        4 -> 83
                        5 -> 19
                        else -> 103
                    }
                    chars[j] = (chars[j].code xor (segmentKey xor mask)).toChar()
                    j++
                } while (j < chars.size)
                strings[count++] = String(chars).intern()
                // pos now points at the next chunk's length char, which the loop-top increment
                // steps over.
                pos += chunkLength
                if (pos < segmentLength) {
                    chunkLength = segment[pos].code
                    continue
                }
                if (secondSegment) break
                segment = ""
                segmentLength = "".length
                chunkLength = '\r'.code
                pos = -1
                segmentKey = 75
                secondSegment = true
            }
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(18)
        }

        /**
         * The slot is index xor key xor 0x4439, kept to 16 bits. The first call for a slot decodes
         * it and caches the result. Even and odd positions each keep a running key, which starts
         * from one byte of seed xor key minus the SHIFTS entry. After each char, its key is
         * rotated right by 3 within 8 bits and xored with the decoded char.
         */
        private fun decryptString(index: Int, seed: Int, key: Int): String {
            val slot = (index xor key xor 0x4439) and 0xffff
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                val shift = SHIFTS[chars[0].code and 0xff]
                val mixed = seed xor key
                var evenKey = (mixed and 0xff) - shift
                // Wraps the key into 0..255: a byte of 10 with a shift of 30 gives 10 - 30 + 256 =
                // 236.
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
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }

        // Invokes a reflectively resolved method, rethrowing the exception thrown by its body
        private fun invokeUnwrapped(method: Method, target: Any?, args: Array<out Any?>): Any? =
                try {
                    method.invoke(target, *args)
                } catch (e: InvocationTargetException) {
                    // A failure inside the invoked method surfaces with its own type; reflection
                    // errors such as IllegalAccessException are not caught here.
                    throw e.targetException
                }
    }
}
