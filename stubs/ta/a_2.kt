// Stand-in for the engagement SDK's data-center setting (release-build name kept).
package ta

enum class a_2 { DATA_CENTER_4 }
