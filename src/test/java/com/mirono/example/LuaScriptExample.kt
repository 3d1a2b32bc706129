/*
 * Calls the LuaCoding codecs, MyRadioGroup and edgeToEdge as a script would and prints each
 * result, asserting nothing.
 */
package com.mirono.example

import com.mirono.LuaActivity
import com.mirono.LuaCoding
import com.mirono.MyRadioGroup
import android.widget.RadioButton
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Plays a Lua script's part: starts LuaActivity as Android would, calls a few jobs on the script's
 * own input and prints what came back. Run it with `mvn -q test -Dtest=LuaScriptExample`.
 */
@RunWith(RobolectricTestRunner::class)
class LuaScriptExample {
    @Test
    fun script() {
        // Robolectric runs the full create-start-resume sequence, so views can be added as in a
        // running app.
        val activity = Robolectric.buildActivity(LuaActivity::class.java).setup().get()
        val text = "Hello, 世界"
        println("text       $text")
        println("md5        ${LuaCoding.getMD5(text)}")
        println("base64     ${LuaCoding.encodeToBase64(text)}")
        println("url        ${LuaCoding.encodeToUrl(text)}")
        println("base58     ${LuaCoding.encodeToBase58(text)}")
        println("unicode    ${LuaCoding.encodeToUnicode(text)}")
        println("base16384  ${LuaCoding.encodeToBase16384(text)}")
        println("morse      ${LuaCoding.encodeToMorse(text)}")
        // Decoding needs the same key that was used to encode.
        val des = LuaCoding.encodeToDes(text, "lua-key1")
        println("des        $des, decoded: ${LuaCoding.decodeFromDes(des, "lua-key1")}")

        val group = MyRadioGroup(activity)
        listOf("small", "medium", "large").forEach { label -> group.addView(RadioButton(activity).apply { this.text = label }) }
        // Indexes start at 0, so this checks "large".
        group.setCheckedChild(2)
        println("radio      ${group.getCheckedText()}")
        LuaCoding.edgeToEdge(activity)
        // edgeToEdge clears decorFitsSystemWindows, so this prints true.
        println("edge       drawn behind the system bars: ${!activity.window.decorFitsSystemWindows()}")
    }
}
