/*
 * Saves and restores a remote development client's preferences as files under the default IDE
 * config directory. savePreferences writes registry flags, idea.properties entries and a
 * look-and-feel XML into the "JetBrainsClient<build>" folder. getProjectInfo reads them back in
 * two passes: first from the client folder for that build (or the newest client folder) to build
 * defaults, then from the newest config folder of the given IDE product to override flags,
 * options, theme and window state. Both sides use the same on-disk formats, and a failure is
 * logged and replaced by empty or default values instead of propagating.
 */
package com.intellij.space.gateway.web.flow.neww

import com.intellij.configurationStore.XmlSerializer
import com.intellij.ide.RecentProjectManagerState
import com.intellij.ide.RecentProjectMetaInfo
import com.intellij.ide.RecentProjectsManagerBase
import com.intellij.ide.ui.LafManager
import com.intellij.ide.ui.laf.LafManagerImpl
import com.intellij.ide.ui.laf.UIThemeBasedLookAndFeelInfo
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.util.JDOMUtil
import com.intellij.ui.ScreenUtil
import com.intellij.util.io.createFile
import com.intellij.util.io.isFile
import com.intellij.util.io.lastModified
import com.jetbrains.gateway.ssh.IntelliJPlatformProduct
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.UIManager.LookAndFeelInfo
import kotlin.io.path.exists
import kotlin.io.path.name
import kotlin.reflect.KClass
import libraries.klogging.KLoggers

object SpaceRdPreferencesHelper {
    /**
     * Maps each product code to the prefix of its config folder name; IDEA and IDEA_IC get fixed
     * prefixes, and every other product uses its platform prefix. It is built lazily on first
     * lookup.
     */
    private val productCodeToPrefix by lazy {
        IntelliJPlatformProduct.values().associate {
            it.productCode to when (it.productCode) {
                IntelliJPlatformProduct.IDEA.productCode -> "IntelliJIdea"
                IntelliJPlatformProduct.IDEA_IC.productCode -> "IdeaIC"
                else -> it.platformPrefix
            }
        }
    }

    /**
     * Writes the three files for the given client build, creating any that are missing, and logs
     * any exception instead of rethrowing it.
     */
    fun savePreferences(
        ideBuild: String,
        eapRegistry: Map<String, String>,
        ideaProperties: Map<String, String>,
        laf: LookAndFeelInfo?,
    ) {
        val configPath = Paths.get(PathManager.getDefaultConfigPathFor(""))
        val eapPath = configPath.resolve("JetBrainsClient${ideBuild}", "early-access-registry.txt")
        val propertiesPath = configPath.resolve("JetBrainsClient${ideBuild}", "idea.properties")
        val lafPath = configPath.resolve("JetBrainsClient${ideBuild}", "options", storageName(LafManagerImpl::class) ?: "")
        try {
            // The paths are nullable because the multi-argument resolve helper returns null when a
            // segment cannot be resolved; such a file is then neither created nor written.
            if (eapPath != null && !eapPath.exists()) {
                eapPath.createFile()
            }
            if (propertiesPath != null && !propertiesPath.exists()) {
                propertiesPath.createFile()
            }
            if (lafPath != null && !lafPath.exists()) {
                lafPath.createFile()
            }
            if (eapPath != null) {
                // Each entry becomes two lines, the key and then the value, which is the pairing
                // readEapFile expects when it reads the file back.
                Files.write(eapPath, eapRegistry.map { (key, value) -> "$key\n$value" } + "\n\r")
            }
            if (propertiesPath != null) {
                Files.write(propertiesPath, ideaProperties.map { (key, value) -> "$key=$value" } + "\n\r")
            }
            // Only theme-based look and feels are written, because the XML needs a theme id; for
            // any other value the file is created but left as it is.
            if (laf is UIThemeBasedLookAndFeelInfo && lafPath != null) {
                Files.write(lafPath, makeLafXmlLines(laf))
            }
        } catch (e: Throwable) {
            KLoggers.logger(this).error(e)
        }
    }

