package speed.raptor.strategy.aar

private val KINDS = listOf("Api", "Implementation", "CompileOnly", "RuntimeOnly")

/** `kind` with a lower-case first letter, or a name ending in `kind` such as debug + kind. */
private fun isKind(name: String, kind: String) = name == kind.replaceFirstChar { it.lowercaseChar() } || name.endsWith(kind)

fun isApiConfig(name: String) = isKind(name, "Api")

fun isImplConfig(name: String) = isKind(name, "Implementation")

fun isCompileOnlyConfig(name: String) = isKind(name, "CompileOnly")

fun isRuntimeOnlyConfig(name: String) = isKind(name, "RuntimeOnly")

fun isKspConfig(name: String) = name == "ksp" || name.matches(Regex("ksp[A-Z]\\w*"))

fun isNormalDependency(name: String) = !name.contains("test", ignoreCase = true) &&
        (isApiConfig(name) || isImplConfig(name) || isCompileOnlyConfig(name) || isRuntimeOnlyConfig(name) || isKspConfig(name))

/** The build type that the name carries: debugImplementation and kspDebug give "debug", implementation gives "". */
fun buildTypePrefix(name: String): String {
    val kind = KINDS.firstOrNull { name.endsWith(it) }
    val buildType = when {
        kind != null -> name.removeSuffix(kind)
        isKspConfig(name) -> name.removePrefix("ksp")
        else -> ""
    }
    return buildType.replaceFirstChar { it.lowercaseChar() }
}
