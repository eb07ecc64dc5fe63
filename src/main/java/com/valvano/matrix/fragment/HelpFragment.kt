/*
 * Shows the help screen as a scrolling list of images, switching between a ten-image guide set and
 * an eight-image connection set. onCreateView clears Glide's disk cache once per help image
 * version. It then picks a layout by LkConfig.isPad and passes its binding to an initView
 * overload. The isGuide flag is shared state: tab click handlers flip it, and MyAdapter reads it
 * for both its count and its bound images.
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
import com.valvano.imms.databinding.FragmentHelpBinding
import com.valvano.imms.databinding.FragmentHelpVerticalBinding
import com.valvano.matrix.MatrixActivity
import com.valvano.video.LkConfig
import com.tencent.mmkv.MMKV

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HelpFragment : Fragment() {

    val giuldSrc =
        arrayOf(
            R.mipmap.guide1,
            R.mipmap.guide2,
            R.mipmap.guide3,
            R.mipmap.guide4,
            R.mipmap.guide5,
            R.mipmap.guide6,
            R.mipmap.guide7,
            R.mipmap.guide8,
            R.mipmap.guide9,
            R.mipmap.guide10
        )
    val connectSrc =
        arrayOf(
            R.mipmap.connect1,
            R.mipmap.connect2,
            R.mipmap.connect3,
            R.mipmap.connect4,
            R.mipmap.connect5,
            R.mipmap.connect6,
            R.mipmap.connect7,
            R.mipmap.connect8,
        )

    /**
     * True selects giuldSrc, false selects connectSrc. It starts true to match the guide tab
     * selected in initView.
     */
    var isGuide = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Compared with the "help_version" value in MMKV. HelpFragmentPhone uses the same key, so
     * whichever fragment is created first after a version change does the clear.
     */
    val version = 2
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentHelpBinding.inflate(inflater)
        // A new help image version invalidates Glide's disk cache once
        if (version != MMKV.defaultMMKV().getInt("help_version", 0)) {
            // Runs in a coroutine off the main thread, because Glide does not allow disk-cache
            // clearing on the main thread, and view creation does not wait for it. Example: an
            // unset key reads 0, which differs from 2, so the cache is cleared and 2 is stored;
            // later creations skip this block.
            GlobalScope.launch {
                Glide.get(requireContext()).clearDiskCache()
                MMKV.defaultMMKV().putInt("help_version", version)
            }
        }

        if (LkConfig.isPad){
            initView(binding)
            return binding.root
        }else{
            val verticalBinding = FragmentHelpVerticalBinding.inflate(inflater)
            initView(verticalBinding)
            return verticalBinding.root
        }
    }

    fun initView(binding: FragmentHelpBinding) {
        binding.recycler.layoutManager = LinearLayoutManager(requireContext())
        binding.recycler.adapter = MyAdapter()
        binding.back.setOnClickListener {
            (requireActivity() as MatrixActivity).closeGuideFragment()
        }
        binding.userGuide.isSelected = true
        // Both handlers act only when the tab actually changes, so tapping the selected tab does
        // not reload the list.
        binding.userGuide.setOnClickListener {
            if (!isGuide) {
                isGuide = true
                // Installing a new adapter makes the RecyclerView reread the count and rebind
                // every row from the newly chosen array, for example going from 10 rows to 8.
                binding.recycler.adapter = MyAdapter()
                binding.userGuide.isSelected = true
                binding.quickAcces.isSelected = false
            }
        }
        binding.quickAcces.setOnClickListener {
            if (isGuide) {
                isGuide = false
                binding.recycler.adapter = MyAdapter()
                binding.userGuide.isSelected = false
                binding.quickAcces.isSelected = true
            }
        }
    }

    fun initView(binding: FragmentHelpVerticalBinding) {

    }

    override fun onStop() {
        super.onStop()
        println("help fragment stop")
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
            // Branches on the same flag as onBindViewHolder, so every position falls inside the
            // array that produced the count.
            return if (!isGuide) {
                connectSrc.size
            } else {
                giuldSrc.size
            }
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val i = if (!isGuide) {
                connectSrc[position]
            } else {
                giuldSrc[position]
            }
            // DiskCacheStrategy.NONE keeps these images off disk, so only Glide's memory cache,
            // emptied in onStop, can reuse them.
            Glide.with(requireContext()).load(i).diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(holder.iv)
        }

        override fun getItemViewType(position: Int): Int {
            return 0
        }

    }

    companion object {
        @JvmStatic
        fun newInstance() = HelpFragment()
    }
}
