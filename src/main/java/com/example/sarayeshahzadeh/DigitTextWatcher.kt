/*
 * Moves focus to the next field once the watched EditText holds exactly one character, so
 * single-digit inputs can be chained.
 */
package com.example.sarayeshahzadeh

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class DigitTextWatcher(private val currentInput: EditText, private val nextInput: EditText) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // Pasting two or more characters, or deleting back to empty, leaves focus where it is.
        if (s != null && s.length == 1) {
            nextInput.requestFocus()
        }
    }
}
