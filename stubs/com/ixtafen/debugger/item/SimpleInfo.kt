// Replacement for the debugger panel library (not available): a text row of the panel.
package com.ixtafen.debugger.item

import android.content.Context
import android.view.View

class SimpleInfo(
    val title: String,
    val value: String? = null,
    val flag: Boolean = false,
    val hint: ((View) -> Unit)? = null,
    val action: ((Context) -> Unit)? = null,
)
