/*
 * Tests the dependency manager, the graph and the config-name helpers on ProjectBuilder projects
 * in a temporary folder. nextBuild imitates two builds: one manager records the projects and
 * writes the cache, then a fresh manager loads it. This way replaceDependencies works from the
 * previous build's graph, and publish supplies AARs under group demo, version 1.0.
 */
package speed.raptor.strategy.aar

import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import speed.raptor.FalconContext
import speed.raptor.dep
import speed.raptor.deps
import speed.raptor.publish
import speed.raptor.util.aarModuleKey
import speed.raptor.util.identityPath
import java.io.File

class DependencyManagerTest {
    @TempDir
    lateinit var dir: File
    private lateinit var root: Project
    private lateinit var ctx: FalconContext

    @BeforeEach
    fun setUp() {
        root = ProjectBuilder.builder().withProjectDir(dir).build()
        ctx = FalconContext(root)
    }

    private fun project(name: String) = ProjectBuilder.builder().withName(name).withParent(root).build()

    /** A manager as the plug-in makes it at the start of a build. */
    private fun manager() = DependencyManager(ctx, LocalAarRepo(dir)).apply {
        // Same order as the plug-in: the cache is loaded first, then every project's key is mapped
        // to its identity path.
        loadCache()
        root.allprojects { allProjects[it.aarModuleKey()] = it.identityPath() }
    }

    /** Records and caches the projects in one build, then gives the manager of the next build. */
    private fun nextBuild(vararg projects: Project): DependencyManager {
        manager().apply { projects.forEach { record(it) } }.resolveAndCache()
        return manager()
    }

    @Test
    fun `replaceDependencies swaps AARs and adds back the transitive modules by config`() {
        val (lib, core, base, util, extra) = listOf("lib", "core", "base", "util", "extra").map { project(it) }
        val login = project("login")
        lib.dep("api", core)
        lib.dep("implementation", base)
        lib.dep("runtimeOnly", util)
        lib.dep("releaseImplementation", extra)
        val (app, feature) = listOf("app", "feature").map { project(it) }
        app.dep("debugImplementation", lib)
        app.configurations.create("debugRuntimeOnly")
        listOf("compileOnly", "runtimeOnly", "ksp", "implementation").forEach { feature.dep(it, lib) }
        feature.dep("implementation", login)
        publish(dir, "lib", "core", "util", "extra", "login")
        val manager = nextBuild(lib, core, base, util, extra, login, app, feature)

        manager.replaceDependencies(app, true, emptySet())
        // lib and core, which lib reaches through api, become AARs here. extra, reached only
        // through lib's releaseImplementation, is expected in neither debug config.
        assertEquals(setOf("demo:lib:1.0", "demo:core:1.0"), app.deps("debugImplementation"))
        // base, which is never published, comes back as a project and util as an AAR.
        // debugRuntimeOnly was created above so it exists on app.
        assertEquals(setOf(":base", "demo:util:1.0"), app.deps("debugRuntimeOnly"))

        // login is published but focused, so it stays a project. compileOnly then gets only lib
        // and core, runtimeOnly adds base and util, and ksp adds base but not util.
        manager.replaceDependencies(feature, false, setOf(":login"))
        assertEquals(setOf("demo:lib:1.0", "demo:core:1.0"), feature.deps("compileOnly"))
        assertEquals(setOf("demo:lib:1.0", "demo:core:1.0", ":base", "demo:util:1.0"), feature.deps("runtimeOnly"))
        assertEquals(setOf("demo:lib:1.0", "demo:core:1.0", ":base"), feature.deps("ksp"))
        assertEquals(setOf("demo:lib:1.0", "demo:core:1.0", ":login"), feature.deps("implementation"))

        val shop = project("shop")
        shop.dep("implementation", lib)
        manager.replaceDependencies(shop, false, setOf(":core"))
        // With core focused, the expected set holds only lib's AAR and the core project, with no
        // base or util.
        assertEquals(setOf("demo:lib:1.0", ":core"), shop.deps("implementation"))
    }

    @Test
    fun `nothing is replaced without a published AAR or a cache`() {
        val lib = project("lib")
        val app = project("app")
        app.dep("implementation", lib)

        publish(dir, "lib")
        // No cache exists yet, so lib stays a project even though its AAR is published.
        manager().replaceDependencies(app, true, emptySet())
        assertEquals(setOf(":lib"), app.deps("implementation"))

        File(dir, ".falcon/repo").deleteRecursively()
        // The repo is deleted before the next manager scans it, so the cached graph finds no AAR
        // to swap in.
        nextBuild(lib, app).replaceDependencies(app, true, emptySet())
        assertEquals(setOf(":lib"), app.deps("implementation"))
    }

    @Test
    fun `the graph passes on api, implementation and runtimeOnly and ends a cycle`() {
        val resolved = DependencyGraph().resolve(
            mapOf(
                "a" to mapOf("implementation" to setOf("b"), "compileOnly" to setOf("c")),
                "b" to mapOf("debugApi" to setOf("d"), "compileOnly" to setOf("e"), "ksp" to setOf("f")),
                "c" to mapOf("api" to setOf("g")),
                "d" to mapOf("runtimeOnly" to setOf("a")),
            )
        )
        // From b, the walk follows b's debugApi to d but not b's compileOnly e or ksp f. d's
        // runtimeOnly leads back to a, which is self and skipped.
        assertEquals(setOf("b", "d"), resolved["a"]!!["implementation"])
        assertEquals(setOf("c", "g"), resolved["a"]!!["compileOnly"])
        // d's runtimeOnly adds a, and a's implementation leads back to b, which ends the cycle.
        assertEquals(setOf("d", "a"), resolved["b"]!!["debugApi"])
    }

    @Test
    fun `the cache keeps unrecorded modules and drops empty lists and entries that are not maps`() {
        val (a, b) = listOf("a", "b").map { project(it) }
        a.dep("api", b)
        nextBuild(a, b)
        val cached = ctx.cache.readJson("projectsConfigDependencies")!! + ("broken" to "text")
        ctx.cache.writeJson("projectsConfigDependencies", cached)

        nextBuild(b)
        // a was not recorded in the second build but keeps its cached entry. b has no
        // dependencies, so dropping its empty lists leaves an empty map, and the broken string
        // entry is gone.
        assertEquals(mapOf("a" to mapOf("api" to listOf("b")), "b" to emptyMap<String, Any>()),
            ctx.cache.readJson("projectsConfigDependencies"))
    }

    @Test
    fun `config names give their kind and build type, test configs excluded`() {
        assertEquals(listOf(true, true, false, false),
            listOf("kspDebug", "releaseRuntimeOnly", "testImplementation", "androidTestApi").map { isNormalDependency(it) })
        assertEquals(listOf("debug", "release", "debug", ""),
            listOf("debugImplementation", "releaseRuntimeOnly", "kspDebug", "compileOnly").map { buildTypePrefix(it) })
    }
}
