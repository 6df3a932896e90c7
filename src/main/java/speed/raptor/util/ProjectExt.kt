/*
 * Gradle helpers: module keys are plain project or dependency names, and identityPath reads
 * Gradle's internal ProjectInternal, so the cast throws for any other Project type. asProject
 * turns an identity path back into a project dependency, and the color properties wrap text in
 * ANSI escape codes.
 */
package speed.raptor.util

import org.gradle.api.Project
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.internal.artifacts.dependencies.DefaultProjectDependency
import org.gradle.api.internal.project.ProjectInternal

/** The artifactId that the module's AAR is published under: its project name. */
fun Project.aarModuleKey(): String = name

fun DefaultProjectDependency.aarModuleKey(): String = name

fun Project.identityPath(): String = (this as ProjectInternal).identityPath.toString()

fun DependencyHandler.asProject(project: Project, identityPath: String): Dependency =
    project(mapOf("path" to project.project(identityPath).path))

val String.green get() = "\u001B[32m$this\u001B[0m"
val String.red get() = "\u001B[31m$this\u001B[0m"
val String.blue get() = "\u001B[34m$this\u001B[0m"
