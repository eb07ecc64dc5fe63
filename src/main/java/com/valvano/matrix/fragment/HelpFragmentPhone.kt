/*
 * Shows the phone help screen as a vertical list of four guide images loaded through Glide.
 * onCreateView first clears Glide's disk cache once per help image version, tracked under the same
 * MMKV "help_version" key as HelpFragment. It then inflates the vertical layout and attaches
 * MyAdapter, which takes its count and images directly from giuldSrc. Glide's memory cache is
 * cleared when the fragment stops.
 */
package com.valvano.matrix.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.valvano.imms.R
import com.valvano.imms.databinding.FragmentHelpVerticalBinding
import com.tencent.mmkv.MMKV

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HelpFragmentPhone : Fragment() {

    val giuldSrc =
        arrayOf(
            R.mipmap.guide_p1,
            R.mipmap.guide_p2,
            R.mipmap.guide_p3,
            R.mipmap.guide_p4
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    val version = 2

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A new help image version invalidates Glide's disk cache once
        if (version != MMKV.defaultMMKV().getInt("help_version", 0)) {
            // Runs off the main thread, as Glide requires for disk-cache clearing. The version is
            // stored only after the clear call, so a stored 0 or 1 triggers one clear, and later
            // creations read 2 and skip it.
            GlobalScope.launch {
                Glide.get(requireContext()).clearDiskCache()
                MMKV.defaultMMKV().putInt("help_version", version)
            }
        }

        val binding = FragmentHelpVerticalBinding.inflate(inflater)
        initView(binding)
        return binding.root
    }

    fun initView(binding: FragmentHelpVerticalBinding) {
        binding.recycler.layoutManager = LinearLayoutManager(requireContext())
        val myAdapter = MyAdapter()
        binding.recycler.adapter = myAdapter

    }

    override fun onStop() {
        super.onStop()
        println("help fragment stop")
        // Releases decoded guide images from memory while the fragment is stopped.
        Glide.get(requireContext()).clearMemory()
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv: ImageView = itemView.findViewById(R.id.iv)
    }

    inner class MyAdapter : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(
                LayoutInflater.from(
                    requireContext()
                ).inflate(R.layout.item_guide, parent, false)
            )
        }

        override fun getItemCount(): Int {
            // Uses the same array that onBindViewHolder indexes, so positions 0 to 3 are always
            // valid.
            return giuldSrc.size
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val i = giuldSrc[position]
            // With DiskCacheStrategy.NONE nothing is written to disk; only Glide's memory cache
            // can reuse a decoded image.
            Glide.with(requireContext()).load(i).diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(holder.iv)
        }

        override fun getItemViewType(position: Int): Int {
            return 0
        }

    }

    companion object {
        @JvmStatic
        fun newInstance() = HelpFragmentPhone()
    }
}
