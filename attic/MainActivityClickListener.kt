/*
 * Forwards each click to the top-level handleClick with both input fields, the status view, the
 * activity and the shared mutable token reference it was built with.
 */
package com.garrilin.watch

import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class MainActivityClickListener(
    private val host: EditText,
    private val name: EditText,
    private val status: TextView,
    private val act: MainActivity,
    private val token: Ref.ObjectRef<String?>
) : View.OnClickListener {
    override fun onClick(v: View) {
        handleClick(host, name, status, act, token, v)
    }
}
