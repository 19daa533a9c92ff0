/*
 * Orders group profile links newest first by comparing b's timestamp against a's.
 */
package com.example.messapp

class BindLinksPageDescendingComparator : Comparator<GroupProfileActivity.ProfileLink> {
    override fun compare(a: GroupProfileActivity.ProfileLink, b: GroupProfileActivity.ProfileLink) =
        compareValues(b.timestamp, a.timestamp)
}
