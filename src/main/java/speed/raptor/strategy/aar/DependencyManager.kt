/*
 * Swaps Gradle project-to-project dependencies for locally published AAR notations, then re-adds
 * the swapped module's transitive dependencies explicitly. The record method collects each
 * project's direct project dependencies per configuration into rawDeps. The resolveAndCache method
 * passes them through DependencyGraph, merges the result over the cached map and writes it as
 * JSON. The loadCache method fills expandedDeps from that JSON. The replaceDependencies method
 * does nothing until expandedDeps is filled and localRepo has published AARs; modules whose
 * identity path is in the focus set stay as source.
 */
package speed.raptor.strategy.aar

import org.gradle.api.Project
import org.gradle.api.internal.artifacts.dependencies.DefaultProjectDependency
import speed.raptor.FalconContext
import speed.raptor.util.aarModuleKey
import speed.raptor.util.asProject
import speed.raptor.util.blue
import speed.raptor.util.green
import speed.raptor.util.red
import speed.raptor.util.identityPath

class DependencyManager(
    private val ctx: FalconContext,
    private val localRepo: LocalAarRepo
) {

    /**
     * Maps an aarModuleKey to a project identity path; it is filled from outside this class and
     * read both to detect focus modules and to fall back to a project dependency when no AAR
     * exists.
     */
    val allProjects = mutableMapOf<String, String>()

    /**
     * Module key → configuration name → keys of the project dependencies declared there, collected
     * by record during this build only.
     */
    private val rawDeps = mutableMapOf<String, MutableMap<String, MutableSet<String>>>()

    /**
     * Same shape as rawDeps but filled only by loadCache; it is the only map collectDeps reads,
     * and resolveAndCache does not reassign it.
     */
    private var expandedDeps: Map<String, Map<String, Set<String>>> = emptyMap()

    fun loadCache() {
        // With no cached entry, expandedDeps keeps its current value.
        val cached = ctx.cache.readJson(CACHE_KEY)
            ?: return

        val result = LinkedHashMap<String, Map<String, Set<String>>>()
        for ((moduleKey, configsRaw) in cached) {
            // The cast checks only that the value is a Map, so non-map entries are skipped while
            // element types go unchecked.
            @Suppress("UNCHECKED_CAST")
            val configMap = configsRaw as? Map<String, List<String>> ?: continue

            val cleaned = LinkedHashMap<String, Set<String>>()
            for ((configName, depList) in configMap) {
                // Empty lists are dropped and a module left with no configurations is omitted, so
                // in collectDeps an absent module and an empty one behave the same.
                if (depList.isNotEmpty()) {
                    cleaned[configName] = depList.toSet()
                }
            }

            if (cleaned.isNotEmpty()) {
                result[moduleKey] = cleaned
            }
        }

        expandedDeps = result
    }

    fun resolveAndCache() {
        // With nothing recorded there is nothing new to resolve, so the existing cache is left
        // untouched.
        if (rawDeps.isEmpty()) return

        val resolved = DependencyGraph().resolve(rawDeps)

        val merged = expandedDeps.toMutableMap()
        // A resolved module replaces its whole cached configuration map, while modules not
        // recorded in this build keep their cached entry; for example, 10 merged modules with 3
        // resolved log as 3 resolved + 7 cached.
        merged.putAll(resolved)

        if (ctx.debug || ctx.extension.debug) {
            val depsHeaders = Triple("module", "config", "dependencies")
            ctx.log.table("📝 rawDeps (original)", rawDeps, depsHeaders)
            ctx.log.table("📦 merged  (final cache)", merged, depsHeaders)
        }

        ctx.cache.writeJson(CACHE_KEY, merged)

        ctx.log.info(
            "dependency cache updated: ${merged.size} modules " +
                    "(${resolved.size} resolved + ${merged.size - resolved.size} cached)"
        )
    }

    fun record(project: Project) {
        val moduleKey = project.aarModuleKey()
        // The module entry is created even when it has no project dependencies, so it still
        // reaches DependencyGraph.
        val moduleMap = rawDeps.getOrPut(moduleKey) { mutableMapOf() }

        project.configurations
            .filter { config -> isNormalDependency(config.name) }
            .forEach { config ->
                config.dependencies
                    .filterIsInstance<DefaultProjectDependency>()
                    .forEach { dep ->
                        val depKey = dep.aarModuleKey()
                        val configDeps = moduleMap.getOrPut(config.name) { mutableSetOf() }
                        // The set collapses a dependency declared twice in the same configuration.
                        configDeps.add(depKey)

                        ctx.log.debug("record: 📸 [$moduleKey] ${config.name}(project(:${dep.name}))")
                    }
            }
    }

    fun replaceDependencies(project: Project, isApp: Boolean, focusIdentityPaths: Set<String>) {

        // Both guards must pass: without published AARs there is nothing to swap to, and without
        // expandedDeps the transitive dependencies could not be re-added once the source
        // dependency is removed.
        if (localRepo.published.isEmpty()) {
            ctx.log.info("replace: 🔨 [${project.name}] no AAR published, skip (first build?)")
            return
        }

        if (expandedDeps.isEmpty()) {
            ctx.log.info("replace: 🔨 [${project.name}] no cached dependencies, skip (first build?)")
            return
        }

        project.configurations
            .filter { config -> isNormalDependency(config.name) }
            .forEach { config ->
                val deps = config.dependencies
                    .filterIsInstance<DefaultProjectDependency>()
                    .toList()

                deps.forEach { dep ->
                    processDep(project, config.name, dep, isApp, focusIdentityPaths)
                }
            }
    }

// ── Private Method ────────────────────────────────────────────────────────────

    /**
     * 替換單個直接 AAR 依賴，並展開顯式 transitive 依賴。
     */
    private fun processDep(
        project: Project,
        configName: String,
        dep: DefaultProjectDependency,
        isApp: Boolean,
        focusIdentityPaths: Set<String>
    ) {
        val depName = dep.aarModuleKey()
        val notation = localRepo.getNotation(depName)

        if (notation == null) {
            ctx.log.warn("replace: 🔨 [${project.name}] $configName(:$depName) no AAR, keep source")
            return
        }

        val depIdentityPath = allProjects[depName]

        // A dependency missing from allProjects cannot match a focus path, so it is replaced.
        if (depIdentityPath != null && depIdentityPath in focusIdentityPaths) {
            ctx.log.warn("replace: 🔨 [${project.name}] $configName(:$depName) is focus, keep source")
            return
        }

        // The project dependency is removed and the AAR notation is added under the same
        // configuration name.
        project.configurations.getByName(configName).dependencies.remove(dep)
        project.dependencies.add(configName, notation)
        ctx.log.info("replace: 🔨 [${project.name}] $configName(:$depName) -> $notation   🔥".green)

        // 用 expandedDeps 展開 transitive 依賴，加回顯式依賴
        //
        // 規則：
        //   compileOnly        → 展開 api
        //   runtimeOnly        → 展開 api + implementation/runtimeOnly
        //   ksp                → 展開 api + implementation
        //   其他               → 展開 api；app 另把 implementation/runtimeOnly 加到 runtimeOnly
        if (isCompileOnlyConfig(configName)) {

            collectApiDeps(depName, buildTypePrefix(configName))
                .forEach { transDep ->
                    addDep(project, configName, transDep, depName, focusIdentityPaths)
                }

        } else if (isRuntimeOnlyConfig(configName)) {

            val prefix = buildTypePrefix(configName)
            // The sets are joined with +, so a module found in both api and runtime configurations
            // is added once.
            val allDeps = collectApiDeps(depName, prefix) + collectRuntimeDeps(depName, prefix)

            allDeps.forEach { transDep ->
                addDep(project, configName, transDep, depName, focusIdentityPaths)
            }

        } else {

            val prefix = buildTypePrefix(configName)

            if (isKspConfig(configName)) {
                // KSP 展開 api + implementation 依賴。
                collectApiAndImplDepsForKsp(depName, prefix).forEach { transDep ->
                    addDep(project, configName, transDep, depName, focusIdentityPaths)
                }

                // Returning here keeps KSP configurations out of the api and app runtime expansion
                // below.
                return
            }


            collectApiDeps(depName, prefix).forEach { transDep ->
                addDep(project, configName, transDep, depName, focusIdentityPaths)
            }

            if (isApp) {
                // For example, a prefix of debug gives debugRuntimeOnly, so implementation and
                // runtimeOnly dependencies are added as runtime-only rather than under configName.
                val rtConfig = if (prefix.isEmpty()) "runtimeOnly" else prefix + "RuntimeOnly"
                collectRuntimeDeps(depName, prefix).forEach { transDep ->
                    addDep(project, rtConfig, transDep, depName, focusIdentityPaths)
                }
            }

        }
    }

// ── Parse ─────────────────────────────────────────────────────────────────────

    /**
     * 從 expandedDeps 中篩選依賴。
     * 只取與 [buildType] 匹配或無 buildType 前綴的依賴。
     *
     * @param configFilter 過濾 config 名稱的條件
     */
    private fun collectDeps(
        depName: String,
        buildType: String,
        configFilter: (String) -> Boolean
    ): Set<String> {

        // A module absent from expandedDeps contributes no transitive dependencies.
        val depConfigs = expandedDeps[depName] ?: return emptySet()

        return buildSet {
            depConfigs.forEach { (configName, deps) ->
                if (!configFilter(configName)) return@forEach

                val prefix = buildTypePrefix(configName)
                // With buildType debug, a configuration whose prefix is debug (ignoring case) or
                // empty is kept and one prefixed release is skipped; with an empty buildType only
                // unprefixed configurations pass.
                if (prefix != "" && !prefix.equals(buildType, ignoreCase = true)) {
                    return@forEach
                }

                addAll(deps)
            }
        }
    }

    /**
     * 收集可向外暴露的依賴。
     *
     * @param buildType 當前 build type，例如 debug/release，只匹配同名前綴或無前綴的 config
     * @return 依賴模組名稱集合
     */
    private fun collectApiDeps(depName: String, buildType: String): Set<String> {
        return collectDeps(depName, buildType) { isApiConfig(it) }
    }

    /**
     * 給 KSP 使用，收集 api + implementation 依賴。
     */
    private fun collectApiAndImplDepsForKsp(depName: String, buildType: String): Set<String> {
        return collectDeps(depName, buildType) { isApiConfig(it) || isImplConfig(it) }
    }

    /**
     * 收集可用於 runtime classpath 的依賴（implementation / runtimeOnly）。
     */
    private fun collectRuntimeDeps(depName: String, buildType: String): Set<String> {
        return collectDeps(depName, buildType) { isImplConfig(it) || isRuntimeOnlyConfig(it) }
    }

// ── helper ───────────────────────────────────────────────────────────────────

    private fun addDep(
        project: Project,
        configName: String,
        depName: String,
        fromModule: String,
        focusIdentityPaths: Set<String>
    ) {
        // A focus module is added as source even when it has an AAR.
        val notation = localRepo.getNotation(depName).takeUnless { allProjects[depName] in focusIdentityPaths }

        // notation is null either when the module has no AAR or when it is a focus module.
        if (notation != null) {
            project.dependencies.add(configName, notation)
            ctx.log.info("replace: 🔨 [${project.name}] transitive $configName($notation) from :$fromModule".green)
        } else {

            val identityPath = allProjects[depName]

            // A module with neither an AAR nor an identity path is not added at all.
            if (identityPath != null) {

                project.dependencies.add(configName, project.dependencies.asProject(project, identityPath))

                if (identityPath in focusIdentityPaths) {
                    ctx.log.info("replace: 🔨 [${project.name}] transitive src $configName(:$depName) from :$fromModule".blue)
                } else {
                    // Red marks a non-focus module that was added as source only because no AAR
                    // was found.
                    ctx.log.info("replace: 🔨 [${project.identityPath()}] transitive src $configName($identityPath) from $fromModule no AAR fallback".red)
                }

            }
        }
    }

    companion object {
        /**
         * One key is shared so that loadCache reads exactly what resolveAndCache writes.
         */
        private const val CACHE_KEY = "projectsConfigDependencies"
    }
}
