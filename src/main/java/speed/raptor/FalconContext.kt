/*
 * Holds the state the plug-in shares in one build: the falcon extension, a debug flag from the
 * falcon.debug property, a logger and a JSON cache under .falcon/cache. FalconLogger reads both
 * debug switches at each call, so settings made later in the build script still count. FalconCache
 * stores one pretty-printed JSON file per key and gives null for a key with no file.
 */
package speed.raptor

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import java.io.File

open class FalconExtension {
    var debug = false

    /** Identity paths of the projects that stay as source, such as ':feature:login'. */
    var focus: List<String> = emptyList()
}

class FalconContext(root: Project) {
    val extension: FalconExtension = root.extensions.create("falcon", FalconExtension::class.java)
    /**
     * Only the exact string true turns this on; an absent property gives false.
     */
    val debug = root.findProperty("falcon.debug")?.toString() == "true"
    val log = FalconLogger(root.logger, this)
    val cache = FalconCache(File(root.rootDir, ".falcon/cache"))
}

class FalconLogger(private val logger: Logger, private val ctx: FalconContext) {
    fun info(message: String) = logger.lifecycle(message)

    fun warn(message: String) = logger.warn(message)

    fun debug(message: String) {
        if (ctx.debug || ctx.extension.debug) info(message)
    }

    fun table(title: String, rows: Map<String, Map<String, Set<String>>>, headers: Triple<String, String, String>) {
        val lines = listOf(headers.toList()) + rows.flatMap { (module, configs) ->
            configs.map { (config, deps) -> listOf(module, config, deps.joinToString(", ")) }
        }
        // The header row is part of lines, so maxOf never sees an empty list and each column is at
        // least as wide as its header.
        val moduleWidth = lines.maxOf { it[0].length }
        val configWidth = lines.maxOf { it[1].length }
        info(title)
        lines.forEach { info("${it[0].padEnd(moduleWidth)}  ${it[1].padEnd(configWidth)}  ${it[2]}") }
    }
}

/** JSON files kept under <rootDir>/.falcon/cache, one per key. */
class FalconCache(private val dir: File) {
    @Suppress("UNCHECKED_CAST")
    fun readJson(key: String): Map<String, Any?>? =
        File(dir, "$key.json").takeIf { it.isFile }?.let { JsonSlurper().parse(it) as Map<String, Any?> }

    fun writeJson(key: String, value: Any) {
        dir.mkdirs()
        File(dir, "$key.json").writeText(JsonOutput.prettyPrint(JsonOutput.toJson(value)))
    }
}
