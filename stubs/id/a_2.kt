// Stand-in for an engagement SDK helper that App calls after initialisation (release-build names
// kept). Its f() has no work that the project's code needs, so it does nothing.
package id

class a_2 {
    fun f() {}

    object b {
        private val instance = a_2()

        fun a() = instance
    }
}