    /**
     * Starts from defaultInfo and then overrides the timestamp, frame bounds, theme, backend flags
     * and updated options with values from the product's own config folder. A missing file gives
     * an empty map or null for its part.
     */
    fun getProjectInfo(ideBuild: String, projectName: String, product: String?, newUiIsEnabledByDefault: Boolean): SpaceProjectInfo {
        try {
            val default = defaultInfo(projectName, ideBuild, newUiIsEnabledByDefault)
            val prevEap = resolveConfigFile(ideBuild, "early-access-registry.txt", product)?.readEapFile() ?: emptyMap()
            val prevIdeaOptions = resolveConfigFile(ideBuild, "idea.properties", product)?.readOptionsFile() ?: emptyMap()
            val prevLaf = resolveLaf(ideBuild, product)
            val prevProject = resolveProject(ideBuild, projectName, product)
            // The project's last open time replaces the default start time when a previous project
            // is found; otherwise the current time is used.
            return default.copy(
                startTimestamp = prevProject?.projectOpenTimestamp ?: System.currentTimeMillis(),
                frameBounds = prevProject?.windowBounds,
                laf = prevLaf,
                backendPlatformFlags = prevEap,
                ideaOptionsUpdated = prevIdeaOptions
            )
        } catch (e: Throwable) {
            KLoggers.logger(this).error(e)
            // The fallback keeps only the name, the current time and the running look and feel.
            return SpaceProjectInfo(projectName, System.currentTimeMillis(), laf = LafManager.getInstance().currentLookAndFeel)
        }
    }

    /**
     * Without a product, this returns the file in the current build's client folder if it is a
     * regular file, or else the same name in the newest "JetBrainsClient*" folder. That second
     * path is not checked for existence, so the readers test it again.
     */
    private fun resolveConfigFile(
        ideBuild: String,
        fileName: String,
        projectProduct: String? = null
    ): Path? {
        val configPath = Paths.get(PathManager.getDefaultConfigPathFor(""))
        val currBuildPath = configPath.resolve("JetBrainsClient$ideBuild", fileName)
        // most recently modified config directory of any client build
        val prevBuildPath = Files.list(configPath)
            .filter { it.name.startsWith("JetBrainsClient") }
            .use { it.toList() }
            .maxByOrNull { it.lastModified() }
            ?.resolve(fileName)

        if (projectProduct == null) {
            return if (currBuildPath != null && currBuildPath.exists() && currBuildPath.isFile()) {
                currBuildPath
            } else {
                prevBuildPath
            }
        } else {
            // An unknown product code gives null here, so its settings are not looked up in any
            // client folder.
            val productPrefix = productCodeToPrefix[projectProduct] ?: return null
            // The prefix is matched case-insensitively, and among several folders, such as two
            // versions of one IDE, the one modified most recently wins.
            val bestGuessIdePath = Files.list(configPath)
                .filter { it.name.startsWith(productPrefix, ignoreCase = true) }
                .use { it.toList() }
                .maxByOrNull { it.lastModified() }

            // A single-argument resolve calls the Path member, not the nullable helper, so only a
            // missing folder yields null here.
            val candidate = bestGuessIdePath?.resolve(fileName) ?: return null

            return if (candidate.exists() && candidate.isFile()) candidate else null
        }
    }

    /**
     * Builds the baseline from client config files only. The backend flags start with just the
     * experimental UI switch, set from the caller's guess.
     */
    private fun defaultInfo(projectName: String, ideBuild: String, bestGuessNewUi: Boolean): SpaceProjectInfo {
        val eapFile = resolveConfigFile(ideBuild, "early-access-registry.txt")
        val optionsFile = resolveConfigFile(ideBuild, "idea.properties")

        return SpaceProjectInfo(
            projectName = projectName,
            startTimestamp = System.currentTimeMillis(),
            frameBounds = suitableSize(),
            laf = resolveLaf(ideBuild, null),
            ideaPropertiesGenerated = optionsFile != null,
            ideaOptions = optionsFile,
            eapFlags = eapFile?.readEapFile() ?: emptyMap(),
            eapFlagsFile = eapFile,
            ideaFlags = optionsFile?.readOptionsFile() ?: emptyMap(),
            backendPlatformFlags = mapOf("ide.experimental.ui" to bestGuessNewUi.toString()),
            ideaOptionsUpdated = emptyMap()
        )
    }

    /**
     * Reads lines in pairs as key then value. A trailing key with no following line is dropped,
     * and a repeated key keeps its last value.
     */
    private fun Path.readEapFile(): Map<String, String> {
        try {
            if (!exists() || !isFile()) {
                return emptyMap()
            }

            val result = hashMapOf<String, String>()
            Files.lines(this).use {
                val iter = it.iterator()
                // a key line is followed by its value line
                while (iter.hasNext()) {
                    val key = iter.next() ?: break
                    if (iter.hasNext()) {
                        val value = iter.next()
                        result[key] = value
                    }
                }
            }
            return result
        } catch (e: Exception) {
            KLoggers.logger(Path::class).error(e)
            return emptyMap()
        }
    }

