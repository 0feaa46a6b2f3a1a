/*
 * Rebuilds a directory tree under outputPath so that it matches a remote target block map, reusing
 * chunks found in local directories and downloading the rest. merge runs the whole process in four
 * timed stages. First it fetches three resources through one ReleaseGetter and checks them against
 * a digest-protected sizes record, then decodes the target block map and the chunk list with
 * ProtoBuf. Next it creates every output file, then writes the chunks fetched over the network,
 * and last copies chunks out of the local directories. Each stage submits its tasks to a
 * ForkJoinPool and joins all of them before the next stage starts. The download pool serves both
 * the first and third stages. Every message, resource name and the digest algorithm name comes
 * from decodeString, which decodes entries of a string table that the companion object builds
 * once.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import com.jetbrains.rd.platform.codeWithMe.blockmap.misc.decompress
import java.nio.charset.StandardCharsets
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinTask
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * localDirs maps keys to the block maps of directories whose content may be reused. netParallelism
 * sets the number of threads for downloads. writeParallelism sets the number of threads for local
 * copying, and twice that number is used for file creation.
 */
class DirMerger(
    private val localDirs: Map<String, DirBlockMap>,
    private val desiredVersion : DesiredVersion,
    private val outputPath: String,
    private val netParallelism: Int = 3,
    private val writeParallelism : Int = 5) {

    /**
     * Failures surface as exceptions from get or join. These include a download whose size does
     * not match the recorded one, a sizes record that fails its digest check, and a file name that
     * leads outside outputPath.
     */
    @OptIn(ExperimentalSerializationApi::class)
    fun merge() {
        // Only the low 32 bits of the literal are kept. That value is the key for every
        // decodeString call in merge, so each id and seed pair below resolves to the right string
        // only together with it.
        val stringKey = 81561700115011L.toInt()
        var stageStart = System.currentTimeMillis()

        // The three downloads are submitted before the local block maps are built, so network
        // transfer overlaps with reading the local directories. Each get below blocks until its
        // download is done.
        val downloadPool = ForkJoinPool(netParallelism)
        val getter = ReleaseGetter(desiredVersion)
        val sizesFile = DownloadFile(decodeString(-271183830 - 3440, 271183830 + 862, stringKey), getter)
        downloadPool.submit(sizesFile)
        val blockMapZipped =  DownloadFile(decodeString(-271183830 - 3437, -271183830 + 24446, stringKey), getter)
        downloadPool.submit(blockMapZipped)
        val chunkListZipped = DownloadFile(decodeString(-271183830 - 3438, -271183830 + 17079, stringKey), getter)
        downloadPool.submit(chunkListZipped)

        val localBlockMaps = createLocalBlockMaps(localDirs)

        // getSizes blocks on the sizes download. Each returned pair is (uncompressed size,
        // compressed size). For example, fields 100;40;200;80 give blockMapSize (100, 40) and
        // chunkListSize (200, 80).
        val (blockMapSize, chunkListSize) = getSizes(sizesFile)

        val blockMapZippedBytes = blockMapZipped.get()
        // A compressed block map whose length differs from the recorded one stops the merge before
        // decompression, for example 39 bytes received against a recorded 40.
        if (blockMapZippedBytes.size != blockMapSize.second) throw RuntimeException(decodeString(-271183830 - 3435, 271183830 - 23532, stringKey))
        // The buffer is exactly the recorded uncompressed size, and decompress writes into it.
        val blockMapBytes = ByteArray(blockMapSize.first)
        decompress(blockMapZippedBytes, blockMapBytes)
        val targetBlockMap = ProtoBuf.decodeFromByteArray<DirBlockMap>(blockMapBytes)

        val filesToChunks : MutableMap<FileInfo, List<Chunk>> = mutableMapOf()

        // Every target file is path-checked and created, even if empty, before any task runs. The
        // chunk list that findRemoteChunks returns for it, given the local block maps, is kept for
        // the network stage.
        targetBlockMap.fileInfos.forEach {
            // The check comes before createNewFile, so no file or parent directory is made for a
            // name that leads outside outputPath.
            requireInsideOutput(it.name)
            val file = Paths.get(outputPath, it.name).toFile()
            if (!file.exists()) {
                file.parentFile?.mkdirs()
                file.createNewFile()
            }
            val remoteChunks = findRemoteChunks(targetBlockMap, it, localBlockMaps)
            filesToChunks[it] = remoteChunks
        }

        val chunkListZippedBytes =  chunkListZipped.get()
        // The chunk list gets the same length check as the block map, against the second pair from
        // getSizes.
        if (chunkListZippedBytes.size != chunkListSize.second) throw RuntimeException(decodeString(-271183830 - 3436, -271183830 + 18587, stringKey))

        val chunkListBytes = ByteArray(chunkListSize.first)
        decompress(chunkListZippedBytes, chunkListBytes)
        val chunkList = ProtoBuf.decodeFromByteArray<List<Chunk>>(chunkListBytes)

        // Indexes the remote chunks by hash for the network tasks. If two chunks share a hash,
        // associateBy keeps the last one.
        val allRemoteChunks = chunkList.associateBy {it.hash}

        // Each stage prints a label and its duration in seconds, for example 1500 ms prints 1.5.
        println(decodeString(-271183830 - 3449, 271183830 - 2706, stringKey) + (System.currentTimeMillis() - stageStart).toFloat() / 1000)

        stageStart = System.currentTimeMillis()
        // File creation gets twice the write parallelism, which is 10 threads with the default of
        // 5.
        val fileSystemPool = ForkJoinPool(writeParallelism * 2)
        val createTasks = mutableListOf<ForkJoinTask<*>>()
        targetBlockMap.fileInfos.forEach { createTasks.add(fileSystemPool.submit(CreateFileTask(it, outputPath)))     }
        // join rethrows a failed task's exception, so merge stops before the next stage. shutdown
        // comes after all joins so that queued tasks still run.
        createTasks.forEach { it.join() }
        fileSystemPool.shutdown()
        println(decodeString(-271183830 - 3450, 271183830 - 23110, stringKey) + (System.currentTimeMillis() - stageStart).toFloat() / 1000)

        stageStart = System.currentTimeMillis()

        // only files that still need chunks from the remote side
        val netQueue = filesToChunks.filterValues { it.isNotEmpty() }
        val fileTasks = mutableListOf<ForkJoinTask<*>>()
        // Reuses the pool that ran the three downloads, still sized by netParallelism, so it may
        // only be shut down after these tasks are joined.
        netQueue.forEach{ (fileInfo, chunks) -> fileTasks.add(downloadPool.submit(NetFileTask(fileInfo, chunks, allRemoteChunks, getter, outputPath))) }
        fileTasks.forEach { it.join() }
        downloadPool.shutdown()
        println(decodeString(-271183830 - 3447, -271183830 - 2423, stringKey) + (System.currentTimeMillis() - stageStart).toFloat() / 1000)

        stageStart = System.currentTimeMillis()
        val localPool = ForkJoinPool(writeParallelism)
        val localTasks = mutableListOf<ForkJoinTask<*>>()
        // Local copying runs after the network stage and covers every target file, including those
        // that needed nothing from the network. It receives the same localBlockMaps that decided
        // which chunks were remote.
        targetBlockMap.fileInfos.forEach { localTasks.add(localPool.submit(CopyChunksFromFileTask(localDirs, targetBlockMap, localBlockMaps, it, outputPath))) }
        localTasks.forEach { it.join() }
        localPool.shutdown()
        println(decodeString(-271183830 - 3448, -271183830 + 15667, stringKey) + (System.currentTimeMillis() - stageStart).toFloat() / 1000)
    }

    /**
     * Both paths are made absolute and normalized, so ".." segments are resolved before the
     * comparison. With outputPath "/out", the name "a/../../etc" becomes "/etc" and is rejected.
     * Path.startsWith compares whole components, so "/out2/x" does not count as inside "/out".
     */
    private fun requireInsideOutput(name: String) {
        val base = Paths.get(outputPath).toAbsolutePath().normalize()
        val target = Paths.get(outputPath, name).toAbsolutePath().normalize()
        if (!target.startsWith(base)) throw RuntimeException("File name resolves outside the output directory: $name")
    }

    /**
     * The sizes resource must be UTF-8 text of five fields separated by ';': four integers and a
     * Base64 digest of them. The result pairs fields 0 and 1 for the block map, and fields 2 and 3
     * for the chunk list.
     */
    private fun getSizes(bytesFileTask: DownloadFile)  : Pair<Pair<Int, Int>, Pair<Int, Int>> {
        val stringKey = 108770331382565L.toInt()
        val sizes = String(bytesFileTask.get(), StandardCharsets.UTF_8).split(';')
        // Any other number of fields, including an empty resource that splits into one field,
        // throws.
        if (sizes.size != 5) throw RuntimeException(decodeString(-284552970 - 40229, 284552970 + 65322, stringKey))
        // The digest covers the four fields joined with no separator, so "100;40;200;80" is hashed
        // as "1004020080".
        val totalStr = sizes[0] + sizes[1] + sizes[2] + sizes[3]
        // The text is hashed with the algorithm whose name decodeString returns, and
        // Base64-encoded for comparison with the fifth field.
        val digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance(decodeString(-284552970 - 40230, -284552970 - 53559, stringKey)).digest(totalStr.toByteArray()))
        val digestExpected = sizes[4]

        var sizeInfo = -1
        if (digest == digestExpected) {
            sizeInfo = sizes[0].toInt()
        } else {
            throw RuntimeException(decodeString(-284552970 - 40232, -284552970 - 62645, stringKey))
        }

        // toInt throws NumberFormatException for a field that is not a decimal integer.
        return ((sizeInfo to sizes[1].toInt()) to (sizes[2].toInt() to sizes[3].toInt()))
    }

    /**
     * encryptedStrings is filled once in init. decodedStrings starts empty and caches each entry
     * the first time decodeString asks for it. Both arrays have 18 slots.
     */
    companion object {
        private val encryptedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        init {
            // count advances once per decoded piece, across both segments.
            val strings = arrayOfNulls<String>(18)
            var count = 0
            // each segment: data, length of its first piece, xor key; later pieces are prefixed by their length
            for ((data, firstLength, segmentKey) in listOf(Triple("", 9, 106), Triple("", 13, 27))) {
                var pieceLength = firstLength
                // pos starts at -1 so that the first increment reaches 0. After a piece is read,
                // pos lands on the next piece's length char, and the next increment steps past it.
                var pos = -1
                while (true) {
                    pos++
                    val chars = data.substring(pos, pos + pieceLength).toCharArray()
                    for (j in chars.indices) {
                        // A char's key is segmentKey xor one of seven values chosen by its
                        // position mod 7. Positions 0, 7 and 14 therefore share a key, which for
                        // segment key 106 is 106 xor 94.
                        val pieceKey = when (j % 7) {
                            0 -> 94
                            1 -> 75
                            2 -> 14
                            3 -> 30
                            4 -> 39
                            5 -> 43
                            else -> 41
                        }
                        chars[j] = (chars[j].code xor (segmentKey xor pieceKey)).toChar()
                    }
                    strings[count++] = String(chars).intern()
                    pos += pieceLength
                    // A segment ends when no length char follows the last piece.
                    if (pos >= data.length) break
                    pieceLength = data[pos].code
                }
            }
            encryptedStrings = strings
            decodedStrings = arrayOfNulls(18)
        }

        // decodes the string table entry selected by id, caching the result
        private fun decodeString(id: Int, seed: Int, key: Int): String {
            // The low 16 bits of id xor key xor the mask pick the slot. The result must fall in
            // 0..17, or the array access throws.
            val index = (id xor key xor 0xffffa0fa.toInt()) and 0xffff
            // Each entry is decoded once. Later calls with the same resulting index return the
            // cached string, whatever seed they pass.
            if (decodedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                // The low byte of the first stored char selects a base from a table of 256
                // entries. Only 255 reaches the else branch.
                val base = when (chars[0].code and 0xff) {
                    0 -> 139
                    1 -> 171
                    2 -> 23
                    3 -> 29
                    4 -> 108
                    5 -> 254
                    6 -> 166
                    7 -> 204
                    8 -> 189
                    9 -> 35
                    10 -> 184
                    11 -> 49
                    12 -> 213
                    13 -> 130
                    14 -> 119
                    15 -> 4
                    16 -> 145
                    17 -> 243
                    18 -> 94
                    19 -> 125
                    20 -> 103
                    21 -> 234
                    22 -> 193
                    23 -> 248
                    24 -> 84
                    25 -> 31
                    26 -> 128
                    27 -> 142
                    28 -> 3
                    29 -> 109
                    30 -> 144
                    31 -> 201
                    32 -> 150
                    33 -> 40
                    34 -> 20
                    35 -> 160
                    36 -> 132
                    37 -> 51
                    38 -> 194
                    39 -> 107
                    40 -> 100
                    41 -> 81
                    42 -> 129
                    43 -> 54
                    44 -> 148
                    45 -> 56
                    46 -> 181
                    47 -> 211
                    48 -> 59
                    49 -> 97
                    50 -> 120
                    51 -> 247
                    52 -> 75
                    53 -> 212
                    54 -> 174
                    55 -> 214
                    56 -> 8
                    57 -> 92
                    58 -> 77
                    59 -> 240
                    60 -> 229
                    61 -> 154
                    62 -> 19
                    63 -> 115
                    64 -> 155
                    65 -> 36
                    66 -> 221
                    67 -> 121
                    68 -> 122
                    69 -> 222
                    70 -> 250
                    71 -> 32
                    72 -> 111
                    73 -> 134
                    74 -> 186
                    75 -> 224
                    76 -> 226
                    77 -> 185
                    78 -> 190
                    79 -> 199
                    80 -> 165
                    81 -> 26
                    82 -> 210
                    83 -> 89
                    84 -> 83
                    85 -> 50
                    86 -> 76
                    87 -> 157
                    88 -> 252
                    89 -> 63
                    90 -> 64
                    91 -> 93
                    92 -> 70
                    93 -> 85
                    94 -> 192
                    95 -> 223
                    96 -> 101
                    97 -> 14
                    98 -> 231
                    99 -> 151
                    100 -> 200
                    101 -> 116
                    102 -> 131
                    103 -> 227
                    104 -> 45
                    105 -> 47
                    106 -> 207
                    107 -> 138
                    108 -> 61
                    109 -> 215
                    110 -> 141
                    111 -> 137
                    112 -> 251
                    113 -> 22
                    114 -> 86
                    115 -> 114
                    116 -> 180
                    117 -> 126
                    118 -> 233
                    119 -> 0
                    120 -> 79
                    121 -> 112
                    122 -> 163
                    123 -> 206
                    124 -> 205
                    125 -> 58
                    126 -> 238
                    127 -> 106
                    128 -> 16
                    129 -> 6
                    130 -> 42
                    131 -> 140
                    132 -> 177
                    133 -> 7
                    134 -> 78
                    135 -> 124
                    136 -> 39
                    137 -> 13
                    138 -> 176
                    139 -> 27
                    140 -> 225
                    141 -> 209
                    142 -> 156
                    143 -> 91
                    144 -> 152
                    145 -> 242
                    146 -> 55
                    147 -> 28
                    148 -> 30
                    149 -> 68
                    150 -> 146
                    151 -> 208
                    152 -> 246
                    153 -> 188
                    154 -> 44
                    155 -> 235
                    156 -> 21
                    157 -> 143
                    158 -> 191
                    159 -> 167
                    160 -> 136
                    161 -> 65
                    162 -> 62
                    163 -> 99
                    164 -> 24
                    165 -> 57
                    166 -> 195
                    167 -> 105
                    168 -> 33
                    169 -> 237
                    170 -> 239
                    171 -> 17
                    172 -> 11
                    173 -> 183
                    174 -> 244
                    175 -> 9
                    176 -> 168
                    177 -> 255
                    178 -> 80
                    179 -> 216
                    180 -> 162
                    181 -> 102
                    182 -> 95
                    183 -> 88
                    184 -> 34
                    185 -> 98
                    186 -> 117
                    187 -> 172
                    188 -> 12
                    189 -> 203
                    190 -> 67
                    191 -> 249
                    192 -> 5
                    193 -> 187
                    194 -> 230
                    195 -> 60
                    196 -> 241
                    197 -> 253
                    198 -> 153
                    199 -> 161
                    200 -> 178
                    201 -> 196
                    202 -> 236
                    203 -> 87
                    204 -> 198
                    205 -> 218
                    206 -> 104
                    207 -> 18
                    208 -> 37
                    209 -> 90
                    210 -> 220
                    211 -> 219
                    212 -> 217
                    213 -> 2
                    214 -> 25
                    215 -> 69
                    216 -> 149
                    217 -> 110
                    218 -> 38
                    219 -> 72
                    220 -> 43
                    221 -> 164
                    222 -> 175
                    223 -> 170
                    224 -> 74
                    225 -> 179
                    226 -> 245
                    227 -> 197
                    228 -> 135
                    229 -> 113
                    230 -> 159
                    231 -> 10
                    232 -> 46
                    233 -> 173
                    234 -> 169
                    235 -> 41
                    236 -> 228
                    237 -> 71
                    238 -> 123
                    239 -> 147
                    240 -> 66
                    241 -> 158
                    242 -> 52
                    243 -> 182
                    244 -> 133
                    245 -> 127
                    246 -> 1
                    247 -> 73
                    248 -> 232
                    249 -> 53
                    250 -> 15
                    251 -> 82
                    252 -> 202
                    253 -> 48
                    254 -> 96
                    else -> 118
                }
                // The low byte and the second byte of seed xor key, each reduced by base modulo
                // 256, become the starting keys for even and odd positions. For example, a low
                // byte of 10 with base 30 gives 10 - 30 + 256 = 236.
                val mixed = seed xor key
                var evenKey = (mixed and 0xff) - base
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - base
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions keep separate running keys. After each char is decoded,
                // its key is rotated right by 3 within 8 bits and xored with the decoded char. A
                // key of 16 rotates to 2. Each char therefore depends on all earlier chars of the
                // same parity.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }
}
