/*
 * Wires the plug-in into the build in a fixed order. The graph cached by the previous build is
 * loaded first. Each project is then registered by key and identity path and given the local AAR
 * repo, and after its evaluation it is recorded and has its dependencies replaced. Once all
 * projects are evaluated, the new graph is resolved and cached.
 */
package speed.raptor

import org.gradle.api.Plugin
import org.gradle.api.Project
import speed.raptor.strategy.aar.DependencyManager
import speed.raptor.strategy.aar.LocalAarRepo
import speed.raptor.util.aarModuleKey
import speed.raptor.util.identityPath

class FalconPlugin : Plugin<Project> {
    override fun apply(root: Project) {
        val ctx = FalconContext(root)
        val localRepo = LocalAarRepo(root.rootDir)
        val manager = DependencyManager(ctx, localRepo)
        manager.loadCache()

        root.allprojects { project ->
            manager.allProjects[project.aarModuleKey()] = project.identityPath()
            project.repositories.maven { it.setUrl(localRepo.dir) }
            project.afterEvaluate {
                manager.record(project)
                val isApp = project.plugins.hasPlugin("com.android.application")
                manager.replaceDependencies(project, isApp, ctx.extension.focus.toSet())
            }
        }
        root.gradle.projectsEvaluated { manager.resolveAndCache() }
    }
}
