/*
 * Checks SettingsManager's tag rules on the Robolectric application. Favourites take only popular
 * tags and come back newest first with a '*' suffix, with no repeats and at most ten; digested
 * tags drop one-word tags, keep their newest 200 and rank the most-read.
 */
package com.zalroria.manunited

import com.zalroria.manunited.helpers.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** SettingsManager's favourite and digested tag rules. */
@RunWith(RobolectricTestRunner::class)
class TagRulesTest : PortalTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val s = SettingsManager

    @Test
    fun favouritesArePopularTagsNewestFirstWithoutRepeatsAtMostTen() {
        s.setPopularTags(app, ArrayList((1..12).map { "tag no $it" } + "transfers"))
        listOf("transfers", "tag no 1", "goal", "transfers").forEach { s.addFavouriteTag(app, it) } // goal: not popular
        // 'goal' is not among the popular tags set above, so only two favourites remain, and
        // 'transfers' appears once although it was added twice.
        assertEquals(listOf("transfers*", "tag no 1*"), s.getFavouriteTags(app))
        // each favourite weighs three in the digested tags, where one-word tags never count
        assertEquals(List(3) { "tag no 1" }, s.getDigestedTagsList(app))
        (2..12).forEach { s.addFavouriteTag(app, "tag no $it") }
        // Thirteen different favourites have been added so far, and only the newest ten are kept:
        // 12 down to 3, so 'transfers' and 'tag no 1' are gone.
        assertEquals((12 downTo 3).map { "tag no $it*" }, s.getFavouriteTags(app))
        s.addFavouriteTag(app, "tag no 3") // the oldest comes back first, once
        // The list stays at ten entries: 3, then 12 down to 4.
        assertEquals(listOf(3) + (12 downTo 4), s.getFavouriteTags(app).map { it.removeSurrounding("tag no ", "*").toInt() })
        s.deleteFavouriteTags(app)
        assertEquals(emptyList<String>(), s.getFavouriteTags(app))
    }

    @Test
    fun digestedTagsCountMultiWordTagsAndGiveTheMostReadOnes() {
        assertEquals("manchester united", s.getDigestedTagsString(app))
        s.addDigestedTags(app, arrayListOf("manchester united", "goal", "old trafford", "bruno castell", "old trafford"))
        // 'manchester united' is left out as well as the one-word 'goal', while the repeated 'old
        // trafford' is kept twice.
        assertEquals(listOf("old trafford", "bruno castell", "old trafford"), s.getDigestedTagsList(app))
        // Each tag is followed by a comma, the last one too.
        assertEquals("old trafford,bruno castell,", s.getDigestedTagsString(app))
        // more than 10 different tags give the top 5, more than 20 the top 10
        s.addDigestedTags(app, ArrayList((1..9).map { "tag $it" }))
        // Nine more make eleven different tags, so the top five are returned; 'old trafford', read
        // twice, ranks first.
        assertEquals(listOf(5, "old trafford"), s.getTopDigestedTags(app).let { listOf(it.size, it[0]) })
        s.addDigestedTags(app, ArrayList((10..19).map { "tag $it" }))
        // Ten more make 21 different tags.
        assertEquals(10, s.getTopDigestedTags(app).size)
        s.addDigestedTags(app, ArrayList((1..300).map { "more $it" })) // the list keeps its newest 200
        // The newest entry is at the end, and 'old trafford' has been pushed out.
        assertEquals(listOf(200, -1, "more 300"), s.getDigestedTagsList(app).let { listOf(it.size, it.indexOf("old trafford"), it.last()) })
    }
}