    /**
     * Parses key=value lines and skips lines starting with "#".
     */
    private fun Path.readOptionsFile(): Map<String, String> {
        try {
            if (!exists() || !isFile()) {
                return emptyMap()
            }

            val result = hashMapOf<String, String>()
            Files.lines(this).use {
                val iter = it.iterator()
                while (iter.hasNext()) {
                    val keyValue = iter.next() ?: break
                    if (keyValue.startsWith("#")) {
                        continue
                    }
                    // Only lines that split into exactly two parts are kept: "a=b" gives a→b,
                    // while "a=b=c" and a line without "=" are dropped.
                    val splitKeyValue = keyValue.split("=")
                    if (splitKeyValue.size == 2) {
                        result[splitKeyValue[0]] = splitKeyValue[1]
                    }
                }
            }
            return result
        } catch (e: Exception) {
            KLoggers.logger(Path::class).error(e)
            return emptyMap()
        }
    }

    /**
     * Reads the recent-projects state of the product's config and keys each entry by the last path
     * segment, so "/work/Foo" becomes "Foo".
     */
    private fun resolveProject(ideBuild: String, projectName: String, projectProduct: String?): RecentProjectMetaInfo? {
        val stateFileName = storageName(RecentProjectsManagerBase::class) ?: return null
        val projectNameToMeta = resolveConfigFile(ideBuild, "options/$stateFileName", projectProduct)
            ?.let { JDOMUtil.load(it).getChild("component") }
            ?.let { component ->
                XmlSerializer.getJdomSerializer().deserialize(component, RecentProjectManagerState::class.java)
             }?.let { recentState ->
                recentState
                    .additionalInfo
                    .entries
                    .associate { (key, value) -> key.substringAfterLast("/") to value }
            }
            .orEmpty()
        // falls back to the most recently opened project when no name matches
        return projectNameToMeta
            .filterKeys { it.equals(projectName, ignoreCase = true) }
            .values
            .maxByOrNull { it.projectOpenTimestamp }
            ?: projectNameToMeta.values.maxByOrNull { it.projectOpenTimestamp }
    }

    /**
     * Reads the laf element from the stored LafManager XML, the same layout that makeLafXmlLines
     * writes.
     */
    private fun resolveLaf(ideBuild: String, projectProduct: String?): LookAndFeelInfo? {
        try {
            val lookAndFeel = storageName(LafManagerImpl::class)
                ?.let { lafFileName ->
                    resolveConfigFile(ideBuild, "options/$lafFileName", projectProduct)
                        ?.let { JDOMUtil.load(it).getChild("component") }
                        ?.getChild("laf")
                }

            val className = lookAndFeel?.getAttributeValue("class-name")
            val themeID = lookAndFeel?.getAttributeValue("themeId")
            // A missing class name or theme id falls back to the "Light" look and feel.
            if (className.isNullOrBlank()) {
                return defaultLaf()
            }
            if (themeID.isNullOrBlank()) {
                return defaultLaf()
            } else {
                // The class name is passed as both the name and the class of the reference.
                // findLaf's result is returned as is, so it may be null.
                return LafManager.getInstance()
                    .findLaf(LafManager.LafReference(className, className, themeID))
            }
        } catch (e: Throwable) {
            KLoggers.logger(this).error(e)
            return defaultLaf()
        }
    }

    /**
     * Returns the installed look and feel named "Light", or null if none has that name or the
     * lookup throws.
     */
    private fun defaultLaf(): LookAndFeelInfo? {
        try {
            return LafManager.getInstance().installedLookAndFeels.find { it.name == "Light" }
        } catch (e: Throwable) {
            KLoggers.logger(this).error(e)
            return null
        }
    }

    /**
     * Produces the LafManager component with autodetect turned off, so the saved theme is used.
     */
    private fun makeLafXmlLines(laf: UIThemeBasedLookAndFeelInfo) = listOf(
        "<application>",
        """<component name="LafManager" autodetect="false">""",
        """<laf class-name="${laf.className}" themeId="${laf.theme.id}" />""",
        "</component>",
        "</application>"
    )

    /**
     * Takes the file name from the first storage of the component's State annotation, or null when
     * the class has no such annotation or no storages.
     */
    private fun storageName(kc: KClass<out PersistentStateComponent<*>>): String? =
        kc.java.getDeclaredAnnotation(State::class.java)?.storages?.firstOrNull()?.value

    /**
     * Resolves the segments one after another and turns any exception into null instead of
     * throwing.
     */
    private fun Path.resolve(vararg items: String): Path? {
        return try {
            var path = this
            items.forEach { path = path.resolve(it) }
            path
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Returns the rectangle spanning all screens, used as the default frame bounds, or null if the
     * screens cannot be queried.
     */
    private fun suitableSize() =
        try {
            ScreenUtil.getAllScreensRectangle()
        } catch (e: Throwable) {
            KLoggers.logger(this).error(e)
            null
        }
}
