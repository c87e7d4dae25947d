/*
 * Applies InputFieldWatcher, with argument 2, to LoginActivity's enterprise code field, casting
 * the given View to AppCompatEditText.
 */
package com.meltatec.NSSA.activity

import android.view.View

import androidx.appcompat.widget.AppCompatEditText

import com.meltatec.NSSA.utlis.InputFieldWatcher

class EnterpriseCodeTextWatcher(editText: View) : InputFieldWatcher(editText as AppCompatEditText, 2)
