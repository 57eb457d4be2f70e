package com.zalroria.manunited.services

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.zalroria.manunited.fragments.VideoFragment

/**
 * One VideoFragment a video; the page position tells the fragment whether it starts at once.
 */
class VideosFragmentPagerAdapter(private val videos: List<String>, fm: FragmentManager) :
    FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment = VideoFragment.newInstance(videos[position], position)

    override fun getCount() = videos.size
}
