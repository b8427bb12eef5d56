/*
 * Exposes processCaretKeywords as a String-to-String function value, private to this file.
 */
package com.selvivia.forcescore.compose.unitdetail

import com.selvivia.forcescore.compose.forcelist.processCaretKeywords

private val W40k10eRulesCaretKeywords: (String) -> String = ::processCaretKeywords
