// Replacement for the debugger panel library (not available): a switch row of the panel.
package com.ixtafen.debugger.item

import android.view.View

class BoolValueInfo(val title: String, var value: Boolean, val key: String, val hint: (View) -> Unit)
