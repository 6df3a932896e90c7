package speed.raptor.strategy.aar

import java.io.File

/** The local Maven folder <rootDir>/.falcon/repo, laid out as maven-publish writes it. */
class LocalAarRepo(rootDir: File) {
    val dir = File(rootDir, ".falcon/repo")

    /** Module key to `group:key:version@aar`, from <group path>/<key>/<version>/<key>-<version>.aar; the newest file wins. */
    val published: Map<String, String> = dir.walk()
        .filter { it.isFile && it.name == "${it.parentFile.parentFile.name}-${it.parentFile.name}.aar" }
        .sortedBy { it.lastModified() }
        .associate { aar ->
            val versionDir = aar.parentFile
            val keyDir = versionDir.parentFile
            val group = keyDir.parentFile.relativeTo(dir).path.replace(File.separatorChar, '.')
            keyDir.name to "$group:${keyDir.name}:${versionDir.name}@aar"
        }

    fun getNotation(moduleKey: String): String? = published[moduleKey]
}
