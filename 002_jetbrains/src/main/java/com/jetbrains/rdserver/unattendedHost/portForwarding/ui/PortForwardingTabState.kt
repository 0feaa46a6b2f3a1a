/*
 * Holds the port forwarding screen's state as reactive properties and three lists of forwarded
 * ports, one per forwarding kind, with a combined list that is kept in step with them. Callers add
 * and remove ports through the class's methods, which pick the target list from the port's runtime
 * type. Every change to any of the three lists rebuilds the combined list in reverse, direct,
 * exposed order, and index-based removal counts across the lists in that same order. A companion
 * object holds packed string constants that are unpacked once when the class loads and decoded one
 * at a time on first use.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData

/**
 * Represents the UI-relevant state of the port forwarding screen.
 */
data class PortForwardingTabState(
    /**
     * True, if there is a pending port forwarding configuration save request.
     */
    var isSaving: Boolean = false,

    /**
     * True, if the state contains at least one port forwarding entry.
     */
    val hasPorts: Property<Boolean> = Property(false),

    /**
     * The currently selected port forwarding entry.
     */
    val selectedPort: Property<ForwardedPortUiData?> = Property(null),

    /**
     * A list of forwarded ports which are checked to be reverse-forwarded to the client.
     */
    val reverseForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),

    /**
     * A list of forwarded ports which are checked to be direct-forwarded to the client.
     */
    val directForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),

    /**
     * A list of forwarded ports which are checked to be exposed to the external world.
     */
    val exposedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),

    /**
     * A convenience list of all the ports from [reverseForwardPorts],
     * [directForwardPorts], and [exposedPorts].
     */
    val allForwardedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),

    /**
     * True, if this session is connected remotely (from another PC).
     */
    val isRemote: Property<Boolean> = Property(false),

    /**
     * True, if there are changes that have not been saved yet.
     */
    val hasUnsavedChanges: OptProperty<Boolean> = OptProperty(false),

    /**
     * True, if none of the entries in all three forwarded ports lists has an error.
     */
    var hasNoInputErrors: Property<Boolean> = Property(true),
) {
    /**
     * Fixes the list order that both removeForwardedPortAt and updateAllForwardedPortsList depend
     * on. It must be declared above the init block, because property initializers and init blocks
     * run top to bottom, and the loop there would otherwise read this property before it is set.
     */
    val allListsForForwardedPorts: List<ViewableList<ForwardedPortUiData>> = listOf(
                reverseForwardPorts,
                directForwardPorts,
                exposedPorts
            )

    init {
        // Keep the allForwardedPorts list up to date at all times.
        for (listForForwardedPorts in allListsForForwardedPorts) {
            // Lifetime.Eternal means these subscriptions are never ended and last as long as the
            // lists themselves. Each add or remove on any of the three lists triggers a full
            // rebuild of allForwardedPorts, so adding k ports through addForwardedPorts rebuilds
            // it k times.
            listForForwardedPorts.advise(Lifetime.Eternal) {
                updateAllForwardedPortsList()
            }
        }
    }

    // The index counts across the reverse, direct and exposed lists, in that order.
    fun removeForwardedPortAt(index: Int): ForwardedPortUiData? {
        // Walks the lists in order and subtracts each list's size until the index falls inside
        // one. With sizes reverse 2, direct 3, exposed 1, index 4 becomes 2 after the reverse list
        // and removes direct[2]. Index 6 becomes 4, then 1, then 0, which fails against every list
        // and yields null. A negative index is passed straight to the reverse list's removeAt.
        var remainingIndex = index
        for (portsList in allListsForForwardedPorts) {
            val size = portsList.size
            if (remainingIndex < size) {
                return portsList.removeAt(remainingIndex)
            }
            remainingIndex -= size
        }

        // Reached only when the index is at or past the combined size of the three lists.
        return null
    }

    /**
     * The port goes into exactly one list, chosen by its runtime type. That list's change handler
     * then rebuilds allForwardedPorts.
     */
    fun addForwardedPort(portData: ForwardedPortUiData) {
        findTargetForwardedPortsList(portData).add(portData)
    }

    /**
     * Adds the ports one at a time in the order given, so each keeps its relative order within its
     * own list.
     */
    fun addForwardedPorts(portsData: List<ForwardedPortUiData>) {
        for (portData in portsData) {
            addForwardedPort(portData)
        }
    }

    /**
     * The Boolean result of remove is ignored, so removing a port that is not in its list makes no
     * change and reports nothing.
     */
    fun removeForwardedPort(portData: ForwardedPortUiData) {
        findTargetForwardedPortsList(portData).remove(portData)
    }

    /**
     * Checks the type of [portUiData] and decides which list contains it.
     */
    private fun findTargetForwardedPortsList(portUiData: ForwardedPortUiData): ViewableList<ForwardedPortUiData> {
        // Branches are tried top to bottom, so a class matching more than one branch is routed by
        // the first. Any other subtype ends in error(), which throws IllegalStateException with a
        // message ending in the port class's simple name.
        when (portUiData) {
            is ForwardedReversePortUiData -> return reverseForwardPorts
            is ForwardedExposedPortUiData -> return exposedPorts
            is ForwardedDirectPortUiData -> return directForwardPorts
            // Adding one more case? Please add it at the right place above,
            // after more specific types and before less specific ones ...
            else -> error(decodeString(712303316, 712292928, 712278503) + portUiData::class.java.simpleName)
        }
    }

    /**
     * Clearing and re-adding in this order keeps allForwardedPorts index-aligned with
     * removeForwardedPortAt, so position i in the combined list is the entry that
     * removeForwardedPortAt(i) removes.
     */
    private fun updateAllForwardedPortsList() {
        allForwardedPorts.clear()
        allForwardedPorts.addAll(reverseForwardPorts)
        allForwardedPorts.addAll(directForwardPorts)
        allForwardedPorts.addAll(exposedPorts)
    }

    /**
     * encodedStrings is filled once during class initialization. decodedStrings starts empty and
     * caches each string the first time decodeString asks for it.
     */
    companion object {
        private val encodedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        init {
            // Unpacks the encoded string constants, chunk by chunk, from two data blocks.
            val strings = arrayOfNulls<String>(34)
            // count is the next free slot in strings. The total number of chunks across both
            // passes must not exceed 34.
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 8
            // position starts at -1 because the loop increments it before reading, so the first
            // chunk starts at offset 0.
            var position = -1
            var key = 63
            var secondPass = false
            while (true) {
                // After the first chunk, position points at the length character placed after the
                // previous chunk, and this increment skips it. A first chunk of 8 characters
                // covers offsets 0 to 7, the next length is read at offset 8, and the next chunk
                // starts at offset 9.
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                var j = 0
                do {
                    // The mask repeats every 7 characters and is combined with the pass key, so
                    // character j is XORed with key xor mask(j % 7). For key 63 and j = 0, that
                    // value is 63 xor 102 = 89.
                    val mask = when (j % 7) {
                        0 -> 102
                        1 -> 15
                        2 -> 108
                        3 -> 66
                        4 -> 112
                        5 -> 31
                        else -> 18
                    }
                    chars[j] = (chars[j].code xor (key xor mask)).toChar()
                    j++
                } while (j < chars.size)
                // Each unpacked chunk takes the next slot, so slot order follows chunk order
                // across both passes.
                strings[count++] = String(chars).intern()
                position += chunkLength
                // If characters remain, the character at position gives the length of the next
                // chunk.
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                // The second block has been consumed, so unpacking is complete.
                if (secondPass) {
                    break
                }
                // Switches to the second block with its own first chunk length and key. Slots
                // continue from the current count.
                data = ""
                dataLength = data.length
                chunkLength = 19
                position = -1
                key = 65
                secondPass = true
            }
            encodedStrings = strings
            // Same size as encodedStrings, because decodeString uses one index for both arrays.
            decodedStrings = arrayOfNulls(34)
        }

        // Decodes one of the encoded string constants on first use and caches it.
        private fun decodeString(id: Int, seed: Int, salt: Int): String {
            // The index comes from id and salt only and must fall within 0..33, or the array
            // access throws. seed affects only the character keys.
            val index = (id xor salt xor 0x633e) and 0xffff
            // Decoding happens once per index. Later calls return the cached interned string.
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The low byte of the first encoded character selects a shift from a fixed
                // 256-entry table, and 255 falls through to the else branch.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 51
                    1 -> 81
                    2 -> 197
                    3 -> 208
                    4 -> 199
                    5 -> 202
                    6 -> 79
                    7 -> 21
                    8 -> 210
                    9 -> 13
                    10 -> 144
                    11 -> 50
                    12 -> 87
                    13 -> 159
                    14 -> 98
                    15 -> 88
                    16 -> 147
                    17 -> 40
                    18 -> 156
                    19 -> 201
                    20 -> 44
                    21 -> 222
                    22 -> 204
                    23 -> 163
                    24 -> 52
                    25 -> 214
                    26 -> 192
                    27 -> 225
                    28 -> 27
                    29 -> 1
                    30 -> 227
                    31 -> 29
                    32 -> 251
                    33 -> 246
                    34 -> 177
                    35 -> 9
                    36 -> 83
                    37 -> 72
                    38 -> 243
                    39 -> 213
                    40 -> 46
                    41 -> 121
                    42 -> 58
                    43 -> 250
                    44 -> 68
                    45 -> 45
                    46 -> 178
                    47 -> 247
                    48 -> 137
                    49 -> 122
                    50 -> 36
                    51 -> 65
                    52 -> 47
                    53 -> 193
                    54 -> 112
                    55 -> 132
                    56 -> 236
                    57 -> 28
                    58 -> 183
                    59 -> 25
                    60 -> 188
                    61 -> 71
                    62 -> 239
                    63 -> 86
                    64 -> 240
                    65 -> 179
                    66 -> 56
                    67 -> 115
                    68 -> 62
                    69 -> 126
                    70 -> 94
                    71 -> 231
                    72 -> 131
                    73 -> 60
                    74 -> 127
                    75 -> 134
                    76 -> 187
                    77 -> 117
                    78 -> 110
                    79 -> 55
                    80 -> 133
                    81 -> 5
                    82 -> 141
                    83 -> 215
                    84 -> 105
                    85 -> 206
                    86 -> 33
                    87 -> 104
                    88 -> 92
                    89 -> 190
                    90 -> 49
                    91 -> 152
                    92 -> 74
                    93 -> 180
                    94 -> 4
                    95 -> 198
                    96 -> 22
                    97 -> 229
                    98 -> 252
                    99 -> 78
                    100 -> 106
                    101 -> 165
                    102 -> 148
                    103 -> 154
                    104 -> 153
                    105 -> 97
                    106 -> 48
                    107 -> 43
                    108 -> 232
                    109 -> 39
                    110 -> 195
                    111 -> 109
                    112 -> 123
                    113 -> 219
                    114 -> 34
                    115 -> 69
                    116 -> 255
                    117 -> 113
                    118 -> 120
                    119 -> 3
                    120 -> 89
                    121 -> 182
                    122 -> 73
                    123 -> 146
                    124 -> 84
                    125 -> 220
                    126 -> 173
                    127 -> 114
                    128 -> 218
                    129 -> 143
                    130 -> 212
                    131 -> 15
                    132 -> 12
                    133 -> 171
                    134 -> 99
                    135 -> 254
                    136 -> 157
                    137 -> 242
                    138 -> 103
                    139 -> 184
                    140 -> 70
                    141 -> 207
                    142 -> 124
                    143 -> 75
                    144 -> 102
                    145 -> 118
                    146 -> 196
                    147 -> 175
                    148 -> 10
                    149 -> 26
                    150 -> 223
                    151 -> 233
                    152 -> 211
                    153 -> 245
                    154 -> 172
                    155 -> 14
                    156 -> 174
                    157 -> 93
                    158 -> 96
                    159 -> 189
                    160 -> 64
                    161 -> 19
                    162 -> 249
                    163 -> 234
                    164 -> 161
                    165 -> 8
                    166 -> 226
                    167 -> 54
                    168 -> 170
                    169 -> 7
                    170 -> 217
                    171 -> 57
                    172 -> 186
                    173 -> 237
                    174 -> 16
                    175 -> 59
                    176 -> 37
                    177 -> 31
                    178 -> 100
                    179 -> 90
                    180 -> 167
                    181 -> 23
                    182 -> 224
                    183 -> 185
                    184 -> 160
                    185 -> 18
                    186 -> 230
                    187 -> 125
                    188 -> 136
                    189 -> 101
                    190 -> 203
                    191 -> 77
                    192 -> 241
                    193 -> 119
                    194 -> 76
                    195 -> 41
                    196 -> 158
                    197 -> 181
                    198 -> 11
                    199 -> 142
                    200 -> 253
                    201 -> 85
                    202 -> 155
                    203 -> 61
                    204 -> 140
                    205 -> 20
                    206 -> 135
                    207 -> 42
                    208 -> 17
                    209 -> 30
                    210 -> 111
                    211 -> 235
                    212 -> 107
                    213 -> 176
                    214 -> 244
                    215 -> 128
                    216 -> 130
                    217 -> 191
                    218 -> 221
                    219 -> 205
                    220 -> 63
                    221 -> 66
                    222 -> 35
                    223 -> 194
                    224 -> 168
                    225 -> 0
                    226 -> 82
                    227 -> 139
                    228 -> 108
                    229 -> 138
                    230 -> 162
                    231 -> 209
                    232 -> 164
                    233 -> 2
                    234 -> 248
                    235 -> 200
                    236 -> 32
                    237 -> 145
                    238 -> 228
                    239 -> 116
                    240 -> 53
                    241 -> 67
                    242 -> 169
                    243 -> 149
                    244 -> 95
                    245 -> 129
                    246 -> 91
                    247 -> 216
                    248 -> 238
                    249 -> 151
                    250 -> 38
                    251 -> 166
                    252 -> 24
                    253 -> 150
                    254 -> 6
                    else -> 80
                }
                // The low byte of seed xor salt seeds the key for even positions, and the next
                // byte seeds the key for odd positions. Subtracting the shift is wrapped into
                // 0..255; for example, a byte of 10 with shift 51 gives -41, which becomes 215.
                val mixed = seed xor salt
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate running keys. After each character, its key
                // is rotated right by 3 bits within 8 bits and XORed with the just-decoded
                // character, so every output depends on the earlier characters at the same parity.
                // Updating the key before decoding the character would change every later
                // character.
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                decodedStrings[index] = String(chars).intern()
            }
            // Non-null here because the branch above has just filled this slot if it was empty.
            return decodedStrings[index]!!
        }
    }
}
