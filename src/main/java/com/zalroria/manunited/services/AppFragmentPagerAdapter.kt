/*
 * Builds the news fragment for each ViewPager tab position and reports how many tabs exist, which
 * depends on whether a TabOption is set. When tabOption is present, an extra tab built from it
 * sits at position 3 and pushes the later topic tabs up by one, so getCount and both branches of
 * getItem must change together. Errors while committing fragment transactions are recorded and
 * swallowed.
 */
package com.zalroria.manunited.services

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.zalroria.manunited.BaseFragment
import com.zalroria.manunited.fragments.NewsFragment
import com.zalroria.manunited.models.pojo.TabOption
import com.google.firebase.crashlytics.FirebaseCrashlytics

class AppFragmentPagerAdapter(fm: FragmentManager, var tabOption: TabOption? = null)
    : FragmentPagerAdapter(fm) {
    companion object {
        val TAG: String = AppFragmentPagerAdapter::class.java.simpleName
    }

    override fun getItem(position: Int): Fragment {
        // Copying the mutable property into a local lets the compiler smart-cast it to non-null
        // for the branch below.
        val tabOption = this.tabOption
        return if (tabOption != null) {
            when (position) {
                0 -> NewsFragment.newInstance(BaseFragment.NOTIFICATIONS)
                1 -> NewsFragment.newInstance(BaseFragment.NEWS)
                2 -> NewsFragment.newInstance("manchester united")
                // For example, position 3 gives this tab's fragment when tabOption is set, but
                // gives "premier league" when it is null.
                3 -> NewsFragment.newInstance(tabOption)
                4 -> NewsFragment.newInstance("premier league")
                5 -> NewsFragment.newInstance("transfers")
                6 -> NewsFragment.newInstance("england football team")
                else -> Fragment()
            }
        } else {
            when (position) {
                0 -> NewsFragment.newInstance(BaseFragment.NOTIFICATIONS)
                1 -> NewsFragment.newInstance(BaseFragment.NEWS)
                2 -> NewsFragment.newInstance("manchester united")
                3 -> NewsFragment.newInstance("premier league")
                4 -> NewsFragment.newInstance("transfers")
                5 -> NewsFragment.newInstance("england football team")
                else -> Fragment()
            }
        }
    }

    /**
     * Any exception from the base commit is sent to Crashlytics and printed instead of
     * propagating, so a failed update leaves the pager running.
     */
    override fun finishUpdate(container: ViewGroup) {
        try{
            super.finishUpdate(container)
        }catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    /**
     * Seven covers positions 0 to 6 and six covers 0 to 5, matching getItem, so the blank Fragment
     * fallback is reached only for positions beyond these counts.
     */
    override fun getCount() = if (tabOption != null) 7 else 6

}
