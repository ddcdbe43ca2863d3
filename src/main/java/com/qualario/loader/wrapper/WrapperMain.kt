/*
 * Dispatches on the first argument to a self-test that prints a marker, a headless install into
 * one Prism instance, a wrapper mode that gates and then launches the command Prism supplies, or,
 * by default, a Swing setup dialog. In wrapper mode a worker thread prepares the client through
 * GateService, writes a handoff through LaunchHandoff, rebuilds the child command and reports the
 * child's exit code through a CompletableFuture that the main thread waits on. GateWindow receives
 * the gate's progress callbacks and moves every UI change onto the event dispatch thread. onEdt
 * builds Swing objects synchronously and rethrows any failure on the calling thread.
 */
package com.qualario.loader.wrapper

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Desktop
import java.awt.Dimension
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.UIManager
import kotlin.jvm.JvmStatic

/** Entry point: installs Jelly into Prism instances and gates the Minecraft launch behind Jelly access. */
object WrapperMain {
    @JvmStatic
    fun main(args: Array<String>) {
        // Only the first argument selects a mode, and an unknown or missing one falls through to
        // the setup dialog.
        when (args.firstOrNull()) {
            "--self-test" -> {
                check(PrismSetup::class.java.name.isNotBlank())
                println("JELLY_LOADER_BOOTSTRAP_OK")
                return
            }
            "--install-prism" -> {
                // A missing second argument throws IllegalStateException with this message, and
                // the instance is labelled with the last segment of its path.
                val instance = Path.of(checkNotNull(args.getOrNull(1)) { "Missing Prism instance path" })
                // Resolves the location this class was loaded from, so the install points Prism at
                // the running jar.
                val self = Path.of(WrapperMain::class.java.protectionDomain.codeSource.location.toURI())
                    .toAbsolutePath().normalize()
                val result = PrismSetup.install(PrismInstance(instance, instance.fileName.toString()), self)
                println("JELLY_LOADER_INSTALLED=${result.stableLoader}")
                println("JELLY_LEGACY_MODS_MOVED=${result.movedMods.size}")
                return
            }
            "--wrapper" -> {
                // Everything after "--wrapper" is treated as the child launch command, and the
                // gate's result becomes this process's exit status.
                System.exit(runGate(args.drop(1)))
                return
            }
        }
        showSetup()
    }

    /**
     * For example, with child ["java", "-Dfabric.addMods=/old", "-Xmx2G", "Main"] the result is
     * ["java", "-Dfabric.addMods=<self>:<client>", the two handoff properties, "-Xmx2G", "Main"],
     * using ";" instead of ":" on Windows.
     */
    internal fun buildChildCommand(
        child: List<String>,
        self: Path,
        prepared: PreparedClient,
        handoff: HandoffLaunch
    ): List<String> {
        require(child.isNotEmpty()) { "Prism did not provide the Minecraft launch command" }
        // The launch executable stays first; Jelly's properties replace any copies Prism already passed.
        val injected = listOf(
            "-Dfabric.addMods=${self.toAbsolutePath()}${File.pathSeparator}${prepared.clientPath.toAbsolutePath()}",
            "-D${LaunchHandoff.FILE_PROPERTY}=${handoff.file.toAbsolutePath()}",
            "-D${LaunchHandoff.SECRET_PROPERTY}=${handoff.encodedSecret}"
        )
        // Matching is by prefix on the -D form only, and the first element is never filtered.
        val filteredRest = child.drop(1).filterNot {
            it.startsWith("-Dfabric.addMods=") ||
                it.startsWith("-D${LaunchHandoff.FILE_PROPERTY}=") ||
                it.startsWith("-D${LaunchHandoff.SECRET_PROPERTY}=")
        }
        return listOf(child.first()) + injected + filteredRest
    }

    /**
     * Blocks until the worker completes the future with the child's exit code or a cancel
     * completes it with 130. Because complete() keeps only the first value, a later completion
     * from the other side is ignored.
     */
    private fun runGate(child: List<String>): Int {
        val self = Path.of(WrapperMain::class.java.protectionDomain.codeSource.location.toURI())
            .toAbsolutePath().normalize()
        val exit = CompletableFuture<Int>()
        // The window is built synchronously on the event thread, so it exists before the worker
        // reports to it.
        val window = onEdt { GateWindow(exit) }
        val worker = Thread({
            var prepared: PreparedClient? = null
            try {
                // The window is passed as the listener, so prepare() can show status updates and
                // the sign-in code while it runs.
                prepared = GateService(configDirectory(), window).prepare()
                window.status("Starting Minecraft", "Access verified. Jelly is ready for this session.")
                val handoff = LaunchHandoff.create(
                    prepared.launchDirectory,
                    prepared.clientPath,
                    prepared.target
                )
                val command = buildChildCommand(child, self, prepared, handoff)
                // The frame is only hidden here; it is disposed after join() returns.
                window.hideWindow()
                // inheritIO shares this process's standard streams with the child, and waitFor
                // keeps the worker blocked until Minecraft exits.
                exit.complete(ProcessBuilder(command).inheritIO().start().waitFor())
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                exit.complete(130)
            } catch (failure: Throwable) {
                // This branch leaves the future incomplete, so the error stays on screen and the
                // main thread keeps waiting until the user cancels or closes the window, which
                // yields 130.
                window.failure(friendlyMessage(failure))
            } finally {
                // Once preparation has succeeded, the launch directory is deleted on every
                // outcome, including after the child exits.
                prepared?.let { GateService.deleteTree(it.launchDirectory) }
            }
        }, "jelly-access")
        // Before this assignment onCancel is the empty default, so a cancel pressed that early has
        // no effect.
        window.onCancel = { worker.interrupt(); exit.complete(130) }
        // Daemon status stops this thread from keeping the JVM alive once the main thread has a
        // result.
        worker.isDaemon = true
        worker.start()
        val code = exit.join()
        window.disposeWindow()
        return code
    }

