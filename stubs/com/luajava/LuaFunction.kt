// Stand-in for the Lua runtime's handle on a Lua function. The runtime is not here: call runs the
// block that its creator gives, so that the example and the tests play the Lua script's part.
package com.luajava

class LuaFunction<T>(private val body: (Array<out Any?>) -> T) {
    fun call(vararg args: Any?): T = body(args)
}
