package com.valvano.run

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.tencent.mmkv.MMKV
import com.valvano.video.command.DeviceControl
import com.valvano.video.udp.ShadowSleepingSystemClock
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.time.Duration

/**
 * The start command: runs the app in Robolectric, the way a device would start it.
 *
 *   mvn -q -o test-compile exec:java -Dexec.mainClass=com.valvano.run.StartApp -Dexec.args="[options] [Activity] [steps]"
 *
 * - Activity: a class name, full or as declared in the manifest (e.g. PolicyActivity); default the
 *   manifest's launcher. key=value words before the first step go into its intent as extras.
 * - --phone: a phone-sized screen; default is a pad-sized one.
 * - --scan: DeviceControl scans for 3 s before the launch, as the main screen would have done.
 * - steps, run in order on the screen in front (its dialog, then its popup menu, first):
 *   click:<id or shown text>, page:<id>:<n> (a ViewPager's page), type:<id>:<text> (a field's
 *   text), back, wait:<ms> (real time, for the network). A step with spaces goes in single
 *   quotes: 'click:1 (RX 1)'.
 * Every stand-in under stubs/ with a main() is started first, and the code's fixed addresses
 * (imms.broadcast, imms.nvr, imms.feedback) point at them unless given with -D; the HTTP API server
 * listens on imms.http.
 * After the launch and after each step, the activities the app starts are followed, and each
 * screen's visible text is printed and its picture written to target/screens/NN-Name.png.
 * Not named *Test, so the test run leaves it alone.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// SystemClock.sleep really sleeps, else the app's scan and sync loops spin and flood the network
@Config(shadows = [ShadowSleepingSystemClock::class])
class StartApp {

    companion object {
        const val PAD = "w1280dp-h800dp-xlarge-land-mdpi"
        const val PHONE = "w360dp-h760dp-normal-port-xhdpi"

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            // The code's fixed addresses, pointed at the stand-ins on this machine.
            // The HTTP API gets an address of its own: the NVR serves its recordings on port 8080 too.
            // The broadcast address is not 127.0.0.1, where the app's own socket on 9006 hears: the
            // second controller hears the app's key-database query there.
            for ((key, value) in listOf("imms.broadcast" to "127.0.0.255", "imms.nvr" to "127.0.0.21",
                    "imms.http" to "127.0.0.3", "imms.feedback" to "http://127.0.0.1:8888/imms/feedback")) {
                if (System.getProperty(key) == null) System.setProperty(key, value)
            }
            System.setProperty("imms.start.args", args.joinToString("\n"))
            val method = if ("--phone" in args) "phone" else "pad"
            val result = JUnitCore().run(Request.method(StartApp::class.java, method))
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }

    private val out = File("target/screens")
    private val stack = ArrayList<ActivityController<out Activity>>()
    private var shot = 0
    private var lastToast: String? = null

    @Test
    @Config(qualifiers = PAD)
    fun pad() = run()

    @Test
    @Config(qualifiers = PHONE)
    fun phone() = run()

    private fun run() {
        out.mkdirs()
        startStandIns()
        val all = System.getProperty("imms.start.args", "").split("\n").filter { it.isNotEmpty() }
        val args = all.filter { !it.startsWith("--") }
        val app = RuntimeEnvironment.getApplication()
        if ("--scan" in all) {
            // As the main screen does before the others open: the units answer the scan.
            DeviceControl.get().scan { }
            pass(3000)
        }
        var i = 0
        val intent = if (i < args.size && !args[i].contains('=') && !isStep(args[i])) {
            // The launcher sets MMKV up at every start, before any other screen opens.
            MMKV.initialize(app)
            Intent().setClassName(app, activityName(args[i++]))
        } else {
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        }
        while (i < args.size && args[i].contains('=') && !isStep(args[i])) {
            val (k, v) = args[i++].split('=', limit = 2)
            v.toIntOrNull()?.let { intent.putExtra(k, it) } ?: intent.putExtra(k, v)
        }
        launch(intent)
        follow()
        for (step in args.drop(i)) {
            println("> $step")
            doStep(step)
            follow()
        }
        stack.forEach { if (!it.get().isFinishing) it.pause().stop().destroy() }
    }

    private fun isStep(s: String) = s == "back" || s.startsWith("click:") || s.startsWith("page:") || s.startsWith("wait:") ||
        s.startsWith("type:")

    /** A manifest activity whose name is [name] or ends with ".[name]"; else [name] itself. */
    private fun activityName(name: String): String {
        val app = RuntimeEnvironment.getApplication()
        val activities = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_ACTIVITIES).activities
        return activities?.map { it.name }?.firstOrNull { it == name || it.endsWith(".$name") } ?: name
    }

    /**
     * Starts each stand-in under stubs/ that has a main(), with its own defaults, on a daemon thread.
     * A stand-in that waits for Enter keeps waiting: this command gives it no input.
     */
    private fun startStandIns() {
        System.setIn(object : InputStream() {
            override fun read(): Int {
                Thread.sleep(Long.MAX_VALUE)
                return -1
            }
        })
        val loader = javaClass.classLoader!!
        val names = loader.getResources("stubs").toList().filter { it.protocol == "file" }.flatMap { url ->
            val root = File(url.toURI()).parentFile
            File(url.toURI()).walk().filter { it.name.endsWith(".class") && '$' !in it.name }
                .map { it.relativeTo(root).path.removeSuffix(".class").replace(File.separatorChar, '.') }.toList()
        }.distinct().sorted()
        for (name in names) {
            val main = try {
                Class.forName(name, false, loader).getMethod("main", Array<String>::class.java)
            } catch (e: NoSuchMethodException) {
                continue
            }
            println("stand-in: $name")
            Thread({
                try {
                    main.invoke(null, arrayOf<String>())
                } catch (e: Exception) {
                    println("stand-in $name stopped: ${e.cause ?: e}")
                }
            }, name).apply { isDaemon = true }.start()
        }
        Thread.sleep(500)
    }

    private fun launch(intent: Intent) {
        val name = intent.component?.className
        val cls = try {
            Class.forName(name)
        } catch (e: ClassNotFoundException) {
            println("== $name is started, but it is not in the build yet")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(cls as Class<Activity>, intent)
        stack += controller
        controller.setup()
        idle(Duration.ofMillis(100))
        show()
    }

    /** Runs the app's pending and delayed work, then follows each activity it started. */
    private fun follow() {
        while (true) {
            idle(Duration.ofSeconds(3))
            val top = stack.lastOrNull() ?: return
            val next = shadowOf(top.get()).nextStartedActivity
                ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            if (next != null) {
                launch(next)
                continue
            }
            if (top.get().isFinishing) {
                println("== ${top.get().javaClass.simpleName} finished")
                top.pause().stop().destroy()
                stack.remove(top)
                if (stack.isNotEmpty()) {
                    stack.last().restart().resume()
                    show()
                }
                continue
            }
            return
        }
    }

    private fun idle(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)

    /** Lets [ms] pass for the app's threads and the stand-ins, and for the main looper. */
    private fun pass(ms: Long) {
        for (i in 0 until ms / 100) {
            Thread.sleep(100)
            idle(Duration.ofMillis(100))
        }
    }

    /** The dialog showing over the activity in front. */
    private fun dialog(): Dialog? {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return null
        var context = dialog.context
        while (context !is Activity && context is ContextWrapper) context = context.baseContext
        return dialog.takeIf { context === stack.lastOrNull()?.get() }
    }

    /** The popup menu showing, if any. */
    private fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.takeIf { it.isShowing }

    private fun doStep(step: String) {
        val activity = stack.lastOrNull()?.get() ?: return
        val kind = step.substringBefore(':')
        val arg = step.substringAfter(':', "")
        val roots = listOfNotNull(dialog()?.window?.decorView, popup()?.contentView, activity.window.decorView)
        fun find(name: String): View {
            val res = activity.resources.getIdentifier(name, "id", activity.packageName)
            if (res != 0) roots.firstNotNullOfOrNull { it.findViewById<View>(res) }?.let { return it }
            return roots.firstNotNullOfOrNull { withText(it, name) }
                ?: throw IllegalArgumentException("no view $name on this screen")
        }
        when (kind) {
            "click" -> find(arg).performClick()
            "page" -> (find(arg.substringBefore(':')) as ViewPager).currentItem = arg.substringAfter(':').toInt()
            "type" -> (find(arg.substringBefore(':')) as TextView).text = arg.substringAfter(':')
            "back" -> dialog()?.onBackPressed() ?: activity.onBackPressed()
            "wait" -> pass(arg.toLong())
            else -> throw IllegalArgumentException("unknown step $step")
        }
        idle(Duration.ofMillis(100))
        if (stack.lastOrNull()?.get() === activity && !activity.isFinishing && shadowOf(activity).peekNextStartedActivity() == null) show()
    }

    /** Prints the visible text of the screen in front and writes its picture. */
    private fun show() {
        val activity = stack.last().get()
        val dialog = dialog()
        val name = activity.javaClass.simpleName
        println("== screen ${shot + 1}: $name" + if (dialog != null) " (with a dialog)" else "")
        val lines = ArrayList<String>()
        texts(activity.window.decorView, lines)
        val popup = popup()
        popup?.contentView?.let { lines += "-- popup:"; texts(it, lines) }
        dialog?.window?.decorView?.let { lines += "-- dialog:"; texts(it, lines) }
        lines.forEach { println("  $it") }
        val toast = ShadowToast.getTextOfLatestToast()
        if (toast != null && toast != lastToast) println("  toast: $toast")
        lastToast = toast

        val root = activity.window.decorView
        val dm = activity.resources.displayMetrics
        val w = dm.widthPixels
        val h = dm.heightPixels
        layout(root, w, h)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        root.draw(canvas)
        popup?.contentView?.let {
            // drawn in the middle, as a dialog is
            layout(it, if (popup.width > 0) popup.width else w / 3, 0)
            canvas.save()
            canvas.translate((w - it.width) / 2f, (h - it.height) / 2f)
            it.draw(canvas)
            canvas.restore()
        }
        dialog?.window?.decorView?.let {
            val attrs = dialog.window!!.attributes
            layout(it, if (attrs.width > 0) attrs.width else w * 9 / 10, if (attrs.height > 0) attrs.height else it.height)
            canvas.drawColor(0x99000000.toInt())
            canvas.translate((w - it.width) / 2f, (h - it.height) / 2f)
            it.draw(canvas)
        }
        val file = File(out, "%02d-%s.png".format(++shot, name))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  picture: ${file.path}")
    }

    private fun layout(v: View, w: Int, h: Int) {
        if (v.width == w && v.height == h && !v.isLayoutRequested) return
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            if (h > 0) View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
            else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
    }

    /** The visible view showing [text], or its nearest clickable parent. */
    private fun withText(v: View, text: String): View? {
        if (v.visibility != View.VISIBLE) return null
        if (v is TextView && v.text.toString().trim() == text) {
            var c: View = v
            while (!c.isClickable && c.parent is View) c = c.parent as View
            return if (c.isClickable) c else v
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) withText(v.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun texts(v: View, out: MutableList<String>) {
        if (v.visibility != View.VISIBLE) return
        if (v is CompoundButton) {
            out += (if (v.isChecked) "[x] " else "[ ] ") + v.text.toString().trim()
        } else if (v is TextView && v.text.isNotBlank()) {
            out += v.text.toString().trim()
        }
        if (v is WebView) v.url?.let { out += "web page $it" + page(it) }
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
    }

    /** The start of an asset page's text, which Robolectric's WebView doesn't draw. */
    private fun page(url: String): String {
        if (!url.startsWith("file:///android_asset/")) return ""
        val html = RuntimeEnvironment.getApplication().assets.open(url.removePrefix("file:///android_asset/"))
            .use { String(it.readBytes()) }
        val text = html.replace(Regex("(?s)<(script|style|head)\\b.*?</\\1>|<[^>]*>|&nbsp;"), " ")
            .replace(Regex("\\s+"), " ").trim()
        return ": " + text.take(120) + if (text.length > 120) "…" else ""
    }
}
