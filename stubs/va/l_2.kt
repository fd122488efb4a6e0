// Stand-in for the engagement SDK's notification settings (release-build name kept): the icons
// and colour of its notifications, and the flags App passes.
package va

class l_2(val smallIcon: Int, val largeIcon: Int, val color: Int, vararg val flags: Boolean)
