// Stand-in for the engagement SDK's push helper (release-build names kept): tells an SDK push,
// whose data has "sdk_push", and a silent one, whose "sdk_silent" is "true".
package af

class a_2 {
    fun g(data: Map<String, String>) = data.containsKey("sdk_push")

    fun h(data: Map<String, String>) = data["sdk_silent"] == "true"

    object b {
        private val instance = a_2()

        fun a() = instance
    }
}
