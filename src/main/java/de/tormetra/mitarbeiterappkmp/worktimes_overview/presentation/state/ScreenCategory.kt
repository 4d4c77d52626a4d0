/*
 * Maps the German view labels for day, week and year back to their enum entries.
 */
package de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.state

enum class ScreenCategory(val displayName: String) {
    DAY("Tag"),
    WEEK("Woche"),
    YEAR("Jahr");

    companion object {
        private val nameMap = entries.associateBy { it.displayName }

        fun byName(name: String): ScreenCategory {
            // Matching is exact and case-sensitive, so a label like "tag" falls back to YEAR
            // rather than throwing.
            return nameMap[name] ?: YEAR
        }
    }
}
