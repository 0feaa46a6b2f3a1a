/*
 * Case-matching modes: none, all letters, or just the first letter.
 */
package com.jetbrains.rd.ide.model

enum class MatchCase { NONE, ALL, FIRST_LETTER }
