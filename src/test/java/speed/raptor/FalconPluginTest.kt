/*
 * Runs the whole plug-in across two builds in one temporary folder, so only the .falcon cache and
 * repo carry over from the first build to the second. The first build has no AAR, so it keeps
 * app's project dependency on core and writes the graph cache. After core is published, the second
 * build swaps in core's AAR and adds back base, which core reaches through api.
 */
package speed.raptor

import org.gradle.api.Project
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.internal.GradleInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The dependencies of one configuration: ":name" for a project, "group:name:version" for a module. */
fun Project.deps(config: String) = configurations.getByName(config).dependencies
    .map { if (it is ProjectDependency) ":${it.name}" else "${it.group}:${it.name}:${it.version}" }.toSet()

/**
 * maybeCreate makes the config on a bare project that lacks it and reuses one that already exists.
 */
fun Project.dep(config: String, target: Project) {
    configurations.maybeCreate(config)
    dependencies.add(config, dependencies.project(mapOf("path" to target.path)))
}

/** Places an AAR where maven-publish would put it in <rootDir>/.falcon/repo. */
fun publish(rootDir: File, vararg keys: String) = keys.forEach {
    // Only the path matters to LocalAarRepo, which reads this file as demo:<key>:1.0@aar.
    File(rootDir, ".falcon/repo/demo/$it/1.0/$it-1.0.aar").apply { parentFile.mkdirs() }.writeText("aar")
}

class FalconPluginTest {
    @TempDir
    lateinit var dir: File

    /** One build of app -implementation-> core -api-> base, with the host's evaluation events fired by hand. */
    private fun build(): Project {
        val root = ProjectBuilder.builder().withProjectDir(dir).build()
        val (app, core, base) = listOf("app", "core", "base").map { ProjectBuilder.builder().withName(it).withParent(root).build() }
        root.plugins.apply("speed.raptor.falcon")
        // Dependencies are added after the plug-in is applied but before afterEvaluate is fired,
        // so replaceDependencies sees them.
        app.dep("implementation", core)
        core.dep("api", base)
        root.allprojects { (it as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(it, it.state) }
        (root.gradle as GradleInternal).buildListenerBroadcaster.projectsEvaluated(root.gradle)
        return app
    }

    @Test
    fun `first build caches the graph, the next one swaps in the published AAR`() {
        assertEquals(setOf(":core"), build().deps("implementation"))
        assertTrue(File(dir, ".falcon/cache/projectsConfigDependencies.json").isFile)

        publish(dir, "core")
        assertEquals(setOf("demo:core:1.0", ":base"), build().deps("implementation"))
    }
}
