// Stand-in for the IDE host's application: services, the extensions and listeners of every META-INF/plugin.xml on
// the classpath, starters, paths and the UI thread helpers that the plug-in calls.
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import com.intellij.openapi.application.ex.ApplicationEx
import com.intellij.openapi.components.Service
import java.awt.GraphicsEnvironment
import java.nio.file.Path
import java.util.concurrent.Future
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

open class Application {
  private val services = HashMap<Class<*>, Any>()
  private val instances = HashMap<String, List<Any>>()
  private val plugins: List<Element> = javaClass.classLoader.getResources("META-INF/plugin.xml").toList().map { url ->
    url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
  }

  /**
   * Settable in this stub, while the IDE's application fixes its headless flag when it starts.
   */
  var isHeadlessEnvironment: Boolean = GraphicsEnvironment.isHeadless()

  /** Creates a class annotated with [Service] once; null for any other class. */
  @Synchronized
  fun <T : Any> getService(serviceClass: Class<T>): T? {
    if (!serviceClass.isAnnotationPresent(Service::class.java)) return null
    @Suppress("UNCHECKED_CAST")
    return services.getOrPut(serviceClass) { serviceClass.getDeclaredConstructor().newInstance() } as T
  }

  /** The implementations registered as `<extensions defaultExtensionNs="ns"><tag implementation="..."/>` for "ns.tag". */
  fun <T> extensions(name: String): List<T> = create(name) {
    it.getElementsByTagName("extensions").elements().flatMap { extensions ->
      extensions.childNodes.elements().filter { e -> extensions.getAttribute("defaultExtensionNs") + "." + e.tagName == name }
        .map { e -> e.getAttribute("implementation") }
    }
  }

  /** The application listeners registered for [topic]. */
  fun <T> listeners(topic: Class<T>): List<T> = create("listener:" + topic.name) {
    it.getElementsByTagName("listener").elements().filter { e -> e.getAttribute("topic") == topic.name }.map { e -> e.getAttribute("class") }
  }

  @Synchronized
  @Suppress("UNCHECKED_CAST")
  private fun <T> create(key: String, classNames: (Element) -> List<String>): List<T> = instances.getOrPut(key) {
    plugins.flatMap(classNames).map { Class.forName(it).getDeclaredConstructor().newInstance() }
  } as List<T>

  private fun org.w3c.dom.NodeList.elements(): List<Element> = (0 until length).map(::item).filterIsInstance<Element>()
}

object ApplicationManager {
  private val instance by lazy { ApplicationEx() }

  fun getApplication(): ApplicationEx = instance
}

interface ApplicationStarter {
  fun getCommandName(): String

  fun premain(args: List<String>) {}

  fun main(args: List<String>) {}

  fun canProcessExternalCommandLine(): Boolean = false

  fun processExternalCommandLineAsync(args: List<String>, currentDirectory: String?): Future<CliResult> =
    throw UnsupportedOperationException("${getCommandName()} takes no later launches")
}

object PathManager {
  fun getSystemPath(): String =
    System.getProperty("idea.system.path") ?: Path.of(System.getProperty("user.home"), ".turbocharged-ide", "system").toString()

  fun getTempPath(): String = Path.of(getSystemPath(), "tmp").toString()
}

object AppUIExecutor {
  fun onUiThread(): AppUIExecutor = this
}

fun <T> invokeAndWaitIfNeeded(runnable: () -> T): T {
  if (SwingUtilities.isEventDispatchThread()) return runnable()
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(runnable) }
  return result!!.getOrThrow()
}

/**
 * Runs the action directly without taking the read lock, unlike the IDE's runReadAction, which
 * holds read access while the action runs.
 */
fun <T> runReadAction(action: () -> T): T = action()