    /**
     * The whole dialog sequence runs inside a single onEdt call, so main() returns only after the
     * user has finished with the dialogs.
     */
    private fun showSetup() {
        val self = Path.of(WrapperMain::class.java.protectionDomain.codeSource.location.toURI())
            .toAbsolutePath().normalize()
        onEdt {
            configureLookAndFeel()
            val instances = PrismSetup.discoverInstances()
            if (instances.isEmpty()) {
                JOptionPane.showMessageDialog(
                    null,
                    "No Prism Launcher instances were found.",
                    "Jelly Loader",
                    JOptionPane.ERROR_MESSAGE
                )
                return@onEdt
            }
            // JComboBox renders each instance with its toString by default.
            val selector = JComboBox(instances.toTypedArray()).apply {
                preferredSize = Dimension(320, 32)
            }
            val panel = JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                border = BorderFactory.createEmptyBorder(12, 12, 4, 12)
                add(JLabel("Choose the Prism instance that should use Jelly:"))
                add(Box.createVerticalStrut(10))
                add(selector)
                add(Box.createVerticalStrut(8))
                add(JLabel("Jelly will verify access before Minecraft starts."))
            }
            val choice = JOptionPane.showConfirmDialog(
                null,
                panel,
                "Set up Jelly Loader",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE
            )
            if (choice == JOptionPane.OK_OPTION) {
                // The cast cannot see null because an empty instance list returned earlier, and
                // runCatching turns any install exception into the error dialog.
                runCatching { PrismSetup.install(selector.selectedItem as PrismInstance, self) }
                    .onSuccess { result ->
                        val moved = if (result.movedMods.isEmpty()) ""
                        else "\n\nThe old mods-folder copies were moved to a backup."
                        JOptionPane.showMessageDialog(
                            null,
                            "Jelly Loader is ready. Launch this instance normally from Prism.$moved",
                            "Setup complete",
                            JOptionPane.INFORMATION_MESSAGE
                        )
                    }
                    .onFailure { failure ->
                        JOptionPane.showMessageDialog(
                            null,
                            friendlyMessage(failure),
                            "Setup failed",
                            JOptionPane.ERROR_MESSAGE
                        )
                    }
            }
        }
    }

    /**
     * Uses the folder under APPDATA when that variable is set and not blank, and otherwise a
     * hidden folder in the user's home directory.
     */
    private fun configDirectory(): Path {
        val appData = System.getenv("APPDATA")
        return if (appData.isNullOrBlank()) {
            Path.of(System.getProperty("user.home"), ".jelly-loader")
        } else {
            Path.of(appData, "QualaRio", "loader")
        }
    }

    /**
     * Walks down the cause chain only while messages are blank. For example, a RuntimeException
     * with no message wrapping IOException("disk full") yields "disk full". The text is cut to 280
     * characters, and the generic sentence is used only when the final message is null.
     */
    private fun friendlyMessage(failure: Throwable): String {
        var cause = failure
        while (cause.cause != null && cause.message.isNullOrBlank()) cause = cause.cause!!
        return cause.message?.take(280) ?: "Jelly could not prepare this launch. Please try again."
    }

    private val BACKGROUND = Color(18, 13, 24)
    private val CARD = Color(31, 23, 40)
    private val FOREGROUND = Color(246, 242, 248)
    private val MUTED = Color(183, 169, 192)
    private val ACCENT = Color(230, 59, 115)

    /**
     * UIManager defaults apply only to components created afterwards, which is why GateWindow
     * calls this again before building its frame.
     */
    private fun configureLookAndFeel() {
        UIManager.put("Panel.background", BACKGROUND)
        UIManager.put("Label.foreground", FOREGROUND)
        UIManager.put("Button.background", ACCENT)
        UIManager.put("Button.foreground", Color.WHITE)
    }

    /**
     * Runs the block directly when already on the event thread, because invokeAndWait throws
     * there. Otherwise it captures the outcome in a Result, so an exception is rethrown as is
     * rather than wrapped in InvocationTargetException.
     */
    private fun <T> onEdt(block: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return block()
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    /**
     * Builds and shows the frame in its constructor, which must therefore run on the event thread,
     * as runGate does through onEdt.
     */
    private class GateWindow(private val completion: CompletableFuture<Int>) : GateListener {
        private val title = JLabel("Checking access", SwingConstants.CENTER)
        private val detail = JLabel("Connecting to Jelly…", SwingConstants.CENTER)
        private val code = JLabel("", SwingConstants.CENTER)
        private val open = JButton("Open sign-in page")
        private val progress = JProgressBar().apply { isIndeterminate = true }
        private val frame = JFrame("Jelly Access")
        /**
         * Written on the event thread by signIn and read by the button listener; onCancel is
         * assigned from the main thread.
         */
        @Volatile private var browserUri: URI? = null
        @Volatile var onCancel: () -> Unit = {}

        init {
            configureLookAndFeel()
            // Closing does nothing by itself and is routed through windowClosing to onCancel, so
            // the gate's future is completed.
            frame.defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE
            frame.minimumSize = Dimension(480, 320)
            frame.contentPane = JPanel(BorderLayout()).apply {
                background = BACKGROUND
                border = BorderFactory.createEmptyBorder(28, 34, 24, 34)
                add(JLabel("JELLY", SwingConstants.CENTER).apply {
                    foreground = ACCENT
                    font = Font(Font.SANS_SERIF, Font.BOLD, 28)
                }, BorderLayout.NORTH)
                add(JPanel(GridBagLayout()).apply {
                    background = CARD
                    border = BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(Color(55, 41, 68)),
                        BorderFactory.createEmptyBorder(22, 20, 22, 20)
                    )
                    val c = GridBagConstraints().apply {
                        gridx = 0; fill = GridBagConstraints.HORIZONTAL; weightx = 1.0
                    }
                    c.gridy = 0
                    title.foreground = FOREGROUND
                    title.font = Font(Font.SANS_SERIF, Font.BOLD, 19)
                    add(title, c)
                    c.gridy = 1; c.insets = Insets(9, 0, 0, 0)
                    detail.foreground = MUTED
                    detail.font = Font(Font.SANS_SERIF, Font.PLAIN, 13)
                    add(detail, c)
                    c.gridy = 2; c.insets = Insets(16, 0, 0, 0)
                    code.foreground = ACCENT
                    code.font = Font(Font.MONOSPACED, Font.BOLD, 25)
                    code.isVisible = false
                    add(code, c)
                    c.gridy = 3; c.insets = Insets(12, 55, 0, 55)
                    open.isVisible = false
                    // Before any sign-in the URI is null and the button does nothing, although the
                    // button is also hidden then.
                    open.addActionListener { browserUri?.let(::browse) }
                    add(open, c)
                    c.gridy = 4; c.insets = Insets(18, 0, 0, 0)
                    add(progress, c)
                }, BorderLayout.CENTER)
                add(JButton("Cancel").apply { addActionListener { onCancel() } }, BorderLayout.SOUTH)
            }
            frame.addWindowListener(object : WindowAdapter() {
                override fun windowClosing(event: WindowEvent) = onCancel()
            })
            frame.pack()
            frame.setLocationRelativeTo(null)
            frame.isVisible = true
        }

        /**
         * Hides the code and the button so that a previous sign-in prompt does not stay on screen
         * during later steps.
         */
        override fun status(title: String, detail: String) = SwingUtilities.invokeLater {
            // HTML wrapping lets long detail text wrap and stay centred within the label.
            this.title.text = title; this.detail.text = "<html><div style='text-align:center'>$detail</div></html>"
            code.isVisible = false; open.isVisible = false
        }

        override fun signIn(code: String, verificationUri: URI, verificationUriComplete: URI) =
            SwingUtilities.invokeLater {
                title.text = "Sign in to Jelly"
                detail.text = "Enter this code if the sign-in page asks for it:"
                this.code.text = code; this.code.isVisible = true
                browserUri = verificationUriComplete; open.isVisible = true
                // The browser is opened once automatically, and the button stays visible so the
                // user can reopen the same page.
                browse(verificationUriComplete)
            }

        fun failure(message: String) = SwingUtilities.invokeLater {
            progress.isIndeterminate = false
            progress.isVisible = false
            title.text = "Jelly could not start"
            // Angle brackets are escaped so the failure text is shown literally inside the HTML
            // wrapper.
            detail.text = "<html><div style='text-align:center'>${message.replace("<", "&lt;").replace(">", "&gt;")}</div></html>"
            code.isVisible = false; open.isVisible = false
            // Revalidating lays the card out again after the progress bar has been hidden.
            frame.contentPane.revalidate()
        }
        fun hideWindow() = SwingUtilities.invokeLater { frame.isVisible = false }
        fun disposeWindow() = SwingUtilities.invokeLater { frame.dispose() }
        /**
         * Any failure to open the browser is ignored, including platforms without Desktop support,
         * so the user can still enter the code shown on screen.
         */
        private fun browse(uri: URI) {
            runCatching {
                if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(uri)
            }
        }
    }
}
