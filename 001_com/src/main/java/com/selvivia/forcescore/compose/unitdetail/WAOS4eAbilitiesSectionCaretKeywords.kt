/*
 * Wraps processCaretKeywords in a singleton object that delegates each call to it.
 */
package com.selvivia.forcescore.compose.unitdetail

import com.selvivia.forcescore.compose.forcelist.processCaretKeywords

internal object WAOS4eAbilitiesSectionCaretKeywords : (String) -> String by ::processCaretKeywords
