/*
 * Debounces clicks on three views. The first click arms a five-second delayed message on a
 * main-looper Handler, and a click while armed cancels it instead of restarting the delay. flag
 * records whether a message is pending: doDebounceAction sets it, and both cancelAction and
 * executeFinalAction clear it. When the delay elapses, executeFinalAction writes the current time
 * into tv4.
 */
package com.valvano.matrix.test2

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.valvano.imms.databinding.VideoTestBinding

class VideoTest : AppCompatActivity() {
    /**
     * The delay in milliseconds between the arming click and tv4 being updated.
     */
    private val DEBOUNCE_DELAY = 5000L

    // Runs the final action when the delayed debounce message (what = 1) arrives
    private val handler = Handler(Looper.getMainLooper()) {
        executeFinalAction()
        true
    }
    private var debounceRunnable: Runnable = Runnable {
        executeFinalAction()
    }
    lateinit var binding: VideoTestBinding
    var flag = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = VideoTestBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tv1.setOnClickListener { view ->
            if(flag){
                // A click while armed cancels instead of re-arming, so clicks alternate: the first
                // arms, the second cancels, the third arms again.
                cancelAction()
                return@setOnClickListener
            }
            System.out.println("Operation 11111111")
            doDebounceAction()
        }

        binding.tv2.setOnClickListener { view ->
            if(flag){
                cancelAction()
                return@setOnClickListener
            }
            System.out.println("Operation 2222222")
            doDebounceAction()
        }

        binding.tv3.setOnClickListener { view ->
            if(flag){
                cancelAction()
                return@setOnClickListener
            }
            System.out.println("Operation 3333333")
            doDebounceAction()
        }
    }

    private fun doDebounceAction() {
        // Removing any pending message first keeps at most one what=1 message queued.
        handler.removeMessages(1)
        flag = true
        handler.sendEmptyMessageDelayed(1, DEBOUNCE_DELAY)
    }

    private fun cancelAction() {
        flag = false
        handler.removeMessages(1)
        handler.removeCallbacks(debounceRunnable)
    }

    private fun executeFinalAction() {
        System.out.println("Operation 44444")
        flag = false
        binding.tv4.text = "执行防抖后的最终操作，时间：" + System.currentTimeMillis()
    }

}
