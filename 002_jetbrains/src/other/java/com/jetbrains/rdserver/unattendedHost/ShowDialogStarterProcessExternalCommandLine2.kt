/*
 * Maps a requested dialog name to an IDE action or a settings dialog, and reports unknown names
 * back as a failed command result. execute compares the name against strings built by the
 * companion's decodeString. decodeString rebuilds each string on demand from a table that the
 * companion's init block fills once, and caches every result. The three action branches pass the
 * work to ShowDialogStarter.invokeAction, while the two settings branches open dialogs on the
 * default project. Every branch returns a CliResult, with exit code 1 only for an unrecognized
 * name.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.application

/**
 * Handles a request to show a dialog: runs the matching action or opens the settings dialogs,
 * and reports an error for an unknown dialog.
 */
private class ShowDialogStarterProcessExternalCommandLine2(
  /**
   * Requested dialog name, may be null
   */
  private val requestedDialog: String?,

  /**
   * Runs the actions behind the dialogs
   */
  private val showDialogStarter: ShowDialogStarter,
) {
  /**
   * Only the first matching branch runs. Every value compared is a non-null String returned by
   * decodeString, so a null requestedDialog never matches any branch and always falls through to
   * the error branch.
   */
  suspend fun execute(): CliResult {
    return when (requestedDialog) {
      // The first argument of each decodeString call selects a table slot and the second seeds the
      // character keys. KEY supplies the shared third argument, so changing any of the three
      // produces a different string.
      decodeString(-789565680 - 26574, 789565680 + 44163, KEY.toInt()) -> {
        // The action id is decoded from its own table slot. Any exception thrown by invokeAction
        // escapes execute instead of becoming an error CliResult.
        showDialogStarter.invokeAction(decodeString(-789565680 - 26567, -789565680 - 24376, KEY.toInt()))
        CliResult.OK
      }
      decodeString(-789565680 - 26573, 789565680 + 13787, KEY.toInt()) -> {
        showDialogStarter.invokeAction(decodeString(-789565680 - 26566, -789565680 - 24486, KEY.toInt()))
        CliResult.OK
      }
      decodeString(-789565680 - 26572, 789565680 + 43147, KEY.toInt()) -> {
        showDialogStarter.invokeAction(decodeString(-789565680 - 26565, 789565680 + 18387, KEY.toInt()))
        CliResult.OK
      }
      decodeString(-789565680 - 26575, -789565680 - 14160, KEY.toInt()) -> {
        // The ProjectManager service is awaited through getServiceAsync inside this suspend
        // function, and the plugin configurable is shown against the default project rather than
        // any open one.
        val project = (application as ComponentManagerEx).getServiceAsync(ProjectManager::class.java).defaultProject
        val editConfigurable: PluginManagerConfigurable = PluginManagerConfigurable()
        try {
          ShowSettingsUtil.getInstance().editConfigurable(project, editConfigurable)
        }
        finally {
          // Running disposeUIResources in finally releases the configurable's UI even when
          // editConfigurable throws. In that case the exception still propagates and OK is not
          // returned.
          editConfigurable.disposeUIResources()
        }
        CliResult.OK
      }
      decodeString(-789565680 - 26576, 789565680 + 15674, KEY.toInt()) -> {
        val project = (application as ComponentManagerEx).getServiceAsync(ProjectManager::class.java).defaultProject
        // The spread operator passes each configurable group of the default project as a separate
        // vararg element of showSettingsDialog.
        ShowSettingsUtil.getInstance().showSettingsDialog(project, *ShowSettingsUtilImpl.getConfigurableGroups(project, true))
        CliResult.OK
      }
      else -> {
        // The message is built once so the same text feeds both the dialog and the returned
        // result. When requestedDialog is null, a decoded fallback string is substituted as the
        // message argument.
        val message = CodeWithMeUnattendedHostBundle.message(
          decodeString(-789565680 - 26564, -789565680 - 31359, KEY.toInt()),
          requestedDialog ?: decodeString(-789565680 - 26563, -789565680 - 19927, KEY.toInt()),
        )
        // The error dialog takes its title from CommonBundle, and execute does not return until
        // the dialog call does.
        Messages.showErrorDialog(
          message,
          CommonBundle.message(decodeString(-789565680 - 26562, 789565680 + 12048, KEY.toInt())),
        )
        // Exit code 1 together with the message lets the command-line caller see why the request
        // failed.
        CliResult(1, message)
      }
    }
  }

  /**
   * Holds the string table and the decoder shared by all instances. The init block runs before any
   * decodeString call can read the table.
   */
  companion object {
    /**
     * Raw table entries, assigned once at the end of init. decodeString reads them by index and
     * never changes them.
     */
    private val encodedStrings: Array<String?>
    /**
     * Cache that runs parallel to encodedStrings. A slot stays null until its first decode and
     * then holds the interned result, so repeated lookups skip the character loop.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(17)

    // Builds the string table from two segments; each chunk's length is stored in the character before it.
    init {
      // Together, the two segments must yield no more than 17 chunks, because a count past 16
      // would index beyond this array.
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var data = ""
      var length = data.length
      // Chunk length and XOR key for the first segment. The second segment restarts with length 2
      // and key 13.
      var chunkLength = 8
      var key = 14
      var secondSegment = false
      // The position starts at -1 because every pass pre-increments it. This also steps over the
      // length character that sits before every chunk after the first.
      var position = -1
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var j = 0
        do {
          // The mask repeats every seven character positions and is combined with the segment key.
          // For j = 9, j % 7 is 2, giving mask 9, so in the first segment each such character is
          // XORed with 14 xor 9 = 7.
          val mask = when (j % 7) {
            0 -> 24
            1 -> 44
            2 -> 9
            3 -> 9
            4 -> 93
            5 -> 42
            else -> 17
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
          j++
        } while (j < chars.size)
        // Interning makes equal table entries share a single instance.
        strings[count++] = String(chars).intern()
        position += chunkLength
        // While data remains, the code of the character at position gives the length of the next
        // chunk.
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        // Once the second segment is exhausted the loop ends. Otherwise it switches to the second
        // segment and resets the cursor, length and key.
        if (secondSegment) {
          break
        }
        data = ""
        length = data.length
        chunkLength = 2
        key = 13
        secondSegment = true
        position = -1
      }
      encodedStrings = strings
    }

    // Decodes the table entry selected by the arguments and caches the result.
    private fun decodeString(number1: Int, number2: Int, number3: Int): String {
      // The slot index is the XOR of the first and third arguments with a fixed constant, cut to
      // 16 bits. It must fall in 0..16, the size of both arrays.
      val index: Int = (number1 xor number3 xor 0x6f10) and 0xffff
      // A cache hit returns without touching the encoded entry.
      if (decodedStrings[index] != null) {
        return decodedStrings[index]!!
      }
      // Decoding works on a fresh character array, so the stored encoded entry is left intact for
      // later use.
      val charArray: CharArray = encodedStrings[index]!!.toCharArray()
      var number: Int
      val strFromCharArray: String
      // The low byte of the entry's first character selects a value from this 256-way lookup. That
      // value is then subtracted from both starting keys below.
      when (charArray[0].code and 255) {
        0 -> {
          number = 247
        }
        1 -> {
          number = 64
        }
        2 -> {
          number = 114
        }
        3 -> {
          number = 90
        }
        4 -> {
          number = 239
        }
        5 -> {
          number = 47
        }
        6 -> {
          number = 2
        }
        7 -> {
          number = 40
        }
        8 -> {
          number = 161
        }
        9 -> {
          number = 156
        }
        10 -> {
          number = 147
        }
        11 -> {
          number = 186
        }
        12 -> {
          number = 155
        }
        13 -> {
          number = 8
        }
        14 -> {
          number = 254
        }
        15 -> {
          number = 187
        }
        16 -> {
          number = 78
        }
        17 -> {
          number = 228
        }
        18 -> {
          number = 231
        }
        19 -> {
          number = 226
        }
        20 -> {
          number = 20
        }
        21 -> {
          number = 246
        }
        22 -> {
          number = 99
        }
        23 -> {
          number = 52
        }
        24 -> {
          number = 232
        }
        25 -> {
          number = 98
        }
        26 -> {
          number = 13
        }
        27 -> {
          number = 211
        }
        28 -> {
          number = 0
        }
        29 -> {
          number = 131
        }
        30 -> {
          number = 235
        }
        31 -> {
          number = 6
        }
        32 -> {
          number = 171
        }
        33 -> {
          number = 220
        }
        34 -> {
          number = 4
        }
        35 -> {
          number = 198
        }
        36 -> {
          number = 153
        }
        37 -> {
          number = 181
        }
        38 -> {
          number = 18
        }
        39 -> {
          number = 16
        }
        40 -> {
          number = 237
        }
        41 -> {
          number = 172
        }
        42 -> {
          number = 79
        }
        43 -> {
          number = 87
        }
        44 -> {
          number = 165
        }
        45 -> {
          number = 23
        }
        46 -> {
          number = 149
        }
        47 -> {
          number = 5
        }
        48 -> {
          number = 188
        }
        49 -> {
          number = 225
        }
        50 -> {
          number = 9
        }
        51 -> {
          number = 53
        }
        52 -> {
          number = 142
        }
        53 -> {
          number = 118
        }
        54 -> {
          number = 22
        }
        55 -> {
          number = 202
        }
        56 -> {
          number = 33
        }
        57 -> {
          number = 159
        }
        58 -> {
          number = 71
        }
        59 -> {
          number = 51
        }
        60 -> {
          number = 167
        }
        61 -> {
          number = 150
        }
        62 -> {
          number = 135
        }
        63 -> {
          number = 60
        }
        64 -> {
          number = 44
        }
        65 -> {
          number = 122
        }
        66 -> {
          number = 190
        }
        67 -> {
          number = 154
        }
        68 -> {
          number = 252
        }
        69 -> {
          number = 234
        }
        70 -> {
          number = 37
        }
        71 -> {
          number = 96
        }
        72 -> {
          number = 196
        }
        73 -> {
          number = 243
        }
        74 -> {
          number = 119
        }
        75 -> {
          number = 49
        }
        76 -> {
          number = 61
        }
        77 -> {
          number = 208
        }
        78 -> {
          number = 73
        }
        79 -> {
          number = 94
        }
        80 -> {
          number = 66
        }
        81 -> {
          number = 110
        }
        82 -> {
          number = 233
        }
        83 -> {
          number = 80
        }
        84 -> {
          number = 205
        }
        85 -> {
          number = 251
        }
        86 -> {
          number = 117
        }
        87 -> {
          number = 15
        }
        88 -> {
          number = 56
        }
        89 -> {
          number = 192
        }
        90 -> {
          number = 69
        }
        91 -> {
          number = 215
        }
        92 -> {
          number = 102
        }
        93 -> {
          number = 183
        }
        94 -> {
          number = 185
        }
        95 -> {
          number = 54
        }
        96 -> {
          number = 216
        }
        97 -> {
          number = 151
        }
        98 -> {
          number = 240
        }
        99 -> {
          number = 244
        }
        100 -> {
          number = 45
        }
        101 -> {
          number = 11
        }
        102 -> {
          number = 140
        }
        103 -> {
          number = 24
        }
        104 -> {
          number = 65
        }
        105 -> {
          number = 126
        }
        106 -> {
          number = 105
        }
        107 -> {
          number = 112
        }
        108 -> {
          number = 143
        }
        109 -> {
          number = 35
        }
        110 -> {
          number = 206
        }
        111 -> {
          number = 130
        }
        112 -> {
          number = 29
        }
        113 -> {
          number = 91
        }
        114 -> {
          number = 92
        }
        115 -> {
          number = 111
        }
        116 -> {
          number = 241
        }
        117 -> {
          number = 229
        }
        118 -> {
          number = 109
        }
        119 -> {
          number = 248
        }
        120 -> {
          number = 86
        }
        121 -> {
          number = 203
        }
        122 -> {
          number = 170
        }
        123 -> {
          number = 177
        }
        124 -> {
          number = 115
        }
        125 -> {
          number = 184
        }
        126 -> {
          number = 42
        }
        127 -> {
          number = 101
        }
        128 -> {
          number = 14
        }
        129 -> {
          number = 174
        }
        130 -> {
          number = 48
        }
        131 -> {
          number = 227
        }
        132 -> {
          number = 108
        }
        133 -> {
          number = 82
        }
        134 -> {
          number = 17
        }
        135 -> {
          number = 59
        }
        136 -> {
          number = 136
        }
        137 -> {
          number = 26
        }
        138 -> {
          number = 121
        }
        139 -> {
          number = 31
        }
        140 -> {
          number = 148
        }
        141 -> {
          number = 168
        }
        142 -> {
          number = 179
        }
        143 -> {
          number = 125
        }
        144 -> {
          number = 213
        }
        145 -> {
          number = 158
        }
        146 -> {
          number = 204
        }
        147 -> {
          number = 55
        }
        148 -> {
          number = 255
        }
        149 -> {
          number = 137
        }
        150 -> {
          number = 103
        }
        151 -> {
          number = 242
        }
        152 -> {
          number = 144
        }
        153 -> {
          number = 212
        }
        154 -> {
          number = 166
        }
        155 -> {
          number = 182
        }
        156 -> {
          number = 84
        }
        157 -> {
          number = 75
        }
        158 -> {
          number = 127
        }
        159 -> {
          number = 199
        }
        160 -> {
          number = 141
        }
        161 -> {
          number = 128
        }
        162 -> {
          number = 245
        }
        163 -> {
          number = 218
        }
        164 -> {
          number = 106
        }
        165 -> {
          number = 133
        }
        166 -> {
          number = 43
        }
        167 -> {
          number = 210
        }
        168 -> {
          number = 238
        }
        169 -> {
          number = 250
        }
        170 -> {
          number = 138
        }
        171 -> {
          number = 189
        }
        172 -> {
          number = 30
        }
        173 -> {
          number = 178
        }
        174 -> {
          number = 222
        }
        175 -> {
          number = 249
        }
        176 -> {
          number = 83
        }
        177 -> {
          number = 139
        }
        178 -> {
          number = 68
        }
        179 -> {
          number = 236
        }
        180 -> {
          number = 97
        }
        181 -> {
          number = 81
        }
        182 -> {
          number = 57
        }
        183 -> {
          number = 217
        }
        184 -> {
          number = 223
        }
        185 -> {
          number = 162
        }
        186 -> {
          number = 7
        }
        187 -> {
          number = 63
        }
        188 -> {
          number = 176
        }
        189 -> {
          number = 152
        }
        190 -> {
          number = 173
        }
        191 -> {
          number = 116
        }
        192 -> {
          number = 219
        }
        193 -> {
          number = 27
        }
        194 -> {
          number = 95
        }
        195 -> {
          number = 214
        }
        196 -> {
          number = 62
        }
        197 -> {
          number = 76
        }
        198 -> {
          number = 193
        }
        199 -> {
          number = 19
        }
        200 -> {
          number = 209
        }
        201 -> {
          number = 129
        }
        202 -> {
          number = 157
        }
        203 -> {
          number = 195
        }
        204 -> {
          number = 107
        }
        205 -> {
          number = 180
        }
        206 -> {
          number = 21
        }
        207 -> {
          number = 146
        }
        208 -> {
          number = 50
        }
        209 -> {
          number = 1
        }
        210 -> {
          number = 163
        }
        211 -> {
          number = 10
        }
        212 -> {
          number = 169
        }
        213 -> {
          number = 253
        }
        214 -> {
          number = 12
        }
        215 -> {
          number = 100
        }
        216 -> {
          number = 230
        }
        217 -> {
          number = 67
        }
        218 -> {
          number = 36
        }
        219 -> {
          number = 41
        }
        220 -> {
          number = 25
        }
        221 -> {
          number = 3
        }
        222 -> {
          number = 74
        }
        223 -> {
          number = 38
        }
        224 -> {
          number = 221
        }
        225 -> {
          number = 120
        }
        226 -> {
          number = 70
        }
        227 -> {
          number = 123
        }
        228 -> {
          number = 113
        }
        229 -> {
          number = 145
        }
        230 -> {
          number = 191
        }
        231 -> {
          number = 224
        }
        232 -> {
          number = 164
        }
        233 -> {
          number = 197
        }
        234 -> {
          number = 34
        }
        235 -> {
          number = 72
        }
        236 -> {
          number = 88
        }
        237 -> {
          number = 207
        }
        238 -> {
          number = 39
        }
        239 -> {
          number = 194
        }
        240 -> {
          number = 201
        }
        241 -> {
          number = 46
        }
        242 -> {
          number = 104
        }
        243 -> {
          number = 77
        }
        244 -> {
          number = 89
        }
        245 -> {
          number = 85
        }
        246 -> {
          number = 132
        }
        247 -> {
          number = 32
        }
        248 -> {
          number = 134
        }
        249 -> {
          number = 58
        }
        250 -> {
          number = 175
        }
        251 -> {
          number = 160
        }
        252 -> {
          number = 28
        }
        253 -> {
          number = 124
        }
        254 -> {
          number = 93
        }
        else -> {
          // Only a selector of 255 reaches this branch, since the selector is masked to one byte
          // and 0..254 are matched above.
          number = 200
        }
      }
      // The second and third arguments combine into a seed. Its low byte starts the even-position
      // key and its second byte starts the odd-position key.
      val seed: Int = number2 xor number3
      // The subtraction wraps into 0..255. For example, a low byte of 10 with a table value of 30
      // gives -20, which becomes 236.
      var number4: Int = (seed and 255) - number
      if (number4 < 0) {
        number4 = (number4 + 256).toInt()
      }
      // Masking to 16 bits before the shift keeps only the seed's second byte, so after the wrap
      // below the key is again in 0..255.
      var number5: Int = ((seed and 0xffff) ushr 8) - number
      if (number5 < 0) {
        number5 = (number5 + 256).toInt()
      }
      var i: Int = 0
      while (i < charArray.size) {
        val it: Char = charArray[i]
        // Even and odd positions keep independent running keys, so each half of the string decodes
        // as its own stream.
        if (i % 2 == 0) {
          charArray[i] = (it.code xor number4).toChar()
          // Rotates the 8-bit key right by three, mixes in the character just decoded, then masks
          // back to one byte. For example, key 1 rotates to 32, and with a decoded character code
          // of 65 becomes 97.
          number4 = ((number4 ushr 3) or (number4 shl 5)) xor charArray[i].code
          number4 = number4 and 0xFF
        }
        else {
          charArray[i] = (it.code xor number5).toChar()
          number5 = ((number5 ushr 3) or (number5 shl 5)) xor charArray[i].code
          number5 = number5 and 0xFF
        }
        i++
      }
      // The result is interned before caching, so every comparison in execute against this text
      // sees the same instance.
      strFromCharArray = String(charArray).intern()
      decodedStrings[index] = strFromCharArray
      return strFromCharArray
    }

    /**
     * KEY.toInt() keeps only the low 32 bits, and that value is the third argument of every
     * decodeString call in execute.
     */
    private const val KEY: Long = 137438163871824
  }
}
