package speed.raptor.strategy.aar

class DependencyGraph {

    /**
     * For every module and config, its direct dependencies plus every module reachable from them
     * through the api, implementation and runtimeOnly configs of the modules in rawDeps.
     */
    fun resolve(rawDeps: Map<String, Map<String, Set<String>>>): Map<String, Map<String, Set<String>>> =
        rawDeps.mapValues { (moduleKey, configs) ->
            configs.mapValues { (_, direct) -> reachable(rawDeps, moduleKey, direct) }
        }

    private fun reachable(rawDeps: Map<String, Map<String, Set<String>>>, self: String, direct: Set<String>): Set<String> {
        val seen = LinkedHashSet<String>()
        val queue = ArrayDeque(direct)
        while (queue.isNotEmpty()) {
            val dep = queue.removeFirst()
            if (dep == self || !seen.add(dep)) continue
            rawDeps[dep]?.forEach { (configName, deps) ->
                if (isApiConfig(configName) || isImplConfig(configName) || isRuntimeOnlyConfig(configName)) queue.addAll(deps)
            }
        }
        return seen
    }
}
