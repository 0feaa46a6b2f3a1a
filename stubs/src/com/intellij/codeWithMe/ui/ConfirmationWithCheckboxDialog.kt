// Stand-in for the IDE platform's confirmation dialog with a check box (see DialogWrapper: it is cancelled when shown).
package com.intellij.codeWithMe.ui

import com.intellij.openapi.ui.DialogWrapper
import javax.swing.Icon

class ConfirmationWithCheckboxDialog(val message: String, val title: String, val options: Array<String>, val checkboxText: String,
                                     val checked: Boolean, val defaultOptionIndex: Int, val focusedOptionIndex: Int,
                                     val icon: Icon?, val doNotAskOption: Any?) : DialogWrapper()
